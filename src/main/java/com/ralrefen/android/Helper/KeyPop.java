/*
 * Shows a gift picker as a popup window anchored to the bottom of the screen, with a height that
 * follows the soft keyboard. The constructor inflates the gift layout, fills a ViewPager with
 * pages of up to eight gifts, and shows the stored coin count. Keyboard tracking only happens
 * after setSizeForSoftKeyboard is called, because only its layout listener updates the height,
 * isOpened and pendingOpen. showAtBottomPending either shows the popup at once or waits until that
 * listener next sees the keyboard open. RepeatListener is a separate touch helper that keeps
 * firing a click while a view is held.
 */
package com.ralrefen.android.Helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrefen.android.Activity.AppStrActivity;
import com.ralrefen.android.Model.ChatGiftModel;
import com.ralrefen.android.R;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

import java.util.List;

public class KeyPop extends PopupWindow {
    /**
     * Last measured keyboard height in pixels; it stays 0 until the layout listener first sees an
     * open keyboard.
     */
    private int keyBoardHeight = 0;
    /**
     * Set when a show was requested while the keyboard was closed; the layout listener clears it
     * once it shows the popup.
     */
    private Boolean pendingOpen = false;
    private Boolean isOpened = false;

    Context mContext;
    View rootView, view;
    OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;

    public KeyPop(View rootView, Context mContext, List<ChatGiftModel> model) {
        super(mContext);
        this.mContext = mContext;
        this.rootView = rootView;
        setContentView(createCustomView(model));
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Width -1 is MATCH_PARENT; 255 px is the starting height until the layout listener
        // measures the keyboard.
        setSize(-1, 255);
        setBackgroundDrawable(null);
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        this.onSoftKeyboardOpenCloseListener = listener;
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * With the keyboard already open the popup shows at once; otherwise the request is remembered
     * and the layout listener carries it out on the next pass that finds the keyboard open.
     */
    public void showAtBottomPending() {
        if (isKeyBoardOpen())
            showAtBottom();
        else
            pendingOpen = true;
    }

    public Boolean isKeyBoardOpen() {
        return isOpened;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Call this once, since each call adds another listener that would resize the popup and fire
     * callbacks on its own. The listener runs on every layout pass of the root view and measures
     * how much of the screen is hidden.
     */
    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                int screenHeight = getUsableScreenHeight();
                // Height hidden from the visible frame less the status bar, e.g. a 2000 px screen
                // with a 1200 px visible frame and a 60 px status bar gives 740, the keyboard height.
                int heightDifference = screenHeight - (r.bottom - r.top);
                // The status bar height is looked up by its resource name; if no such resource
                // exists the id is 0 and nothing is subtracted.
                int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    heightDifference -= mContext.getResources().getDimensionPixelSize(resourceId);
                }
                // More than 100 px hidden counts as an open keyboard; any smaller gap counts as
                // closed.
                if (heightDifference > 100) {
                    keyBoardHeight = heightDifference;
                    setSize(-1, keyBoardHeight);
                    // onKeyboardOpen fires only on the change from closed to open, while the size
                    // is updated on every pass that finds the keyboard open.
                    if (!isOpened) {
                        if (onSoftKeyboardOpenCloseListener != null)
                            onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
                    }
                    isOpened = true;
                    if (pendingOpen) {
                        showAtBottom();
                        pendingOpen = false;
                    }
                } else {
                    // onKeyboardClose fires on every layout pass that finds no keyboard, not only
                    // on the change from open to closed.
                    isOpened = false;
                    if (onSoftKeyboardOpenCloseListener != null)
                        onSoftKeyboardOpenCloseListener.onKeyboardClose();
                }
            }
        });
    }

    /**
     * Returns the display's full height in pixels on API 17 and later, and the root view's height
     * on older versions.
     */
    private int getUsableScreenHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            return metrics.heightPixels;
        } else {
            return rootView.getRootView().getHeight();
        }
    }

    public void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    /**
     * UtilSh.init must have run before the coin count is read, and mContext must implement
     * ChatGiftModel.GiftListener, or the cast below throws ClassCastException.
     */
    private View createCustomView(List<ChatGiftModel> list) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.key_view_gift, null, false);
        SpringDotsIndicator indicator = view.findViewById(R.id.dots_indicator);
        ViewPager pager = view.findViewById(R.id.pager_gift);
        TextView chat_coins_part = view.findViewById(R.id.chat_coins_part);
        chat_coins_part.setText("" + UtilSh.getInt("coins", 0));
        view.findViewById(R.id.purch_gift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(mContext, AppStrActivity.class));
            }
        });
        ViewPagerAdapter adapter = new
                ViewPagerAdapter(list, (ChatGiftModel.GiftListener) mContext);
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        return view;
    }

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    /**
     * Splits the gift list into pages of eight, with the remainder on the last page.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        private List<ChatGiftModel> list;
        private ChatGiftModel.GiftListener listener;

        public ViewPagerAdapter(List<ChatGiftModel> list, ChatGiftModel.GiftListener listener) {
            this.list = list;
            this.listener = listener;
        }

        @Override
        public int getCount() {
            // Rounds size / 8 up: 17 gifts give (17 + 7) / 8 = 3 pages, 16 give 2, and an empty
            // list gives 0.
            return (list.size() + 7) / 8;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Full pages get 8 gifts and a last partial page gets size % 8. With 17 gifts at
            // position 2, 24 > 17, so i = 1 and page = 16, giving subList(16, 17).
            int i = ((position + 1) * 8 <= list.size()) ? 8 : list.size() % 8;
            int page = position * 8;
            // Each page shows up to 8 gifts
            View v = new GiftPage(list.subList(page, i + page), collection.getContext(), listener).getView();
            // The returned view also serves as the page's key object, which isViewFromObject
            // compares by identity.
            collection.addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Clicks once on press, again after initialInterval, then every normalInterval until release.
     * With 400 and 100 ms and a 650 ms hold, clicks come at 0, 400, 500 and 600 ms.
     */
    public static class RepeatListener implements View.OnTouchListener {

        /**
         * Bound to the looper of the thread that builds the listener, so the repeats run on that
         * thread.
         */
        private Handler handler = new Handler();

        private int initialInterval;
        private final int normalInterval;
        private final View.OnClickListener clickListener;

        private View downView;
        private Runnable handlerRunnable = new Runnable() {
            @Override
            public void run() {
                if (downView == null) {
                    return;
                }
                // Each post is tagged with downView as its token, so
                // removeCallbacksAndMessages(downView) on release cancels the pending repeat.
                handler.removeCallbacksAndMessages(downView);
                handler.postAtTime(this, downView, SystemClock.uptimeMillis() + normalInterval);
                clickListener.onClick(downView);
            }
        };

        public RepeatListener(int initialInterval, int normalInterval,
                              View.OnClickListener clickListener) {
            if (clickListener == null)
                throw new IllegalArgumentException("null runnable");
            if (initialInterval < 0 || normalInterval < 0)
                throw new IllegalArgumentException("negative interval");

            this.initialInterval = initialInterval;
            this.normalInterval = normalInterval;
            this.clickListener = clickListener;
        }

        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downView = view;
                    // Drops any repeat left over from an earlier press before scheduling the first
                    // repeat for this press.
                    handler.removeCallbacks(handlerRunnable);
                    handler.postAtTime(handlerRunnable, downView, SystemClock.uptimeMillis() + initialInterval);
                    // The first click fires right away on press; the delayed runnable only covers
                    // the repeats.
                    clickListener.onClick(view);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    // Returning true on these paths consumes the events, so the view's own touch
                    // handling does not run for them.
                    handler.removeCallbacksAndMessages(downView);
                    downView = null;
                    return true;
            }
            // Other actions, such as moves, are not consumed.
            return false;
        }

    }
}
