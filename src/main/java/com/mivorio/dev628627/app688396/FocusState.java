package com.mivorio.dev628627.app688396;

/**
 * Audio focus held by the service. Ducked: focus shared with ducking (a transient may-duck
 * request granted, or another app let us play on at low volume).
 */
enum FocusState { NoFocus, Ducked, Focused }
