/*
 * Clips the image to a rounded rectangle: onSizeChanged rebuilds the clip path for the view's
 * current size, and onDraw draws the normal image inside that path.
 */
package com.ralrefen.android.Helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image of a user tile in the VIP grid, drawn with rounded corners (8dp); Glide loads into it like
 * any ImageView.
 */
public class AppGridImageViewRounded extends AppCompatImageView {
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private final float radius;

    public AppGridImageViewRounded(Context context) {
        this(context, null);
    }

    public AppGridImageViewRounded(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppGridImageViewRounded(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Converts 8dp to pixels; at density 2.0 the radius is 16px.
        radius = 8 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
        clipPath.reset();
        // Rebuilt on every size change, so the rounded corners follow the new width and height.
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore limit the clip to this image's own drawing.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
