// Stand-in for mreram's showcaseview (JitPack only, not served here): a one-off hint laid over the
// activity's window. It dims the screen except the target view and shows a white box with the
// title and text next to the target (config.Gravity); a touch closes it (config.DismissType).
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;

/**
 * Unlike the library's GuideView, this stub draws no indicator line or circle between the message
 * and the target, and show() adds it at once with no fade-in.
 */
public class GuideView extends FrameLayout {
    private final Paint shade = new Paint();
    private final View target;
    private final LinearLayout box;
    private final float dp;
    private final int[] at = new int[2], me = new int[2];
    private int holeL, holeT, holeR, holeB;

    private GuideView(Builder b) {
        super(b.context);
        target = b.target;
        dp = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        shade.setColor(0xB3000000);
        box = new LinearLayout(b.context);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (12 * dp);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        bg.setCornerRadius(8 * dp);
        box.setBackground(bg);
        box.addView(text(b.title, b.titleTextSize, Typeface.BOLD));
        box.addView(text(b.contentText, b.contentTextSize, Typeface.NORMAL));
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private TextView text(String s, int sp, int style) {
        TextView tv = new TextView(getContext());
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTypeface(null, style);
        tv.setTextColor(0xFF212121);
        tv.setVisibility(s == null ? GONE : VISIBLE);
        return tv;
    }

    /** Lays the guide over the whole window of the activity it was built with. */
    public void show() {
        ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) dismiss();
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        target.getLocationInWindow(at);
        getLocationInWindow(me);
        int margin = (int) (6 * dp);
        holeL = at[0] - me[0] - margin;
        holeT = at[1] - me[1] - margin;
        holeR = holeL + target.getWidth() + 2 * margin;
        holeB = holeT + target.getHeight() + 2 * margin;
        int w = box.getMeasuredWidth(), h = box.getMeasuredHeight(), gap = (int) (8 * dp);
        int x = Math.max(0, Math.min(getWidth() - w, (holeL + holeR - w) / 2));
        int y = (holeT + holeB) / 2 < getHeight() / 2 ? holeB + gap : holeT - gap - h;
        box.layout(x, y, x + w, y + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), holeT, shade);
        canvas.drawRect(0, holeB, getWidth(), getHeight(), shade);
        canvas.drawRect(0, holeT, holeL, holeB, shade);
        canvas.drawRect(holeR, holeT, getWidth(), holeB, shade);
    }

    public static class Builder {
        private final Context context;
        private String title, contentText;
        private View target;
        private int titleTextSize = 18, contentTextSize = 14;

        /** context must be the Activity whose window shows the guide. */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        /** Gravity.auto, the placement onLayout makes, is the only one there is. */
        public Builder setGravity(Gravity gravity) {
            return this;
        }

        /** DismissType.anywhere, what onTouchEvent does, is the only one there is. */
        public Builder setDismissType(DismissType dismissType) {
            return this;
        }

        public Builder setTargetView(View target) {
            this.target = target;
            return this;
        }

        /** In sp. */
        public Builder setContentTextSize(int sp) {
            this.contentTextSize = sp;
            return this;
        }

        /** In sp. */
        public Builder setTitleTextSize(int sp) {
            this.titleTextSize = sp;
            return this;
        }

        public GuideView build() {
            if (target == null) throw new IllegalArgumentException("target view is required");
            return new GuideView(this);
        }
    }
}
