/*
 * Sizes an image view so its content keeps the drawable's aspect ratio, optionally capped by a
 * fraction of a chosen ancestor's size. The constructor reads the resize flags, ancestor id and
 * ratios once from layout attributes into final fields. onMeasure then takes the largest content
 * box the incoming specs allow, may shrink it using that ancestor, and hands ImageView EXACTLY
 * specs built from the drawable's intrinsic size.
 */
package com.mivorio.dev628627.app688396;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Resource id of the ancestor whose size can cap this view; -1 means no ancestor is used.
     */
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit mask defaulting to 0, which means no resizing: 1 sets adjustWidth, 2
        // sets adjustHeight, and 3 sets both.
        int adjust = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        this.adjustWidth = ((adjust & 1) == 1);
        this.adjustHeight = ((adjust & 2) == 2);

        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Recycled only after every attribute has been read, since a recycled TypedArray must not
        // be read again.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //  Subtract padding from maximum size to get maximum content size
        int paddingTotalHorizontal = this.getPaddingLeft() + this.getPaddingRight();
        int paddingTotalVertical = this.getPaddingTop() + this.getPaddingBottom();
        double maxWidth  = MeasureSpec.getSize(widthMeasureSpec)  - paddingTotalHorizontal;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTotalVertical;

        //  If a parent is specified, try to find the specified parent (ancestor) view.
        //  If size constraints are present on this parent then use that instead of the full measure spec maximum size
        if((this.parentId != -1) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
            View parent = (View)this.getParent();
            while(parent != null) {
                if(parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if(layoutParams != null) {
                        double parentWidth = 0;
                        // A positive layout width is a fixed size; otherwise the ancestor's last
                        // measured width is used. Example: width 400, ratio 0.5 and padding 20
                        // give 180.
                        if (layoutParams.width > 0) {
                            parentWidth = (layoutParams.width * this.widthRatio) - paddingTotalHorizontal;
                        } else {
                            parentWidth = (parent.getMeasuredWidth() * this.widthRatio) - paddingTotalHorizontal;
                        }

                        double parentHeight = 0;
                        if (layoutParams.height > 0) {
                            parentHeight = (layoutParams.height * this.heightRatio) - paddingTotalVertical;
                        } else {
                            parentHeight = (parent.getMeasuredHeight() * this.heightRatio) - paddingTotalVertical;
                        }

                        // The cap only tightens the limit: a non-positive result, or one larger
                        // than the current maximum, leaves the maximum unchanged.
                        if ((parentHeight > 0) && (maxHeight > parentHeight)) {
                            maxHeight = parentHeight;
                        }

                        if ((parentWidth > 0) && (maxWidth > parentWidth)) {
                            maxWidth = parentWidth;
                        }
                    }
                    // The search stops at the first ancestor with a matching id, even if that
                    // ancestor has no layout params.
                    break;
                }
                parent = (View)parent.getParent();
            }
        }

        Drawable d = this.getDrawable();

        // With no drawable, or with no matching adjust flag, the view is measured by ImageView as
        // usual.
        if(d != null) {
            //  Adjust the measured size according to the image aspect ratio
            if (this.adjustWidth && this.adjustHeight) {
                double intrinsicWidth   = d.getIntrinsicWidth();
                double intrinsicHeight  = d.getIntrinsicHeight();

                if((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    // The smaller of the two scales makes the image fit both limits. Example: a
                    // 300x300 maximum and a 600x400 drawable give scales 0.5 and 0.75, so 0.5 and
                    // a 300x200 content box plus padding; adding 0.5 before the int cast rounds to
                    // nearest.
                    double scale = Math.abs(maxWidth / intrinsicWidth);
                    double otherScale = Math.abs(maxHeight / intrinsicHeight);
                    scale = Math.min(scale, otherScale);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * scale) + 0.5) + paddingTotalHorizontal, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * scale) + 0.5) + paddingTotalVertical, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustWidth) {
                double intrinsicWidth   = d.getIntrinsicWidth();
                double intrinsicHeight  = d.getIntrinsicHeight();

                // The width spec is passed through unchanged and only the height is derived.
                // Example: maxWidth 200 and a 400x300 drawable give an exact height of 150 plus
                // vertical padding.
                if(intrinsicWidth > 0) {
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) ((maxWidth * intrinsicHeight / intrinsicWidth) + 0.5) + paddingTotalVertical, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                double intrinsicWidth   = d.getIntrinsicWidth();
                double intrinsicHeight  = d.getIntrinsicHeight();

                // This mirrors the width case: maxHeight 150 and a 400x300 drawable give an exact
                // width of 200 plus horizontal padding.
                if(intrinsicHeight > 0) {
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) ((maxHeight * intrinsicWidth / intrinsicHeight) + 0.5) + paddingTotalHorizontal, MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
