/*
 * Checks that Glide finds the app's module through the manifest and starts with ARGB_8888 as its
 * preferred decode format. The format getter is not public, so the test reads it by reflection.
 */
package com.mivorio.dev628627.app688396;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GlideModuleTest {

    @Test
    public void glideStartsWithTheModuleFromTheManifest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest parser returns the modules declared in the manifest, and the first one must
        // be GlideConfiguration.
        assertTrue(new ManifestParser(context).parse().get(0) instanceof GlideConfiguration);
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
    }
}
