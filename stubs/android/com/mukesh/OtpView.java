// Stand-in for mukeshsolanki's android-otpview-pinview (JitPack only, not served here): the
// project reads and fills the code with getText/setText, so an EditText for a one-line code,
// digits spaced out and centred, is all it needs.
package com.mukesh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatEditText;

public class OtpView extends AppCompatEditText {

    public OtpView(Context context) {
        this(context, null);
    }

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setGravity(Gravity.CENTER);
        setLetterSpacing(0.5f);
    }
}
