// Stand-in for com.google.firebase.auth.FirebaseAuth of Firebase Auth (firebase-auth is not served and
// no Firebase service is reachable). signInWithCredential reads the account out of the stand-in Google
// id token (Base64 JSON made by the stand-in GoogleSignIn); the user's uid is 28 characters derived
// from the Google id. signInAnonymously gives a user with a random uid made once per process.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.auth.api.signin.StandInSignInActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class FirebaseAuth {
    private static final String UID_DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static String anonymousUid;
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            JSONObject claims = new JSONObject(new String(Base64.decode(credential.idToken, Base64.URL_SAFE), StandardCharsets.UTF_8));
            String uid = StandInSignInActivity.derivedId("firebase:google:" + claims.getString("sub"), UID_DIGITS, 28);
            return signedIn(new FirebaseUser(uid, claims.optString("name", null), claims.optString("email", null)));
        } catch (Exception e) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed", e));
        }
    }

    public Task<AuthResult> signInAnonymously() {
        synchronized (FirebaseAuth.class) {
            if (anonymousUid == null) {
                SecureRandom random = new SecureRandom();
                StringBuilder uid = new StringBuilder();
                for (int i = 0; i < 28; i++) uid.append(UID_DIGITS.charAt(random.nextInt(UID_DIGITS.length())));
                anonymousUid = uid.toString();
            }
        }
        return signedIn(new FirebaseUser(anonymousUid, null, null));
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(() -> user);
    }
}
