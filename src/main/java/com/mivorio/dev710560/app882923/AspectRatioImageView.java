/*
 * An ImageView that, when the match flags are set, sizes itself to keep its drawable's intrinsic
 * aspect ratio within the space the parent offers. That space can also be capped at a fraction of
 * a named ancestor's size. The constructor reads the styled attributes once into final fields, and
 * onMeasure turns them into EXACTLY specs that it passes to the ImageView measurement.
 */
package com.mivorio.dev710560.app882923;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int relativeToId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load the styled attributes and set their properties
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Styleable index 0 is read as a bit set: bit 1 keeps the width and derives the height,
        // bit 2 keeps the height and derives the width, and both bits fit the drawable inside both
        // bounds.
        this.matchWidth = (attributes.getInt(0, 0) & 1) == 1;
        this.matchHeight = (attributes.getInt(0, 0) & 2) == 2;
        // A missing reference gives -1, which onMeasure treats as having no ancestor to measure
        // against.
        this.relativeToId = attributes.getResourceId(2, -1);
        this.widthRatio = attributes.getFloat(3, 1.0f);
        this.heightRatio = attributes.getFloat(1, 1.0f);

        // The TypedArray must be recycled once its values are copied into the fields; no value is
        // read from it afterwards.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();

        // The room available to the drawable is the spec size minus padding; this can be zero or
        // negative when the parent offers no size.
        double maxAllowedX = (double)MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double maxAllowedY = (double)MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // Limit the available space to a fraction of the ancestor with the given id
        if(this.relativeToId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
            View v = getParent() instanceof View ? (View)getParent() : null;

            // Walks up through View parents only; the first ancestor with a matching id ends the
            // walk, even if it has no layout params.
            while(v != null) {
                if(v.getId() == this.relativeToId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();

                    if(lp != null) {
                        // A positive fixed layout width is preferred over the measured width. For
                        // example, lp.width 400, widthRatio 0.5 and padding 20 give 180.
                        double refMaxAllowedX = lp.width > 0
                                                ? (double)lp.width * this.widthRatio
                                                : (double)v.getMeasuredWidth() * this.widthRatio;

                        refMaxAllowedX -= paddingX;

                        double refMaxAllowedY = lp.height > 0
                                                ? (double)lp.height * this.heightRatio
                                                : (double)v.getMeasuredHeight() * this.heightRatio;
                        refMaxAllowedY -= paddingY;

                        // The reference only ever shrinks the bounds, never enlarges them, and a
                        // non-positive reference is ignored.
                        if(refMaxAllowedX > 0 && maxAllowedX > refMaxAllowedX) {
                            maxAllowedX = refMaxAllowedX;
                        }
                        if(refMaxAllowedY > 0 && maxAllowedY > refMaxAllowedY) {
                            maxAllowedY = refMaxAllowedY;
                        }
                    }

                    break;
                }

                v = v.getParent() instanceof View ? (View)v.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            // With both flags set, the smaller scale factor wins. A 200x100 drawable in 300x300 of
            // room gives min(1.5, 3) = 1.5 and so 300x150 plus padding, with +0.5 rounding to the
            // nearest pixel.
            if(this.matchWidth && this.matchHeight) {
                double intrinsicX = d.getIntrinsicWidth();
                double intrinsicY = d.getIntrinsicHeight();
                // Drawables that report no intrinsic size (values of 0 or less) fall back to the
                // default ImageView measurement.
                if(intrinsicX > 0 && intrinsicY > 0) {
                    final double factor = Math.min(Math.abs(maxAllowedX / intrinsicX), Math.abs(maxAllowedY / intrinsicY));
                    final int width = paddingX + (int)((intrinsicX * factor) + 0.5);
                    final int height = paddingY + (int)((intrinsicY * factor) + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if(this.matchWidth) {
                double intrinsicX = d.getIntrinsicWidth();
                if(intrinsicX > 0) {
                    double intrinsicY = d.getIntrinsicHeight();
                    // The height follows from the full allowed width, while the width spec is
                    // passed on unchanged. With 300 of room and a 200x100 drawable, (300*100)/200
                    // + 0.5 = 150.5 truncates to 150.
                    final double resY = (maxAllowedX * intrinsicY) / intrinsicX + 0.5;
                    final int height = paddingY + (int)resY;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if(this.matchHeight) {
                double intrinsicY = d.getIntrinsicHeight();
                if(intrinsicY > 0) {
                    double intrinsicX = d.getIntrinsicWidth();
                    // This mirrors the width case: the width follows from the allowed height and
                    // the height spec is kept. With 150 of room and a 200x100 drawable, the width
                    // is 300.
                    final double resX = (maxAllowedY * intrinsicX) / intrinsicY + 0.5;
                    final int width = paddingX + (int)resX;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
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
