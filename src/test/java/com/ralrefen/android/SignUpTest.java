/*
 * Drives each way of making a new account end to end against the test server: quick sign-in, a
 * phone code, and a Google account the server doesn't know. Each path leads to the sign-up form;
 * the test submits it, skips or uses the referral screen, and checks both the server's stored user
 * and what the app saved in UtilSh. The @Before method calls SignInTest.signedApp, then grants
 * location and gives the device an enabled GPS fix, so location fields on new accounts come from
 * that fix. skipToMain and newGoogleAccount chain the shared screen steps, and withText finds a
 * control that has no id by its label.
 */
package com.ralrefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ralrefen.android.Activity.AppLoginAcivity;
import com.ralrefen.android.Activity.AppPhLgActivity;
import com.ralrefen.android.Activity.AppRefActivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Activity.FinalLgActivity;
import com.ralrefen.android.Helper.UtilSh;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** New accounts (quick sign-in, phone, Google), the sign-up form's rules, referral. */
public class SignUpTest extends AppTest {

    @Before
    public void device() {
        SignInTest.signedApp();
        // The person allows location and the device has a fix.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app().getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is latitude 48.85, longitude 2.35, country FR; the phone sign-up test expects
        // exactly these as the stored user's lat and location.
        shadowOf(lm).simulateLocation(fix(48.85, 2.35, "FR"));
    }

    /** The server's user behind the stored session, after the referral screen was skipped. */
    private JSONObject skipToMain(AppRefActivity ref) throws Exception {
        // Skipping leads to the main screen. The server user is then found by the username the app
        // saved in UtilSh, so this lookup only works once sign-up has stored it.
        click(ref, R.id.skip_ref_join);
        next(AppUsrActivity.class);
        return server.store.user(UtilSh.getString("username", ""));
    }

    /** A Google account the server doesn't know: its sign-in opens the sign-up form. */
    private FinalLgActivity newGoogleAccount(String name, String email) throws Exception {
        // A null intent launches the app without a deep link.
        launch(null);
        AppLoginAcivity login = next(AppLoginAcivity.class);
        click(login, R.id.app_google_btn);
        // The server has no account for this email, so the screen after the Google answer is the
        // sign-up form, not the main screen.
        SignInTest.account(login, this, name, email);
        return next(FinalLgActivity.class);
    }

    /**
     * Depth-first search from v. It returns v if v is a TextView whose text equals text exactly,
     * otherwise the first match among its descendants in child order, or null if none matches.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        // The ViewGroup check sits in the loop condition, so a leaf view runs zero passes and
        // falls through to null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void quickSignInOfNewDeviceMakesAnAccount() throws Exception {
        launch(null);
        AppLoginAcivity login = next(AppLoginAcivity.class);
        // The control is found by its label. If the label changes, withText returns null and this
        // line throws NullPointerException.
        withText(login.getWindow().getDecorView(), "Quick login").performClick();
        FinalLgActivity form = next(FinalLgActivity.class);
        assertTrue(text(form, R.id.username).startsWith("Guest"));
        click(form, R.id.signup_btn);
        JSONObject u = skipToMain(next(AppRefActivity.class));
        assertEquals(text(form, R.id.username), u.getString("name"));
        // Quick sign-in is recorded as the google login method.
        assertEquals("google", UtilSh.getString("login_method", ""));
        // accounts maps sign-in keys to user ids (a phone sign-in uses "ph:" plus the number), so
        // containsValue checks that some sign-in now points at the new user.
        assertTrue(server.store.accounts.containsValue(u.getString("user_id")));
    }

    @Test
    public void newPhoneUserSignsUpWithTheInvitersReferral() throws Exception {
        JSONObject inviter = server.store.newUser(new JSONObject().put("name", "Ivo"));
        // The link parameter carries a URL whose invitedby is the inviter's user id. It is encoded
        // so that its own query stays inside that one parameter.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ralrefen.page.link/?link="
                + Uri.encode("https://meetlink.example/?invitedby=" + inviter.getString("user_id")))));
        click(next(AppLoginAcivity.class), R.id.app_signup_btn);
        AppPhLgActivity ph = next(AppPhLgActivity.class);
        // The code typed next is read from the server's otps map under the phone string that
        // askCode returns.
        String phone = SignInTest.askCode(ph, "7700900125");
        type(ph, R.id.layout_otp, server.store.otps.get(phone));
        click(ph, R.id.next_to_btn);
        FinalLgActivity form = next(FinalLgActivity.class);
        type(form, R.id.username, "Fay");
        click(form, R.id.select_gender_female);
        click(form, R.id.signup_btn);
        JSONObject u = skipToMain(next(AppRefActivity.class));
        assertEquals(u.getString("user_id"), server.store.accounts.get("ph:" + phone));
        assertEquals("Fay", u.getString("name"));
        // Choosing female is stored as gender 1.
        assertEquals(1, u.getInt("gender"));
        assertEquals("48.85", u.getString("lat"));
        assertEquals("FR", u.getString("location")); // the country of the device's fix
        assertEquals("phone", UtilSh.getString("login_method", ""));
        assertEquals(inviter.getString("user_id"), u.getString("ref_by"));
        // Both sides of a referral get 150 coins. Here the inviter's server balance is checked;
        // the next test also checks the new user's local balance.
        assertEquals(150, server.store.coins(inviter.getString("user_id")));
    }

    @Test
    public void referralCodeAfterSignUpCreditsCoins() throws Exception {
        JSONObject inviter = server.store.newUser(new JSONObject().put("name", "Ivo"));
        click(newGoogleAccount("Gus", "gus@example.com"), R.id.signup_btn);
        AppRefActivity ref = next(AppRefActivity.class);
        // The code typed is the inviter's referral_code as the server issued it, not the user id
        // carried in a link.
        type(ref, R.id.ref_code, inviter.getString("referral_code"));
        click(ref, R.id.submit_code);
        next(AppUsrActivity.class);
        // The new user's coins are read from the app's local store, and the inviter's from the
        // server.
        assertEquals(150, UtilSh.getInt("coins", 0));
        assertEquals(150, server.store.coins(inviter.getString("user_id")));
    }

    @Test
    public void signUpNeedsANameAndAnAgeFrom18To70() throws Exception {
        FinalLgActivity form = newGoogleAccount("Hal", "hal@example.com");
        assertEquals("Hal", text(form, R.id.username));
        // A single space must count as no name, so the name is refused with the Enter Name toast.
        type(form, R.id.username, " ");
        // The user count taken here shows later that the refused submit and the date picking
        // created no account.
        int users = server.store.users.size();
        click(form, R.id.signup_btn);
        assertEquals("Enter Name", ShadowToast.getTextOfLatestToast());

        click(form, R.id.select_dob);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy");
        // The picker must allow birth dates from 70 years ago plus one day up to exactly 18 years
        // ago. Only the day is compared, since the format drops the time of day.
        Calendar youngest = Calendar.getInstance(), oldest = Calendar.getInstance();
        youngest.add(Calendar.YEAR, -18);
        oldest.add(Calendar.YEAR, -70);
        oldest.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(f.format(youngest.getTime()), f.format(picker.getMaxDate()));
        assertEquals(f.format(oldest.getTime()), f.format(picker.getMinDate()));
        picker.updateDate(youngest.get(Calendar.YEAR), youngest.get(Calendar.MONTH), youngest.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The dialog's date listener is posted to the main looper, so the looper is drained before
        // the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(f.format(youngest.getTime()), text(form, R.id.select_dob));

        // Nothing so far has reached the server as a new user.
        assertEquals(users, server.store.users.size());
        type(form, R.id.username, "Hal");
        click(form, R.id.signup_btn);
        next(AppRefActivity.class);
        // A birth date of exactly 18 years ago today is accepted and stored as age 18, the lower
        // bound itself.
        assertEquals(18, server.store.user(UtilSh.getString("username", "")).getInt("age"));
    }
}
