// Stand-in for YuganshT79's Smiley-Rating (JitPack only, not served here): a round face whose
// mouth follows the rating set with setSmiley, from a frown at 1 through flat at 3 to a wide
// smile at 5 (ratings below 1, e.g. an untouched bar, show as 1).
package com.yugansh.tyagi.smileyrating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class SmileyRatingView extends View {
    private final Paint face = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint features = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mouth = new Path();
    private float rating = 3;

    public SmileyRatingView(Context context) {
        this(context, null);
    }

    public SmileyRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        face.setColor(0xFFFFC107);
        features.setColor(0xFF5D4037);
        features.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Rating 0..5; redraws the face. */
    public void setSmiley(float rating) {
        this.rating = Math.max(1, Math.min(5, rating));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float r = Math.min(w, h) / 2, cx = getPaddingLeft() + w / 2, cy = getPaddingTop() + h / 2;
        if (r <= 0) return;
        canvas.drawCircle(cx, cy, r, face);
        features.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx - r * 0.35f, cy - r * 0.25f, r * 0.1f, features);
        canvas.drawCircle(cx + r * 0.35f, cy - r * 0.25f, r * 0.1f, features);
        float curve = (rating - 3) / 2;  // -1 frown .. 1 smile
        float my = cy + r * 0.35f;
        mouth.reset();
        mouth.moveTo(cx - r * 0.45f, my);
        mouth.quadTo(cx, my + curve * r * 0.4f, cx + r * 0.45f, my);
        features.setStyle(Paint.Style.STROKE);
        features.setStrokeWidth(r * 0.08f);
        canvas.drawPath(mouth, features);
    }
}
