// Stand-in for com.cpiz.android:bubbleview (not served here): a FrameLayout drawn as a white
// rounded bubble, with an arrow on the top edge (ArrowDirection.Up) placed under the centre of the
// view it points at; the arrow's height is added to the top padding.
package com.cpiz.android.bubbleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class BubbleFrameLayout extends FrameLayout implements BubbleStyle {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float radius, arrowSize;
    private final int basePaddingTop;
    private ArrowDirection direction = ArrowDirection.None;
    private int arrowToId = View.NO_ID;
    private View arrowTo;

    public BubbleFrameLayout(Context context) {
        this(context, null);
    }

    public BubbleFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        radius = 8 * dp;
        arrowSize = 8 * dp;
        basePaddingTop = getPaddingTop();
        paint.setColor(Color.WHITE);
        setWillNotDraw(false);
    }

    @Override
    public void setArrowDirection(ArrowDirection direction) {
        this.direction = direction;
        setPadding(getPaddingLeft(), basePaddingTop + (direction == ArrowDirection.Up ? (int) arrowSize : 0),
                getPaddingRight(), getPaddingBottom());
        invalidate();
    }

    @Override
    public void setArrowTo(int viewId) {
        arrowToId = viewId;
        arrowTo = null;
        invalidate();
    }

    @Override
    public void setArrowTo(View view) {
        arrowTo = view;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = direction == ArrowDirection.Up ? arrowSize : 0;
        path.reset();
        path.addRoundRect(new RectF(0, top, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        if (direction == ArrowDirection.Up) {
            float x = Math.max(radius + arrowSize, Math.min(getWidth() - radius - arrowSize, arrowX()));
            path.moveTo(x - arrowSize, top + 1);
            path.lineTo(x, 0);
            path.lineTo(x + arrowSize, top + 1);
            path.close();
        }
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }

    /** Centre of the target view in this view's x, or this view's centre without one. */
    private float arrowX() {
        View target = arrowTo != null ? arrowTo : arrowToId != View.NO_ID ? getRootView().findViewById(arrowToId) : null;
        if (target == null || !target.isAttachedToWindow()) return getWidth() / 2f;
        int[] t = new int[2], me = new int[2];
        target.getLocationOnScreen(t);
        getLocationOnScreen(me);
        return t[0] + target.getWidth() / 2f - me[0];
    }
}
