package com.mivorio.dev628627.app688396;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		// Prefer 32-bit ARGB decoding, trading memory for colour and alpha.
		builder.g= DecodeFormat.PREFER_ARGB_8888;
	}

}
