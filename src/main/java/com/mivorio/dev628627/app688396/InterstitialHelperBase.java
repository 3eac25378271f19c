/*
 * Base for interstitial ad helpers. A subclass supplies tryShow, getState and the readiness
 * checks. showInterstitial stores a follow-up action and uses the subclass's state code to decide
 * when to run it: before the ad is tried, right after, or only later through onClosed or
 * onAdDismissed. Static fields shared by every instance hold an audio-state receiver that
 * registerStateReceiver installs at most once. While awaitingItem is set, a Paused broadcast
 * records the item that was playing.
 */
package com.mivorio.dev628627.app688396;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	/**
	 * Set on each showInterstitial call and cleared after it runs, so one call runs its action at
	 * most once.
	 */
	private Runnable pendingAction;

	static Context appContext;

	static AudioItem currentItem;

	static boolean audioPlaying;
	static boolean awaitingItem;

	private static AudioServiceReceiver stateReceiver;

	boolean enabled = true;

	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			final String action = intent.getAction();
			if ("com.mivorio.dev628627.app688396.broadcast.STATE_CHANGED".equals(action)) {
				final String s = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.STATE");
				// valueOf throws if the extra is missing or names no PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(s)) {
					case Paused:
						// Remember the item that was playing when playback paused
						if (awaitingItem) {
							currentItem = intent.getParcelableExtra("com.mivorio.dev628627.app688396.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Keeps at most one receiver process-wide; repeat calls do nothing until
	 * unregisterStateReceiver clears the field.
	 */
	static void registerStateReceiver(Context mContext) {
		if (null == stateReceiver) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app688396.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			stateReceiver = new AudioServiceReceiver();
			mContext.registerReceiver(stateReceiver, filter);
		}
	}

	static void unregisterStateReceiver(Context mContext) {
		if (stateReceiver != null) {

			// unregisterReceiver throws IllegalArgumentException when this receiver is not
			// registered with the given context. The field is cleared either way, so a later
			// register call can proceed.
			try {
				mContext.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			stateReceiver = null;
		}
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	public final boolean showInterstitial(Activity activity, Runnable action)	{
		this.pendingAction = action;

		// In BEFORE_SHOW mode the action runs before the ad is even tried.
		if (getState() == AdState.BEFORE_SHOW) {
			runPendingAction();
			AdController.onInterstitialDone();
		}

		final boolean shown = tryShow(activity);

		// If nothing was shown, the action runs now so the caller is not left waiting; in
		// AFTER_SHOW mode it runs as soon as the ad is displayed. Otherwise it waits for onClosed
		// or onAdDismissed.
		if (!shown || getState() == AdState.AFTER_SHOW) {
			runPendingAction();
			AdController.onInterstitialDone();
		}

		return shown;
	}

	protected abstract boolean tryShow(Activity activity);

	protected abstract int getState();

	/**
	 * Runs the action only in ON_CLOSED or ON_DISMISSED mode, but reports done in every case.
	 */
	protected final void onClosed() {
		if (getState() == AdState.ON_CLOSED || getState() == AdState.ON_DISMISSED) {
			runPendingAction();
		}
		AdController.onInterstitialDone();
	}

	protected void onAdShown(Activity activity) {
	}

	/**
	 * Unlike onClosed, only ON_DISMISSED mode runs the action here.
	 */
	protected final void onAdDismissed() {
		if (getState() == AdState.ON_DISMISSED) {
			runPendingAction();
		}
		AdController.onInterstitialDone();
	}

	protected abstract boolean isReady(Activity activity);

	protected abstract boolean isAvailable();

}
