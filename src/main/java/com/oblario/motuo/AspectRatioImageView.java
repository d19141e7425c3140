package com.oblario.motuo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** Widget that sizes itself to keep the aspect ratio of its drawable.
 * 
 * Flag 1 of the adjust attribute derives the height from the available
 * width, flag 2 derives the width from the available height, and both
 * together fit the image into the available width and height.
 */
public class AspectRatioImageView extends ImageView {

    /** Flag bit of the adjust attribute. */
    private static final int ADJUST_WIDTH = 0x01;
    /** Flag bit of the adjust attribute. */
    private static final int ADJUST_HEIGHT = 0x02;

    /** Whether flag 1 of the adjust attribute is set. */
    private final boolean adjustWidth;

    /** Whether flag 2 of the adjust attribute is set. */
    private final boolean adjustHeight;

    /** The id of the ancestor view that specifies the maximum width and/or
     * height for this control. If this id is NO_ID, the attributes 
     * widthRatio and heightRatio are ignored. */
    private final int targetId;

    /** Maximum width ratio of the target view. */
    private final double widthRatio;

    /** Maximum height ratio of the target view. */
    private final double heightRatio;

    /**
     * Constr.
     * 
     * @param context  Context.
     * @param attrs    UI attributes.
     */
    public AspectRatioImageView(final Context context,
            final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constr.
     * 
     * @param context  Context.
     * @param attrs    UI attributes.
     * @param defStyle Index of the style resource to apply.
     */
    public AspectRatioImageView(final Context context,
            final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        
        // Both flags come from the adjust attribute, so a value of 3 sets both.
        adjustWidth = ((ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & ADJUST_WIDTH) == ADJUST_WIDTH);
        adjustHeight = ((ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & ADJUST_HEIGHT) == ADJUST_HEIGHT);

        targetId = ta.getResourceId(R.styleable.AspectRatioImageView_targetId, View.NO_ID);

        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);      
        
        // Recycled only after every read; the array must not be used afterwards.
        ta.recycle();
    }

    /** {@inheritDoc} */
    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        int horizPadding = getPaddingLeft() + getPaddingRight();
        int vertPadding = getPaddingTop() + getPaddingBottom();
        double widthAvail = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
        double heightAvail = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

        // The ancestor walk is skipped when both ratios are exactly 1.0, so a target id alone
        // never caps the size.
        if ((targetId != View.NO_ID)
                && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            View v = (View) getParent();

            while (v != null) {
                // Stops at the nearest matching ancestor; ancestors further up with the same id
                // are never checked.
                if (v.getId() == targetId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();

                    if (lp != null) {
                        double widthMax;
                        double heightMax;

                        // A positive layout size is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the measured size, which may
                        // come from an earlier pass. Example: width 400, ratio 0.5, padding 20
                        // gives widthMax 180.
                        if (lp.width > 0) {
                            widthMax = lp.width * widthRatio - horizPadding;
                        } else {
                            widthMax = v.getMeasuredWidth() * widthRatio
                                    - horizPadding;
                        }                            

                        if (lp.height > 0) {
                            heightMax = lp.height * heightRatio - vertPadding;
                        } else {
                            heightMax = v.getMeasuredHeight() * heightRatio
                                    - vertPadding;
                        }                            

                        // Limits only shrink the available space; a zero or negative limit is
                        // ignored.
                        if ((widthMax > 0) && (widthAvail > widthMax)) {
                            widthAvail = widthMax;
                        }

                        if ((heightMax > 0) && (heightAvail > heightMax)) {
                            heightAvail = heightMax;
                        }                        
                    }

                    break;
                } else {
                    // The window root's parent is not a view, so the walk ends there.
                    v = v.getParent() instanceof View ? (View) v.getParent() : null;
                }
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double aspectWidth = drawable.getIntrinsicWidth();
                double aspectHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1 and fall back to default
                // measuring.
                if ((aspectWidth > 0.0) && (aspectHeight > 0.0)) {
                    double widthScale = Math.abs(widthAvail / aspectWidth);
                    double heightScale = Math.abs(heightAvail / aspectHeight);

                    // The smaller scale fits both bounds. Example: 300x300 available and a 200x100
                    // drawable give scales 1.5 and 3, so the result is 300x150.
                    double scaleFactor = Math.min(widthScale, heightScale);

                    // Adding 0.5 before truncating rounds to the nearest pixel for non-negative
                    // values.
                    int width = (int) ((aspectWidth * scaleFactor) + 0.5);
                    int height = (int) ((aspectHeight * scaleFactor) + 0.5);

                    // Padding is added back because the spec covers the whole view.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width
                            + horizPadding, MeasureSpec.EXACTLY), 
                            MeasureSpec.makeMeasureSpec(height + vertPadding, 
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double aspectWidth = drawable.getIntrinsicWidth();

                if (aspectWidth > 0.0) {
                    // Height follows the available width. The width spec passes through unchanged,
                    // so a target limit only affects the computed height. Example: 300 wide with a
                    // 200x100 drawable gives 150.
                    int height = (int) ((widthAvail * drawable.getIntrinsicHeight()
                            / aspectWidth) + 0.5);
                    super.onMeasure(widthMeasureSpec, 
                            MeasureSpec.makeMeasureSpec(height
                                    + vertPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }               
            } else if (adjustHeight) {
                double aspectHeight = drawable.getIntrinsicHeight();

                if (aspectHeight > 0.0) {
                    int width = (int) ((heightAvail * drawable.getIntrinsicWidth()
                            / aspectHeight) + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width
                            + horizPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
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
