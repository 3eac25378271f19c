/*
 * A LinearLayout that reads an animation duration from its XML attributes, loads the fade
 * animation, and sets itself to GONE when an animation that reports to its listener ends. A nested
 * Parcelable saved state carries one integer panel state beside the superclass state.
 */
package com.mivorio.dev628627.app688396;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Kept at 300 when the XML gives no animationDuration value.
     */
    private int duration = 300;
    private boolean open = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // No default style attribute or style resource is passed, so only values set on the
        // element or its theme are read.
        final TypedArray styleable = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        duration = styleable.getInt(R.styleable.SlidingPanel_animationDuration, 300);

        // The TypedArray must be recycled once its value is read and must not be used after this
        // call.
        styleable.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int panelState;

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // The integer must be read after the superclass state, in the same position
            // writeToParcel writes it, or the fields would be misaligned.
            panelState = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(panelState);
        }

        /**
         * Parcelable requires this static CREATOR field to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(final Animation animation) {
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            // The panel is hidden when the animation ends, so it takes no layout space.
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }
    };
}
