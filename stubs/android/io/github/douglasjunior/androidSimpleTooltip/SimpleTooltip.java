// Stand-in for douglasjunior's androidSimpleTooltip (not served here): a PopupWindow showing the
// text in the given content layout above (Gravity.TOP) or below the anchor, centred on it. modal()
// puts a full-screen overlay behind it (dimmed unless transparentOverlay) that takes every touch;
// touches outside or inside close it as configured, and so does Back when focusable. animated()
// bobs the tooltip up and down by animationPadding every animationDuration.
package io.github.douglasjunior.androidSimpleTooltip;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Unlike the library's tooltip, which by default draws an arrow pointing at the anchor and also
 * places itself to the start, end or centre, this stub draws no arrow and puts the box only above
 * (Gravity.TOP) or below the anchor. With modal() its shade also covers the whole screen, anchor
 * included, where the library keeps the anchor highlighted through the overlay.
 */
public class SimpleTooltip {
    private final Builder b;
    private PopupWindow overlay, tip;
    private ObjectAnimator bob;

    private SimpleTooltip(Builder builder) {
        this.b = builder;
    }

    /** Shows once the anchor is attached and laid out. */
    public void show() {
        b.anchorView.post(() -> {
            if (b.anchorView.getWindowToken() != null) showNow();
        });
    }

    public void dismiss() {
        if (bob != null) bob.cancel();
        if (tip != null && tip.isShowing()) tip.dismiss();
        if (overlay != null && overlay.isShowing()) overlay.dismiss();
    }

    private void showNow() {
        View content = b.contentLayout != 0 ? LayoutInflater.from(b.context).inflate(b.contentLayout, null) : new TextView(b.context);
        ((TextView) (b.textId != 0 ? content.findViewById(b.textId) : content)).setText(b.text);
        int pad = b.animated ? Math.round(b.animationPadding / 2) : 0;
        FrameLayout box = new FrameLayout(b.context);
        box.setPadding(0, pad, 0, pad);
        box.addView(content);
        box.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        View anchor = b.anchorView;
        int[] at = new int[2];
        anchor.getLocationOnScreen(at);
        int screenW = anchor.getRootView().getWidth();
        int x = Math.max(0, Math.min(screenW - box.getMeasuredWidth(), at[0] + (anchor.getWidth() - box.getMeasuredWidth()) / 2));
        int y = b.gravity == Gravity.TOP ? at[1] - box.getMeasuredHeight() : at[1] + anchor.getHeight();

        if (b.modal) {
            View shade = new View(b.context);
            shade.setBackgroundColor(b.transparentOverlay ? Color.TRANSPARENT : 0x99000000);
            shade.setOnTouchListener((v, e) -> {
                if (e.getAction() == MotionEvent.ACTION_DOWN && b.dismissOnOutsideTouch) dismiss();
                return true;
            });
            overlay = new PopupWindow(shade, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            overlay.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
        }
        tip = new PopupWindow(box, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, b.focusable);
        tip.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tip.setOutsideTouchable(!b.modal && b.dismissOnOutsideTouch);
        tip.setTouchInterceptor((v, e) -> {
            if ((e.getAction() == MotionEvent.ACTION_OUTSIDE && b.dismissOnOutsideTouch)
                    || (e.getAction() == MotionEvent.ACTION_DOWN && b.dismissOnInsideTouch)) {
                dismiss();
                return true;
            }
            return false;
        });
        tip.setOnDismissListener(this::dismiss);
        tip.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        if (b.animated) {
            bob = ObjectAnimator.ofFloat(content, View.TRANSLATION_Y, -pad, pad);
            bob.setDuration(b.animationDuration);
            bob.setRepeatMode(ValueAnimator.REVERSE);
            bob.setRepeatCount(ValueAnimator.INFINITE);
            bob.start();
        }
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;
        private boolean dismissOnOutsideTouch = true, dismissOnInsideTouch = true, modal, animated, transparentOverlay = true, focusable;
        private long animationDuration = 800;
        /**
         * Defaults to 0 here, so animated() without animationPadding leaves the tooltip standing
         * still; the library falls back to a padding dimension of its own.
         */
        private float animationPadding;
        private int contentLayout, textId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /** Gravity.TOP: above the anchor; anything else: below it. */
        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismiss) {
            this.dismissOnOutsideTouch = dismiss;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismiss) {
            this.dismissOnInsideTouch = dismiss;
            return this;
        }

        public Builder modal(boolean modal) {
            this.modal = modal;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder transparentOverlay(boolean transparent) {
            this.transparentOverlay = transparent;
            return this;
        }

        public Builder animationDuration(long ms) {
            this.animationDuration = ms;
            return this;
        }

        /** Distance in px the animated tooltip travels. */
        public Builder animationPadding(float px) {
            this.animationPadding = px;
            return this;
        }

        /** The layout to show and the id of the TextView in it that gets the text. */
        public Builder contentView(int layoutRes, int textViewId) {
            this.contentLayout = layoutRes;
            this.textId = textViewId;
            return this;
        }

        public Builder focusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public SimpleTooltip build() {
            if (anchorView == null) throw new IllegalArgumentException("anchorView is required");
            return new SimpleTooltip(this);
        }
    }
}
