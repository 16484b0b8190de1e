// Stand-in sign-in screen for Google Sign-In and Facebook Login (play-services-auth and facebook-login
// stand-ins): no Google or Facebook account service is reachable here, so the person types the
// account's name and e-mail. It answers RESULT_OK with the caller's extras plus the typed values;
// back answers RESULT_CANCELED. The accounts' ids are derived from the typed e-mail (derivedId).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StandInSignInActivity extends Activity {
    public static final String EXTRA_TITLE = "stand_in_sign_in_title";
    public static final String EXTRA_NAME = "stand_in_sign_in_name";
    public static final String EXTRA_EMAIL = "stand_in_sign_in_email";
    /** View ids of the name field, the e-mail field and the OK button. */
    public static final int NAME_FIELD = 1, EMAIL_FIELD = 2, OK_BUTTON = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        EditText name = field(NAME_FIELD, "Name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        EditText email = field(EMAIL_FIELD, "E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button ok = new Button(this);
        ok.setId(OK_BUTTON);
        ok.setText("OK");
        ok.setOnClickListener(v -> {
            String typedName = name.getText().toString().trim();
            String typedEmail = email.getText().toString().trim();
            if (typedName.isEmpty()) {
                name.setError("Enter the account's name");
            } else if (!Patterns.EMAIL_ADDRESS.matcher(typedEmail).matches()) {
                email.setError("Enter the account's e-mail");
            } else {
                setResult(RESULT_OK, new Intent().putExtras(getIntent())
                        .putExtra(EXTRA_NAME, typedName).putExtra(EXTRA_EMAIL, typedEmail));
                finish();
            }
        });
        form.addView(title);
        form.addView(name);
        form.addView(email);
        form.addView(ok);
        setContentView(form);
    }

    private EditText field(int id, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setId(id);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine();
        return field;
    }

    /** A stable id of {@code length} characters out of {@code digits}, made from a hash of the seed. */
    public static String derivedId(String seed, String digits, int length) {
        try {
            BigInteger n = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)));
            BigInteger base = BigInteger.valueOf(digits.length());
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < length; i++) {
                BigInteger[] qr = n.divideAndRemainder(base);
                id.append(digits.charAt(qr[1].intValue()));
                n = qr[0];
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
