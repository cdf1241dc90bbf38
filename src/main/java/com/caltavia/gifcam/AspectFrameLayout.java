package com.caltavia.gifcam;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps a width/height ratio and fits inside a given size (the display size);
 * without a given size it fits inside what its parent allows.
 */
public class AspectFrameLayout extends FrameLayout {
    private double aspectRatio = -1;
    private int maxWidth, maxHeight;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplaySize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
    }

    public void setDimensions(int width, int height) {
        setDisplaySize(width, height);
    }

    /**
     * With relayout the new ratio is applied at once; otherwise at the next layout pass.
     */
    public void setAspectRatio(double ratio, boolean relayout) {
        aspectRatio = ratio;
        if (relayout) {
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int width = maxWidth > 0 ? maxWidth : MeasureSpec.getSize(widthMeasureSpec);
            int height = maxHeight > 0 ? maxHeight : MeasureSpec.getSize(heightMeasureSpec);
            if (width > 0 && height > 0) {
                if (width / aspectRatio > height) {
                    width = (int) Math.round(height * aspectRatio);
                } else {
                    height = (int) Math.round(width / aspectRatio);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
