package com.mivorio.dev700805.app849895;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A version of ImageView that has attributes to set the width and height scaling values for
 * the view. The view will "fit" in the space allocated for it, within some constraints:
 * 
 *   - Holding the width allocated for the view at W, get the optimal image height H
 *     based on the image's aspect ratio, and the calculated image area (excluding any 
 *     padding).
 *   
 *   - If a sync parent view id is defined, multiply that ancestor's width and/or height by
 *     the current width scale factor Sw and/or height scale factor Sh, and clamp W and H
 *     to those limits. If a resulting limit is <= zero for either width or height,
 *     that limit will be ignored.
 *     
 *   - Return the optimal W and H (W + horizontal padding, H + vertical padding) (not the
 *     space allocated to the view that may exceed W and/or H). The parent is responsible
 *     for using the opt W and H to lay out the view.
 *     
 * @see R.styleable#AspectRatioImageView
 *
 */
public class AspectRatioImageView extends ImageView {
    
    /**
     * Set from bit 1 of the scale flags. Bit 1 alone derives height from width, bit 2 alone
     * derives width from height, and both (value 3) fit the image inside both.
     */
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray attributes = context.obtainStyledAttributes(attrs, 
                R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // flag 1: scale using width, flag 2: scale using height
        final int aspectScale = attributes.getInt(R.styleable.AspectRatioImageView_aspectScale, 0);
        useWidthRatio = (aspectScale & 1) == 1;
        useHeightRatio = (aspectScale & 2) == 2;
        // -1 means no sync ancestor. onMeasure then skips the ancestor search and only the
        // aspect-ratio step applies.
        parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_syncParentId, -1);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attributes.recycle();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int hInset = getPaddingLeft() + getPaddingRight();
        final int vInset = getPaddingTop() + getPaddingBottom();
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Content size without padding. This goes negative when padding exceeds the size in the
        // spec.
        double useWidth = widthSize - hInset;
        double useHeight = heightSize - vInset;
        
        // if we're actually using a ratio and not 1.0
        // scale the size of this view by the target view:
        if (parentViewId != -1
                && (widthRatio != 1.0 || heightRatio != 1.0)) {
            
            // find the target view among the ancestors using the specified ID:
            View v = (View) getParent();
            // Walks up from the direct parent and stops at the nearest ancestor with a matching
            // id. If none matches, the walk ends below the window's root, which is no View, and
            // no limit is applied.
            while (v != null) {
                if (v.getId() == parentViewId) {
                    
                    // found the target view, now retrieve its metrics:
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    double maxWidth = 0;
                    double maxHeight = 0;
                    if (lp != null) {
                        // A fixed layout size is preferred. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so they fall back to the measured size, which is 0 before the
                        // ancestor's first measure pass.
                        if (lp.width > 0) {
                            maxWidth = lp.width;
                        } else {
                            maxWidth = v.getMeasuredWidth();
                        }
                        if (lp.height > 0) {
                            maxHeight = lp.height;
                        } else {
                            maxHeight = v.getMeasuredHeight();
                        }
                        // Example: ancestor 400 wide, widthRatio 0.5, horizontal padding 20 gives
                        // a content limit of 180.
                        maxWidth = maxWidth * widthRatio - hInset;
                        maxHeight = maxHeight * heightRatio - vInset;
                        // A limit can only shrink the available size. A limit of zero or below is
                        // ignored rather than collapsing the view.
                        if (maxWidth > 0 && useWidth > maxWidth) {
                            useWidth = maxWidth;
                        }
                        if (maxHeight > 0 && useHeight > maxHeight) {
                            useHeight = maxHeight;
                        }
                    }
                    break;
                }
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
        }
        
        // scale the image by its intrinsic aspect ratio along the requested dimension(s):
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                final double ratio;
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // The smaller scale wins so the image fits both ways. Example: 300x300
                    // available, drawable 100x50, ratio min(3, 6) = 3, result 300x150 plus
                    // padding. Drawables without an intrinsic size report -1 and use default
                    // measuring.
                    ratio = Math.min(Math.abs(useWidth / drawableWidth), Math.abs(useHeight / drawableHeight));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (drawableWidth * ratio + 0.5) + hInset, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (drawableHeight * ratio + 0.5) + vInset, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    // Width keeps the incoming spec and height becomes exact. The + 0.5 rounds to
                    // nearest. Example: useWidth 200, drawable 100x50 gives height 100 plus
                    // vertical padding.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) ((useWidth * drawable.getIntrinsicHeight()) / drawableWidth + 0.5) + vInset, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    // Mirror of the width case: height keeps its spec and the width is derived
                    // from the drawable's proportions.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) ((useHeight * drawable.getIntrinsicWidth()) / drawableHeight + 0.5) + hInset, MeasureSpec.EXACTLY ),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With no scale flag set, or no drawable, this measures exactly like a plain
                // ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    
}
