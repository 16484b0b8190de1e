/*
 * Signs a user in through Facebook, Google or an anonymous Firebase account, then asks the app's
 * server whether that identity already has an account. Each provider flow ends in checkGoogle or
 * checkFb. These send the provider id with the stored device id and app version, decrypt the reply
 * with GlobalAppFunc.decryptReply and branch on its status. A known account has its profile saved
 * through UtilSh and its settings copied into static fields of GlobalAppFunc before the user moves
 * to AppUsrActivity or sees an update notice. An unknown account is sent to FinalLgActivity with
 * the provider profile, and one shared progress dialog covers each network wait.
 */
package com.ralrefen.android.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Login screen. Google results come back through onActivityResult under RC_SIGN_IN, and every
 * other result is handed to the Facebook CallbackManager.
 */
public class AppLoginAcivity extends AppCompatActivity {

    /**
     * Facebook permission names; only EMAIL and PROFILE are passed to the login button in
     * onCreate.
     */
    private static final String EMAIL = "email";
    private static final String GENDER = "user_gender";
    private static final String BIRTHDAY = "user_birthday";
    private static final String PROFILE = "public_profile";
    /**
     * Facebook's own login button; it runs the login flow and reports its outcome to
     * callbackManager.
     */
    LoginButton loginButton;
    /**
     * Receives the activity results forwarded from onActivityResult and dispatches them to the
     * callback registered on loginButton.
     */
    CallbackManager callbackManager;
    Button app_signup_btn, app_google_btn, fb_dummy_btn;
    /**
     * Single progress dialog shared by every flow. The user cannot cancel it, so each success,
     * error and failure branch has to dismiss it itself.
     */
    ProgressDialog pd;
    TextView privacy_text;
    /**
     * Marks the Google sign-in result in onActivityResult. It must stay distinct from the request
     * code the Facebook SDK uses, or Facebook results would be parsed as Google ones.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Built at the end of onCreate; the ID token it asks for is what firebaseAuthWithGoogle
     * exchanges for a Firebase credential.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Firebase Auth instance used both for the Google credential sign-in and for the anonymous
     * sign-in.
     */
    private FirebaseAuth mAuth;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Wires up the three login paths and stores the device id and version code that every server
     * check sends.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_login_acivity);

        // Set up before any listener is registered, because checkGoogle, checkFb and
        // signInAnonymously all call show on it.
        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait ..");
        pd.setCancelable(false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // ANDROID_ID is read only when no device id is stored yet, so the first stored value is
        // kept on later launches. It is sent as device_uuid and also prefixes the anonymous login
        // id.
        if (UtilSh.getString("device_id", "").equals("")) {
            UtilSh.putValue("device_id", Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            UtilSh.save();
        }

        // The version code, not the name, is saved as text under use_ver_name (versionCode 12
        // becomes "12") and is sent as cur_usr_v. If the lookup throws, the key keeps its earlier
        // value, or reads back as "" when it was never set.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            int verCd = pInfo.versionCode;
            String verName = pInfo.versionName;
            UtilSh.putValue("use_ver_name", "" + verCd);
            UtilSh.save();
        } catch (PackageManager.NameNotFoundException e) {

        }

        privacy_text = findViewById(R.id.privacy_text);

        // Opens the privacy address held by GlobalAppFunc in whatever app handles ACTION_VIEW for
        // it.
        privacy_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalAppFunc.privacy_url));
                startActivity(browserIntent);
            }
        });

        app_signup_btn = findViewById(R.id.app_signup_btn);
        fb_dummy_btn = findViewById(R.id.fb_dummy_btn);

        // Clicking this plain button triggers the Facebook LoginButton's own click handling, which
        // starts the Facebook login flow.
        fb_dummy_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginButton.performClick();
            }
        });

        // The manager must exist before registerCallback below and before any result reaches
        // onActivityResult.
        callbackManager = CallbackManager.Factory.create();
        loginButton = findViewById(R.id.login_button);
        loginButton.setPermissions(Arrays.asList(EMAIL, PROFILE));
        // "rerequest" makes Facebook ask again for permissions the user declined earlier.
        loginButton.setAuthType("rerequest");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The profile lookup uses the SDK's current access token, which the successful
                // login has just set.
                getUserProfile(AccessToken.getCurrentAccessToken());
            }

            @Override
            public void onCancel() {

                Toast.makeText(AppLoginAcivity.this, "cancel", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException exception) {
                String m = exception.getMessage();
                Toast.makeText(AppLoginAcivity.this, m, Toast.LENGTH_SHORT).show();
            }
        });

        // Phone sign-up path; this screen finishes, so Back does not return to it.
        app_signup_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent k = new Intent(AppLoginAcivity.this, AppPhLgActivity.class);
                startActivity(k);
                finish();

            }
        });


        app_google_btn = findViewById(R.id.app_google_btn);
        // Starts the Google flow; its result comes back through onActivityResult with RC_SIGN_IN.
        app_google_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        // requestIdToken with the web client id is what makes getIdToken return a token later.
        // Without it, firebaseAuthWithGoogle would have nothing to exchange.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
    }

    /**
     * Launches the Google account picker for a result; the chosen account is delivered to
     * onActivityResult.
     */
    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Routes results by request code. RC_SIGN_IN is parsed as a Google sign-in, and anything else
     * goes to the Facebook callback manager, which ignores request codes it does not handle.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when the user cancels or sign-in fails. In that
                // case the message is shown and no server check is made.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account.getIdToken());
            } catch (ApiException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Exchanges the Google ID token for a Firebase credential and signs in to Firebase. On
     * success, the Firebase uid, not the Google account id, is what checkGoogle sends as
     * google_id.
     */
    private void firebaseAuthWithGoogle(String idToken) {
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        // Passing the activity scopes the listener to this activity's lifecycle, so it is removed
        // when the activity stops.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            FirebaseUser user = mAuth.getCurrentUser();
                            // A user with no photo gets an empty string instead of null, so the
                            // later intent extra is always a string.
                            String img_url = user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : "";
                            checkGoogle(user.getUid(), user.getDisplayName(), img_url, user.getEmail());
                        } else {
                            // If sign in fails, display a message to the user.
                            Toast.makeText(AppLoginAcivity.this, "Error", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Asks the Graph API for the logged-in user's fields, builds a display name and picture
     * address from them and passes both to checkFb.
     */
    private void getUserProfile(AccessToken currentAccessToken) {
        GraphRequest request = GraphRequest.newMeRequest(currentAccessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    // first_name, last_name and id are required. If any is absent, getString
                    // throws and the empty catch ends the flow with no message and no server
                    // check.
                    String first_name = object.getString("first_name");
                    String last_name = object.getString("last_name");
                    String fb_id = object.getString("id");

                    String email = "";

                    // Email is optional because the user can refuse that permission; it stays ""
                    // when it is not returned.
                    if (object.has("email"))
                        email = object.getString("email");

                    // The picture address is built from the Facebook id alone. The display name is
                    // the first and last names joined by one space.
                    String url_photo = "https://graph.facebook.com/" + fb_id + "/picture?type=large";
                    String name = first_name + " " + last_name;
                    checkFb(fb_id, name, url_photo, email);
                } catch (JSONException e) {

                }
            }
        });
        Bundle parameters = new Bundle();
        // Only the fields listed here come back from the /me request. birthday and gender are
        // requested but not read in the callback.
        parameters.putString("fields", "first_name,last_name,email,id,birthday,gender");
        request.setParameters(parameters);
        // Runs in the background and delivers onCompleted later, so nothing after this line
        // depends on the profile.
        request.executeAsync();
    }

    /**
     * Asks the server whether the given Google id, or the anonymous id built in signInAnonymously,
     * belongs to an existing account. displayName, photo and gEmail prefill FinalLgActivity when
     * it does not, and displayName is also logged as the analytics item name.
     */
    private void checkGoogle(String google_id, String displayName, String photo, String gEmail) {
        pd.show();
        AppRetInt api = AppRetClnt.getClient().create(AppRetInt.class);

        // The three values are handed to AppReqEncrypt before GetData produces the request body
        // that checkGAccount sends.
        AppReqEncrypt.AddToList("google_id", google_id);
        AppReqEncrypt.AddToList("device_uuid", UtilSh.getString("device_id", ""));
        AppReqEncrypt.AddToList("cur_usr_v", UtilSh.getString("use_ver_name", ""));

        api.checkGAccount(AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {

                        // string() reads the whole body once, and the text is decrypted before it
                        // is parsed as JSON.
                        String result = response.body().string();
                        JSONObject obj = new JSONObject(GlobalAppFunc.decryptReply(result));
                        int status = obj.getInt("status");

                        // Status 1 means an existing account. Any other value sends the user to
                        // FinalLgActivity to complete registration.
                        if (status == 1) {

                            // Stores the returned session token under the name of the call that
                            // produced it.
                            GlobalAppFunc.setValTok("checkGAccount", obj.getString("token"));

                            String user_id = obj.getString("user_id");

                            // prevUsrCheck receives the new user id before the stored username is
                            // overwritten below.
                            GlobalAppFunc.prevUsrCheck(user_id, AppLoginAcivity.this);

                            // Every getX call here throws if its key is missing or has the wrong
                            // type. The first such failure skips the rest of this block and lands
                            // in the catch, which shows the exception message.
                            int coins = obj.getInt("coins");
                            int time_spend = obj.getInt("time_spend");

                            int age = obj.getInt("age");
                            int is_verified = obj.getInt("is_verified");
                            int user_verified = obj.getInt("gender_fully_verified");
                            String gender = obj.getString("gender");
                            String country = obj.getString("country");
                            String birthday = obj.getString("birthday");
                            String name = obj.getString("name");
                            JSONArray reward_array = obj.getJSONArray("reward_values");

                            JSONArray img_array = obj.getJSONArray("images");

                            // login_method records which provider was used: "google" here and "fb"
                            // in checkFb. The reward and image arrays are stored as their JSON
                            // text.
                            UtilSh.putValue("coins", coins);
                            UtilSh.putValue("age", age);
                            UtilSh.putValue("is_verified", is_verified);
                            UtilSh.putValue("gender_fully_verified", user_verified);
                            UtilSh.putValue("login_method", "google");
                            UtilSh.putValue("username", user_id);
                            UtilSh.putValue("gender", gender);
                            UtilSh.putValue("location", country);
                            UtilSh.putValue("name",name);
                            UtilSh.putValue("birthday",birthday);
                            UtilSh.putValue("reward_values",reward_array.toString());
                            UtilSh.putValue("image_urls", img_array.toString());
                            UtilSh.save();

                            // The rest of the reply goes into static fields of GlobalAppFunc,
                            // which live in memory and are not part of the UtilSh.save above.
                            GlobalAppFunc.support_link = obj.getString("support");
                            GlobalAppFunc.mtch_cl_open = obj.getInt("mtch_cl_open");

                            GlobalAppFunc.valid_call_time = obj.getLong("free_valid");
                            GlobalAppFunc.mqOn = obj.getInt("mq_on");
                            GlobalAppFunc.mqPass = obj.getString("mq_ps");
                            GlobalAppFunc.IsVeri = obj.getInt("is_verified");
                            GlobalAppFunc.GenVeri = obj.getInt("gender_fully_verified");

                            GlobalAppFunc.G_PUR_LIST = obj.getJSONArray("coin_list");
                            GlobalAppFunc.MEM_PLAN_LIST = obj.getJSONArray("mem_plans");
                            GlobalAppFunc.SUB_STATE = obj.getJSONObject("sub_status");

                            GlobalAppFunc.GIFT_LIST = obj.getJSONArray("gifts");

                            // chrg is an object holding two integers, m and f, copied into
                            // M_CHARGE and F_CHARGE.
                            GlobalAppFunc.M_CHARGE = obj.getJSONObject("chrg").getInt("m");
                            GlobalAppFunc.F_CHARGE = obj.getJSONObject("chrg").getInt("f");

                            GlobalAppFunc.veri_url = obj.getString("help_centr");
                            GlobalAppFunc.LangTransDayLimit = obj.getInt("trans_limit");

                            GlobalAppFunc.IsPremium = obj.getInt("is_premium");
                            GlobalAppFunc.IsSplUsr = obj.getInt("is_spcl");

                            GlobalAppFunc.IsFrCl = obj.getInt("fr_cl_on");
                            GlobalAppFunc.IsFrClLmt = obj.getInt("fr_cl");

                            GlobalAppFunc.VdEn = obj.getInt("agr_cl_open");
                            GlobalAppFunc.VdApId = obj.getString("agr_id");

                            GlobalAppFunc.xmOn = obj.getInt("xm_on");
                            GlobalAppFunc.cus_rtm_host = obj.getString("xm_host");
                            GlobalAppFunc.cus_rtm_port = obj.getString("xm_port");
                            GlobalAppFunc.cus_rtm_usr_pass = obj.getString("xm_pass");

                            // discount and url are read only when ext_prch is 1. Otherwise str_off
                            // and str_url keep whatever they held before.
                            GlobalAppFunc.str_stat = obj.getJSONObject("ext_prch_det").getInt("ext_prch");

                            if (GlobalAppFunc.str_stat == 1) {
                                GlobalAppFunc.str_off = obj.getJSONObject("ext_prch_det").getString("discount");
                                GlobalAppFunc.str_url = obj.getJSONObject("ext_prch_det").getString("url");
                            }

                            // With update set to 1, the user gets a notice that cannot be
                            // dismissed by Back or an outside tap. Its Ok button opens the link
                            // and does not finish this activity. Any other value moves on to
                            // AppUsrActivity and finishes this screen.
                            if (obj.getJSONObject("app_update").getInt("update") == 1) {

                                String notice = obj.getJSONObject("app_update").getString("notice");
                                String notice_update_link = obj.getJSONObject("app_update").getString("link");
                                AlertDialog.Builder builder = new AlertDialog.Builder(AppLoginAcivity.this);
                                builder.setTitle("Notice");
                                builder.setMessage(notice);
                                builder.setCancelable(false);
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notice_update_link));
                                        startActivity(browserIntent);

                                    }
                                });
                                builder.show();

                            } else {
                                Intent k = new Intent(AppLoginAcivity.this, AppUsrActivity.class);
                                startActivity(k);
                                finish();
                            }

                            // The login event is logged in both branches above, after the
                            // navigation or dialog has been started.
                            Bundle bundl = new Bundle();
                            bundl.putString(FirebaseAnalytics.Param.ITEM_ID, google_id);
                            bundl.putString(FirebaseAnalytics.Param.ITEM_NAME, displayName);
                            mFirebaseAnalytics.logEvent("login", bundl);


                        } else {

                            // Unknown account: the provider profile is passed on for registration
                            // under the keys gmail_id and google_id, where checkFb uses email and
                            // fb_id.
                            Intent f_lg = new Intent(AppLoginAcivity.this, FinalLgActivity.class);
                            f_lg.putExtra("name", displayName);
                            f_lg.putExtra("image_url", photo);
                            f_lg.putExtra("gmail_id", gEmail);
                            f_lg.putExtra("google_id", google_id);
                            startActivity(f_lg);
                            finish();

                        }

                    } catch (Exception e) {
                        // JSON, decryption and I/O errors all end here. The user stays on this
                        // screen, and the dialog is dismissed just below.
                        Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    pd.dismiss();
                } else {
                    // Replies outside the 2xx range go to the shared handler with their HTTP
                    // status code.
                    pd.dismiss();
                    GlobalAppFunc.retrofitErrorHandel(AppLoginAcivity.this, response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached when no HTTP reply arrived at all, for example on a connection error.
                pd.dismiss();
                Toast.makeText(getApplicationContext(), "Network Failure", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Same server check as checkGoogle, but for a Facebook id through checkFbAccount. The reply is
     * handled the same way except for the token name, the "fb" login method and the registration
     * extras.
     */
    private void checkFb(String fb_id, String displayName, String photo, String gEmail) {
        pd.show();
        AppRetInt api = AppRetClnt.getClient().create(AppRetInt.class);

        AppReqEncrypt.AddToList("fb_id", fb_id);
        AppReqEncrypt.AddToList("device_uuid", UtilSh.getString("device_id", ""));
        AppReqEncrypt.AddToList("cur_usr_v", UtilSh.getString("use_ver_name", ""));

        api.checkFbAccount(AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {

                        String result = response.body().string();
                        JSONObject obj = new JSONObject(GlobalAppFunc.decryptReply(result));
                        int status = obj.getInt("status");

                        // A status other than 1 is treated as a Facebook identity with no account
                        // yet.
                        if (status == 1) {

                            // The token is stored under checkFbAccount, keeping it apart from the
                            // one saved by checkGoogle.
                            GlobalAppFunc.setValTok("checkFbAccount", obj.getString("token"));

                            String user_id = obj.getString("user_id");

                            GlobalAppFunc.prevUsrCheck(user_id, AppLoginAcivity.this);

                            int coins = obj.getInt("coins");
                            int time_spend = obj.getInt("time_spend");

                            int age = obj.getInt("age");
                            int is_verified = obj.getInt("is_verified");
                            int user_verified = obj.getInt("gender_fully_verified");
                            String gender = obj.getString("gender");
                            String country = obj.getString("country");
                            String birthday = obj.getString("birthday");
                            String name = obj.getString("name");
                            JSONArray reward_array = obj.getJSONArray("reward_values");

                            JSONArray img_array = obj.getJSONArray("images");

                            UtilSh.putValue("coins", coins);
                            UtilSh.putValue("age", age);
                            UtilSh.putValue("is_verified", is_verified);
                            UtilSh.putValue("gender_fully_verified", user_verified);
                            UtilSh.putValue("login_method", "fb");
                            UtilSh.putValue("username", user_id);
                            UtilSh.putValue("gender", gender);
                            UtilSh.putValue("location", country);
                            UtilSh.putValue("name",name);
                            UtilSh.putValue("birthday",birthday);
                            UtilSh.putValue("reward_values",reward_array.toString());
                            UtilSh.putValue("image_urls", img_array.toString());
                            UtilSh.save();

                            GlobalAppFunc.support_link = obj.getString("support");
                            GlobalAppFunc.mtch_cl_open = obj.getInt("mtch_cl_open");

                            GlobalAppFunc.valid_call_time = obj.getLong("free_valid");
                            GlobalAppFunc.mqOn = obj.getInt("mq_on");
                            GlobalAppFunc.mqPass = obj.getString("mq_ps");
                            GlobalAppFunc.IsVeri = obj.getInt("is_verified");
                            GlobalAppFunc.GenVeri = obj.getInt("gender_fully_verified");

                            GlobalAppFunc.G_PUR_LIST = obj.getJSONArray("coin_list");
                            GlobalAppFunc.MEM_PLAN_LIST = obj.getJSONArray("mem_plans");
                            GlobalAppFunc.SUB_STATE = obj.getJSONObject("sub_status");

                            GlobalAppFunc.GIFT_LIST = obj.getJSONArray("gifts");

                            GlobalAppFunc.M_CHARGE = obj.getJSONObject("chrg").getInt("m");
                            GlobalAppFunc.F_CHARGE = obj.getJSONObject("chrg").getInt("f");

                            GlobalAppFunc.veri_url = obj.getString("help_centr");
                            GlobalAppFunc.LangTransDayLimit = obj.getInt("trans_limit");

                            GlobalAppFunc.IsPremium = obj.getInt("is_premium");
                            GlobalAppFunc.IsSplUsr = obj.getInt("is_spcl");

                            GlobalAppFunc.IsFrCl = obj.getInt("fr_cl_on");
                            GlobalAppFunc.IsFrClLmt = obj.getInt("fr_cl");

                            GlobalAppFunc.VdEn = obj.getInt("agr_cl_open");
                            GlobalAppFunc.VdApId = obj.getString("agr_id");

                            GlobalAppFunc.xmOn = obj.getInt("xm_on");
                            GlobalAppFunc.cus_rtm_host = obj.getString("xm_host");
                            GlobalAppFunc.cus_rtm_port = obj.getString("xm_port");
                            GlobalAppFunc.cus_rtm_usr_pass = obj.getString("xm_pass");

                            GlobalAppFunc.str_stat = obj.getJSONObject("ext_prch_det").getInt("ext_prch");

                            if (GlobalAppFunc.str_stat == 1) {
                                GlobalAppFunc.str_off = obj.getJSONObject("ext_prch_det").getString("discount");
                                GlobalAppFunc.str_url = obj.getJSONObject("ext_prch_det").getString("url");
                            }

                            // The update notice leaves this screen open exactly as in checkGoogle;
                            // only the other branch finishes it.
                            if (obj.getJSONObject("app_update").getInt("update") == 1) {

                                String notice = obj.getJSONObject("app_update").getString("notice");
                                String notice_update_link = obj.getJSONObject("app_update").getString("link");
                                AlertDialog.Builder builder = new AlertDialog.Builder(AppLoginAcivity.this);
                                builder.setTitle("Notice");
                                builder.setMessage(notice);
                                builder.setCancelable(false);
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notice_update_link));
                                        startActivity(browserIntent);

                                    }
                                });
                                builder.show();

                            } else {
                                Intent k = new Intent(AppLoginAcivity.this, AppUsrActivity.class);
                                startActivity(k);
                                finish();
                            }

                            Bundle bundl = new Bundle();
                            bundl.putString(FirebaseAnalytics.Param.ITEM_ID, fb_id);
                            bundl.putString(FirebaseAnalytics.Param.ITEM_NAME, displayName);
                            mFirebaseAnalytics.logEvent("login", bundl);


                        } else {

                            // The registration screen gets the Facebook email under "email" and
                            // the id under "fb_id".
                            Intent f_lg = new Intent(AppLoginAcivity.this, FinalLgActivity.class);
                            f_lg.putExtra("name", displayName);
                            f_lg.putExtra("image_url", photo);
                            f_lg.putExtra("email", gEmail);
                            f_lg.putExtra("fb_id", fb_id);
                            startActivity(f_lg);
                            finish();

                        }

                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    // Runs after both the success and the caught-error paths, so the dialog closes
                    // even when parsing failed.
                    pd.dismiss();
                } else {
                    pd.dismiss();
                    GlobalAppFunc.retrofitErrorHandel(AppLoginAcivity.this, response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(getApplicationContext(), "Network Failure", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Public with a single View parameter, the form an android:onClick handler in a layout takes;
     * it starts the anonymous login path.
     */
    public void onQuickLog(View view) {
        signInAnonymously();
    }

    /**
     * Creates an anonymous Firebase user, then reuses checkGoogle with an id built from the stored
     * device id and the Firebase uid.
     */
    private void signInAnonymously() {
        // Shown here so the wait also covers the Firebase call. The failure branch below dismisses
        // it, and on success checkGoogle's branches do.
        pd.show();
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            FirebaseUser user = mAuth.getCurrentUser();

                            String name;

                            // The name is the text before the first @ sign of the email. A null or
                            // blank email gives "", which is the usual case for an anonymous
                            // Firebase user since it has no email.
                            if(user.getEmail() !=null)
                            {
                               if(user.getEmail().trim().equals(""))
                               {
                                   name = "";
                               }
                               else
                               {
                                   name = user.getEmail().split("@")[0];

                               }

                            }
                            else
                            {
                                name = "";
                            }

                            String img_url = "";

                            if(user.getPhotoUrl() !=null)
                            {
                                img_url = user.getPhotoUrl().toString();
                            }
                            // Kept as "" when there is no email, so checkGoogle never receives
                            // null for gEmail.
                            String g_mail = "";

                            if(user.getEmail() != null)
                            {
                                g_mail=user.getEmail();
                            }

                            // The stored device id is prefixed to the uid; device id "abc" and uid
                            // "U1" give "abcU1".
                            String google_id = UtilSh.getString("device_id", "")+user.getUid();

                            // Base64.DEFAULT wraps lines and ends the text with a line break, so
                            // "abcU1" becomes "YWJjVTE=" plus a newline; that string is what
                            // checkGoogle sends as google_id.
                            google_id = Base64.encodeToString(google_id.getBytes(StandardCharsets.UTF_8),Base64.DEFAULT);

                            checkGoogle(google_id, name, img_url, g_mail);

                        } else {
                            // If sign in fails, display a message to the user.
                            pd.dismiss();
                            // getException carries the cause of the failed task; it is logged and
                            // a short toast is shown.
                            Log.e("signInAnfailure", task.getException().getMessage());
                            Toast.makeText(AppLoginAcivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


}
