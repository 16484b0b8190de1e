/*
 * Checks the launcher's two outcomes. With nothing stored, it opens the sign-in screen with its
 * sign-up button. With a stored session, it reaches the main screen and copies the server's name
 * and coins into UtilSh.
 */
package com.ralrefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrefen.android.Activity.AppLoginAcivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Helper.UtilSh;

import org.json.JSONObject;

import org.junit.Test;

/** The launcher decides between sign-in and the main screen. */
public class StartTest extends AppTest {

    @Test
    public void freshInstallOpensSignIn() throws Exception {
        assertTrue(app() instanceof InitAppClass);
        launch(null);
        AppLoginAcivity login = next(AppLoginAcivity.class);
        assertTrue(login.findViewById(R.id.app_signup_btn).isShown());
    }

    @Test
    public void storedSessionIsRestoredFromTheServer() throws Exception {
        AppUsrActivity main = signedIn(new JSONObject().put("name", "Mira").put("coins", 70));
        assertTrue(main.findViewById(R.id.bottom_navigation).isShown());
        // The 70 coins and the name Mira were set on the server user, then read back from local
        // storage.
        assertEquals(70, UtilSh.getInt("coins", 0));
        assertEquals("Mira", UtilSh.getString("name", ""));
    }
}
