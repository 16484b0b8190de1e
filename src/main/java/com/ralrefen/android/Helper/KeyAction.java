/*
 * Couples a chat input row to a KeyPop popup that holds the gift list. The constructor creates the
 * popup and then wires the listeners. The gift button toggles the popup, and the text button
 * focuses the input and hides the popup. The popup's keyboard callbacks are passed to an optional
 * KeyboardListener, and a keyboard close also dismisses the popup. Showing the popup while the
 * keyboard is closed first opens the keyboard.
 */
package com.ralrefen.android.Helper;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.ralrefen.android.Model.ChatGiftModel;

import java.util.List;

public class KeyAction implements View.OnFocusChangeListener {

    public interface KeyboardListener {
        public void onKeyboardOpen();

        public void onKeyboardClose();
    }

    private View rootView;

    private Context context;
    private EditText edtInput;
    private ImageButton btnText;
    private ImageButton btnGift;
    private KeyPop popup;
    private KeyboardListener keyboardListener;

    public KeyAction(Context context, View rootView, ImageButton btnText, ImageButton btnGift, EditText edtInput, List<ChatGiftModel> giftModels) {
        this.btnText = btnText;
        this.btnGift = btnGift;
        this.edtInput = edtInput;
        this.context = context;
        this.rootView = rootView;
        // Created before initListeners, which dereferences popup.
        popup = new KeyPop(rootView, context, giftModels);
        initListeners();
    }

    public KeyPop getPopup() {
        return popup;
    }

      public void initListeners() {
        // setSizeForSoftKeyboard runs before the listeners are attached and before any show call.
        popup.setSizeForSoftKeyboard();
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        popup.setOnSoftKeyboardOpenCloseListener(new KeyPop.OnSoftKeyboardOpenCloseListener() {
            @Override
            public void onKeyboardOpen(int keyBoardHeight) {
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardOpen();
                }
            }
            @Override
            public void onKeyboardClose() {
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardClose();
                }
                // Closing the keyboard always takes the popup down with it.
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }
        });
        initActionButtonListener();
    }

    private void initActionButtonListener() {
        // Either button may be null; a missing button simply gets no listener.
        if (btnGift != null) {
            btnGift.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePopupVisibility();
                }
            });
        }
        if (btnText != null) {
            btnText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTextKeyBoard();
                    hidePopup();
                }
            });
        }
    }

    private void togglePopupVisibility() {
        if (!popup.isShowing()) {
            showPopup();
        } else {
            hidePopup();
        }
    }

    public void showPopup() {

        // With the keyboard already open the popup shows at once. Otherwise the keyboard is opened
        // first and the popup goes through showAtBottomPending.
        if(popup.isKeyBoardOpen()) {
            popup.showAtBottom();
        }
        else {
            openTextKeyBoard();
            popup.showAtBottomPending();

        }
    }

    /**
     * Does nothing when the popup is null or already hidden.
     */
    public void hidePopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * May be set at any time; both callbacks check for null, so events arriving before it is set
     * are dropped.
     */
    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    private void openTextKeyBoard() {
        edtInput.setFocusableInTouchMode(true);
        edtInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // An open keyboard only needs an implicit show; otherwise a forced toggle on the input's
        // window token opens it.
        if (popup.isKeyBoardOpen()) {
            imm.showSoftInput(edtInput, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.toggleSoftInputFromWindow(edtInput.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Required by View.OnFocusChangeListener; does nothing.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

}
