/*
 * Tests sign users in through each login screen against the test server and check what the app
 * stores afterwards, and cover logging out from the profile tab and by push. Provider sign-in goes
 * through StandInSignInActivity, whose result account() relays to the asking activity; the tests
 * compute the server's account key with StandInSignInActivity.derivedId. Phone tests type a
 * number, read the code the server recorded for it, and count codes sent through otpLog. The
 * @Before step gives the package a signing certificate and clears two GlobalAppFunc values so
 * signedInAs can prove sign-in set them again.
 */
package com.ralrefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.signin.StandInSignInActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.RemoteMessage;
import com.hbb20.CountryCodePicker;
import com.ralrefen.android.Activity.AppLoginAcivity;
import com.ralrefen.android.Activity.AppPhLgActivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.MsgFireService;
import com.ralrefen.android.Helper.UtilSh;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Sign-in by Google, Facebook, quick (see SignUpTest) and phone; log out. */
public class SignInTest extends AppTest {

    /** The device: an installed app has a signing certificate (the SMS hash is made from it). */
    static void signedApp() {
        // The shadow PackageManager returns this mutable package info, so setting signatures
        // changes what the app reads for its own package.
        PackageInfo pi = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        pi.signatures = new Signature[]{new Signature("3082016a30820113a0030201020204")};
    }

    @Before
    public void device() {
        signedApp();
        // Cleared so values left by an earlier test cannot satisfy signedInAs.
        GlobalAppFunc.support_link = null;
        GlobalAppFunc.mqPass = null;
    }

    /** A user the server knows under this sign-in account. */
    private JSONObject known(String account, String name) throws Exception {
        // 40 coins match what signedInAs expects to find stored.
        JSONObject u = server.store.newUser(new JSONObject().put("name", name).put("coins", 40));
        // The store maps the sign-in account key to the user id.
        server.store.accounts.put(account, u.getString("user_id"));
        return u;
    }

    /** Plays the account service: types the account into the stand-in screen and answers the asker. */
    static void account(Activity asker, AppTest t, String name, String email) {
        StandInSignInActivity s = t.next(StandInSignInActivity.class);
        type(s, StandInSignInActivity.NAME_FIELD, name);
        type(s, StandInSignInActivity.EMAIL_FIELD, email);
        click(s, StandInSignInActivity.OK_BUTTON);
        // Robolectric does not pass a finished activity's result back by itself, so it is handed
        // to the asker here.
        shadowOf(asker).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    }

    /** The main screen opened with the server's values for u stored under this login method. */
    private void signedInAs(JSONObject u, String method) throws Exception {
        next(AppUsrActivity.class);
        // "username" holds the server's user id.
        assertEquals(u.getString("user_id"), UtilSh.getString("username", ""));
        assertEquals(u.getString("name"), UtilSh.getString("name", ""));
        assertEquals(40, UtilSh.getInt("coins", 0));
        assertEquals(method, UtilSh.getString("login_method", ""));
        // The support link and mqPass come from the sign-in reply.
        assertTrue(GlobalAppFunc.support_link.endsWith("/pages/support.html"));
        assertEquals("mqpass", GlobalAppFunc.mqPass);
    }

    @Test
    public void googleSignInOfKnownAccountOpensMainScreen() throws Exception {
        // The account id is "1" followed by a 20-character derived id over digits; the server key
        // is then derived from it over letters and digits, 28 characters long.
        String gid = "1" + StandInSignInActivity.derivedId("google:ana@example.com", "0123456789", 20);
        JSONObject u = known("g:" + StandInSignInActivity.derivedId("firebase:google:" + gid,
                "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", 28), "Ana");
        launch(null);
        AppLoginAcivity login = next(AppLoginAcivity.class);
        click(login, R.id.app_google_btn);
        account(login, this, "Ana", "ana@example.com");
        signedInAs(u, "google");
    }

    @Test
    public void facebookSignInOfKnownAccountOpensMainScreen() throws Exception {
        // The account key is "fb:1" followed by a 15-digit derived id of the email.
        JSONObject u = known("fb:1" + StandInSignInActivity.derivedId("facebook:bo@example.com", "0123456789", 15), "Bo");
        launch(null);
        AppLoginAcivity login = next(AppLoginAcivity.class);
        click(login, R.id.fb_dummy_btn);
        account(login, this, "Bo Berg", "bo@example.com");
        signedInAs(u, "fb");
    }

    /** Asks the phone screen for a code for this number; returns the full number. */
    static String askCode(AppPhLgActivity ph, String number) {
        type(ph, R.id.phone_number, number);
        click(ph, R.id.next_to_btn);
        // The button reads "Verify" once the server has sent a code.
        until("code sent", () -> text(ph, R.id.next_to_btn).equals("Verify"));
        // The full number is the selected country code with its plus sign followed by the typed
        // digits, the key the server uses.
        return ((CountryCodePicker) ph.findViewById(R.id.country_picker)).getSelectedCountryCodeWithPlus() + number;
    }

    private AppPhLgActivity phoneScreen() throws Exception {
        launch(null);
        // The sign-up button on the login screen leads to the phone screen.
        click(next(AppLoginAcivity.class), R.id.app_signup_btn);
        return next(AppPhLgActivity.class);
    }

    @Test
    public void phoneSignInOfKnownUserStoresTheWholeSession() throws Exception {
        AppPhLgActivity ph = phoneScreen();
        String phone = askCode(ph, "7700900123");
        // The account is registered after the code was asked for; it only has to exist when the
        // code is checked.
        JSONObject u = known("ph:" + phone, "Cai");
        // The server's otps map holds the code sent to each full number.
        type(ph, R.id.layout_otp, server.store.otps.get(phone));
        click(ph, R.id.next_to_btn);
        signedInAs(u, "phone");
    }

    @Test
    public void wrongCodeShowsServerMessageAndCodesSentAreLimited() throws Exception {
        AppPhLgActivity ph = phoneScreen();
        askCode(ph, "7700900124");
        // A code the server never sent is refused with its message.
        type(ph, R.id.layout_otp, "00000");
        click(ph, R.id.next_to_btn);
        until("refusal", () -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        // The SMS Retriever gives up waiting; each retry sends a new code, the fifth is refused.
        app().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.TIMEOUT)));
        // After the timeout broadcast the retry button reads "Retry".
        until("retry offered", () -> text(ph, R.id.retry_otp).equals("Retry"));
        // The first code counts as one; the loop sends codes 2, 3 and 4, and n is a copy the
        // lambda can capture.
        for (int sent = 2; sent <= 4; sent++) {
            int n = sent;
            click(ph, R.id.retry_otp);
            // Each retry is done when the log holds n codes and the progress dialog has closed.
            until("code " + n, () -> server.store.otpLog.size() == n && !ShadowDialog.getLatestDialog().isShowing());
        }
        click(ph, R.id.retry_otp);
        assertEquals("Please try to use other way to login", ShadowToast.getTextOfLatestToast());
        // The refused fifth request reached no code log entry.
        assertEquals(4, server.store.otpLog.size());
    }

    private static void loggedOut(String userId) {
        // Logging out empties username and login_method but keeps the user id in prev_username.
        assertEquals("", UtilSh.getString("username", ""));
        assertEquals("", UtilSh.getString("login_method", ""));
        assertEquals(userId, UtilSh.getString("prev_username", ""));
    }

    @Test
    public void logOutFromProfileTab() throws Exception {
        AppUsrActivity main = signedIn(new JSONObject().put("name", "Dee"));
        click(main, R.id.navigation_profile);
        click(main, R.id.logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog opens the login screen and finishes the main screen.
        next(AppLoginAcivity.class);
        loggedOut(me.getString("user_id"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void serverPushLogsOut() throws Exception {
        signedIn(new JSONObject().put("name", "Eli"));
        // A "logout" data message alone signs the user out and opens the login screen.
        MsgFireService push = Robolectric.buildService(MsgFireService.class).create().get();
        push.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .setData(Collections.singletonMap("type", "logout")).build());
        next(AppLoginAcivity.class);
        loggedOut(me.getString("user_id"));
    }
}
