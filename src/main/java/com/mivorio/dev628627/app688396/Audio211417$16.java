package com.mivorio.dev628627.app688396;

/**
 * Passes Shoutcast results for one item back to the activity that requested them.
 */
final class Audio211417$16 implements ShoutcastInfoTask.Listener {
    final Audio211417 activity;
    final AudioItem item;

    Audio211417$16(Audio211417 audio211417, AudioItem audioItem) {
        this.activity = audio211417;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.activity.showShoutcastInfo(item, info);
    }

    @Override
    public final void onStatus(String message, int code) {
        switch (code)
        {
        // For codes -3 and -1 the message is kept in lastInvalidHtml. All other codes are ignored.
        case -3:
        case -1:
            this.activity.lastInvalidHtml = message;
            break;
        default:
            break;
        }
    }
}
