package com.ralrefen.android;

import static org.junit.Assert.assertTrue;

import com.ralrefen.android.Activity.AppLoginAcivity;

import org.junit.Test;

/** J1: the launcher decides between sign-in and the main screen. */
public class StartTest extends AppTest {

    @Test
    public void freshInstallOpensSignIn() throws Exception {
        assertTrue(app() instanceof InitAppClass);
        launch(null);
        AppLoginAcivity login = next(AppLoginAcivity.class);
        assertTrue(login.findViewById(R.id.app_signup_btn).isShown());
    }
}
