/*
 * Finishes registering an account that arrives here with a Facebook id, a Google id or neither, by
 * collecting a name, gender and birth date and sending them to the server. Tapping sign-up
 * validates the form and checks location permission. It then gets a position, either from the last
 * known fix or from one fresh update. Each branch that gets a position, or learns during the fresh
 * update that none is available, ends in setSignUpFb when fb_id is set and in setSignUpGoogle
 * otherwise. Those methods read lat, lng, country and the form values from shared fields and post
 * an encoded request. On status 1 they store the returned profile in UtilSh and app-wide settings
 * in GlobalAppFunc before opening AppRefActivity.
 */
package com.ralrefen.android.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FinalLgActivity extends AppCompatActivity implements  View.OnClickListener {
    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult only continues when it
     * sees this same value.
     */
    private static final int LOCATION_REQ_CODE = 890;
    RadioGroup selectGender;
    ProgressDialog pd;
    /**
     * The checked state of these two buttons is what onClick reads for the gender. The card click
     * listeners set one and clear the other on every tap.
     */
    RadioButton genderFemale, genderMale;
    Button signUp;
    /**
     * Country code from the geocoder, or the device locale's country when location is unavailable.
     * It is null when geocoding fails or finds no address.
     */
    String country;
    EditText userName;
    TextView tv_male, tv_female;
    CardView select_gender_male, select_gender_female;
    LinearLayout signup_form;
    /**
     * Created in onCreate and fetched again in requestNewLocationData. The location callback uses
     * it to stop updates.
     */
    FusedLocationProviderClient mFusedLocationClient;
    String dateOfBirth;
    TextView dob;
    /**
     * Starts as the intent's name or a generated guest name. onClick overwrites it with the text
     * field's content when sign-up is tapped.
     */
    String name;
    String image_url = "";
    /**
     * An empty string means no Facebook id was supplied. Every location branch tests it to choose
     * the Facebook request over the other one.
     */
    String fb_id = "";
    /**
     * When this stays empty, setSignUpGoogle calls ApploginUser instead of ApploginUserGoogle and
     * records login_method as phone.
     */
    String google_id = "";
    String gmail_id = "";
    String fbmail_id = "";
    /**
     * Set in onClick: "0" for male and "1" for female. It is sent as sex and stored as gender.
     */
    String genderStr;
    /**
     * Read from UtilSh under device_id, empty if nothing was stored, and sent as device_uuid.
     */
    String device_id;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Today's date, refreshed on each tap of the date field and used as the picker's initial
     * selection.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Receives the single update asked for in requestNewLocationData, or a notice that no location
     * is available. In both cases it carries the flow on to a sign-up request.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the newest location in the result is used, since a single update was requested.
            Location mLastLocation = locationResult.getLastLocation();
            country = getCountryFromLocation(FinalLgActivity.this, mLastLocation);
            lat = String.valueOf(mLastLocation.getLatitude());
            lng = String.valueOf(mLastLocation.getLongitude());
            // The sign-up call follows whichever id the launching intent supplied, and fb_id is
            // checked first. With neither id (phone sign-up) setSignUpGoogle sends userInfoPut.
            if (!fb_id.equals(""))
                setSignUpFb();
            else
                setSignUpGoogle();

        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
            // When no location is available, updates are stopped and sign-up goes ahead without
            // coordinates. The country comes from the device locale (for example US for an en_US
            // locale), and lat and lng are empty strings.
            if(!locationAvailability.isLocationAvailable()) {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                country = getResources().getConfiguration().locale.getCountry();
                lat = "";
                lng = "";
                if (!fb_id.equals(""))
                    setSignUpFb();
                else
                    setSignUpGoogle();
            }
        }
    };

    /**
     * Latitude and longitude as decimal strings, so 12.5 becomes "12.5". They are empty when
     * location was unavailable and null until a location step has run.
     */
    String lat;
    String lng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_lg);
        // Shared progress dialog. getLastLocation shows it; it is dismissed when the flow stops at
        // a settings dialog or when a sign-up response or network failure arrives.
        pd = new ProgressDialog(this);
        pd.setMessage("Wait ..");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        device_id = UtilSh.getString("device_id", "");
        signup_form = findViewById(R.id.signup_form);
        userName = findViewById(R.id.username);
        dob = findViewById(R.id.select_dob);
        signUp = findViewById(R.id.signup_btn);
        selectGender = findViewById(R.id.gender_select);
        genderMale = findViewById(R.id.gender_male);
        genderFemale = findViewById(R.id.gender_female);
        // Male is the default. Its radio button is checked and its card is highlighted with the
        // same colours the male card's listener applies.
        genderMale.setChecked(true);
        genderFemale.setChecked(false);
        tv_male = findViewById(R.id.tv_male);
        tv_female = findViewById(R.id.tv_female);
        select_gender_male = findViewById(R.id.select_gender_male);
        select_gender_female = findViewById(R.id.select_gender_female);
        select_gender_male.setCardBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        select_gender_female.setCardBackgroundColor(null);
        tv_male.setTextColor(Color.WHITE);
        tv_female.setTextColor(Color.GRAY);
        // The cards are the visible gender toggle. Each one highlights itself, greys the other and
        // checks its own radio button while unchecking the other.
        select_gender_male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select_gender_male.setCardBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                tv_male.setTextColor(Color.WHITE);
                select_gender_female.setCardBackgroundColor(null);
                tv_female.setTextColor(Color.GRAY);
                genderMale.setChecked(true);
                genderFemale.setChecked(false);


            }
        });

        select_gender_female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A female selection uses its own highlight colour rather than the male card's
                // colour.
                select_gender_female.setCardBackgroundColor(getResources().getColor(R.color.colorGirlSel));
                tv_female.setTextColor(Color.WHITE);
                select_gender_male.setCardBackgroundColor(null);
                tv_male.setTextColor(Color.GRAY);
                genderMale.setChecked(false);
                genderFemale.setChecked(true);

            }
        });

        signUp.setOnClickListener(this);
        // Opens a date picker seeded with today and limited to birth dates that make the user
        // between 18 and 70 years old.
        dob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Get Current Date
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);


                DatePickerDialog datePickerDialog = new DatePickerDialog(FinalLgActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                // Day and month are padded to two digits. monthOfYear is
                                // zero-based, so January arrives as 0 and is written 01, and day 5
                                // becomes 05, giving text that starts 01/05/ and ends with the
                                // year.
                                String day = String.valueOf(dayOfMonth);
                                day = dayOfMonth < 10 ? "0" + day : day;

                                String month = String.valueOf(monthOfYear + 1);
                                month = (monthOfYear + 1) < 10 ? "0" + month : month;

                                dob.setText(month + "/" + day + "/" + year);


                            }
                        }, mYear, mMonth, mDay);


                final Calendar minimum = Calendar.getInstance();
                final Calendar maximum = Calendar.getInstance();

                // The latest selectable birth date is today minus 18 years, so the user is at least
                // 18. Adding 0 months leaves the date unchanged.
                maximum.add(Calendar.YEAR, -18);
                maximum.add(Calendar.MONTH, 0);

                // The earliest selectable birth date is today minus 70 years plus one day.
                minimum.add(Calendar.YEAR, -70);
                minimum.add(Calendar.MONTH, 0);
                minimum.add(Calendar.DAY_OF_MONTH, 1);

                // Both bounds are turned into epoch milliseconds because DatePicker's setMinDate
                // and setMaxDate take millisecond values.
                long min = minimum.getTime().getTime();
                long max = maximum.getTime().getTime();

                datePickerDialog.getDatePicker().setMaxDate(max);
                datePickerDialog.getDatePicker().setMinDate(min);


                datePickerDialog.show();
                // Button colours are set after show() because the dialog's buttons are only
                // created when it is shown.
                datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.btn_col));
                datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.btn_col));

            }
        });
        Intent intent = getIntent();
        // A non-blank name extra is kept as it is; otherwise a guest name is generated.
        // nextInt(999999) yields 0 to 999998, so a draw of 4821 gives Guest4821.
        if(!intent.getStringExtra("name").trim().equals(""))
            name = intent.getStringExtra("name");
        else {
        Random rnd = new Random();
        name = "Guest" + rnd.nextInt(999999);}

        // Pre-fills the birth date with today minus 20 years, in the same MM/dd/yyyy form the
        // picker writes. This lies inside the picker's 18 to 70 range, so the form is valid
        // without opening the picker.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -20);
        Date currentDate = cal.getTime();
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        dob.setText(dateFormat.format(currentDate));

        // Only one provider is read, and fb_id wins if both extras are present. Each branch shows
        // the name in the text field and logs a Firebase sign-up event keyed by that provider's
        // id. With neither extra the text field is left unset and onClick sends whatever the user
        // types there.
        if (intent.hasExtra("fb_id")) {
            userName.setText(name);
            image_url = intent.getStringExtra("image_url");
            fb_id = intent.getStringExtra("fb_id");
            fbmail_id = intent.getStringExtra("email");
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, fb_id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
        } else if (intent.hasExtra("google_id")) {
            userName.setText(name);
            gmail_id = intent.getStringExtra("gmail_id");
            image_url = intent.getStringExtra("image_url");
            google_id = intent.getStringExtra("google_id");
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, google_id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

        }

        // The location client is created here but only used after the sign-up button is tapped.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any non-empty result, granted or denied, goes on to getLastLocation. That method checks
        // permission again and shows the settings dialog when permission is still missing.
        if (requestCode == LOCATION_REQ_CODE && grantResults.length > 0)
            getLastLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void checkLocationPermission() {
        // Both permissions are requested only when neither is held. Holding either one is enough
        // to go straight to getLastLocation.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            Toast.makeText(this, "10", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQ_CODE);


        } else {

            getLastLocation();
        }
    }

    /**
     * Returns true when either the GPS or the network provider is switched on, so a device with
     * only network location still counts as enabled.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Looks up at most one address for the point and returns its country code. The same value is
     * written to the country field after that field is reset to null. A geocoder exception or an
     * empty result therefore leaves both null, and the exception is only printed.
     */
    private String getCountryFromLocation(Context context, Location location){
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        country = null;
        try{
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if(addresses != null && addresses.size() > 0){
                country = addresses.get(0).getCountryCode();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return country;
    }

    /**
     * Shows progress, then tries the cached fix first. If location services are off or both
     * permissions are missing, it ends at a dialog that opens the system location settings.
     * Nothing in this class resumes the flow after the user returns, so sign-up has to be tapped
     * again.
     */
    @SuppressLint("MissingPermission")
    private void getLastLocation() {
        //progress show
        pd.show();
        if (isLocationEnabled()) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Progress is dismissed here because the flow stops at this dialog.
                pd.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(FinalLgActivity.this);
                builder.setTitle("Location Services Not Active");
                builder.setMessage("Please enable Location Services and GPS");
                // Set up the buttons

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Show location settings when the user acknowledges the alert dialog
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });

                final AlertDialog alert = builder.create();

                // Only touches outside the dialog are blocked. The back key can still close it,
                // since setCancelable is left at its default.
                alert.setCanceledOnTouchOutside(false);

                alert.show();
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.btn_col));
                return;


            } else {
                mFusedLocationClient.getLastLocation().addOnCompleteListener(
                        new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(@NonNull Task<Location> task) {
                                // A null last-known location happens when the provider has no
                                // cached fix, and a failed task is treated the same. In that case
                                // a fresh single update is requested instead of giving up.
                                Location location = task.isSuccessful() ? task.getResult() : null;
                                if (location == null) {
                                    requestNewLocationData();

                                } else {
                                    // With a cached fix, the country is geocoded and the
                                    // coordinates are stored. The provider-specific request is
                                    // then sent at once, with no fresh update requested.
                                    country = getCountryFromLocation(FinalLgActivity.this, location);
                                    lat = String.valueOf(location.getLatitude());
                                    lng = String.valueOf(location.getLongitude());
                                    if (!fb_id.equals(""))
                                        setSignUpFb();
                                    else
                                        setSignUpGoogle();

                                }
                            }
                        }
                );
            }
        } else {
            pd.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(FinalLgActivity.this);
            builder.setTitle("Location Services Not Active");
            builder.setMessage("Please enable Location Services and GPS");
            // Set up the buttons

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Show location settings when the user acknowledges the alert dialog
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });

            final AlertDialog alert = builder.create();

            alert.setCanceledOnTouchOutside(false);

            alert.show();
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.btn_col));
        }
    }


    @SuppressLint("MissingPermission")
    private void requestNewLocationData() {

        // Asks for exactly one high-accuracy update with no interval delay. The result, or a
        // notice that none is available, arrives in mLocationCallback.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(0);
        mLocationRequest.setFastestInterval(0);
        mLocationRequest.setNumUpdates(1);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // The permission check here guards requestLocationUpdates. It shows the same settings
        // dialog as getLastLocation and returns early.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            pd.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(FinalLgActivity.this);
            builder.setTitle("Location Services Not Active");
            builder.setMessage("Please enable Location Services and GPS");
            // Set up the buttons

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Show location settings when the user acknowledges the alert dialog
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });

            final AlertDialog alert = builder.create();

            alert.setCanceledOnTouchOutside(false);

            alert.show();
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.btn_col));
            return;
        }
        // Looper.myLooper() is the main looper here because this method is reached from a task
        // completion listener on the main thread, so the callback can touch views and dialogs.
        mFusedLocationClient.requestLocationUpdates(
                mLocationRequest, mLocationCallback,
                Looper.myLooper()
        );

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.signup_btn) {
            // The form is read at tap time, so any edits made after onCreate filled in its
            // defaults are what get sent.
            name = userName.getText().toString();
            int selectedId = selectGender.getCheckedRadioButtonId();
            // The gender code is "0" unless the female radio button is checked, in which case it
            // is "1". Tapping the female card therefore sends "1".
            genderStr = "0";
            if (selectedId == R.id.gender_female)
                genderStr = "1";
            dateOfBirth = dob.getText().toString();
            // Names made only of whitespace are rejected. The date check compares the exact text
            // of the field.
            if (name.trim().equals("")) {
                Toast.makeText(FinalLgActivity.this, "Enter Name", Toast.LENGTH_SHORT).show();
            } else if (dateOfBirth.equals("")) {
                Toast.makeText(FinalLgActivity.this, "Enter DOB", Toast.LENGTH_SHORT).show();
            } else
                {



                    // The request itself is sent later, from whichever location branch finishes.
                    checkLocationPermission();


                }
        }
    }



    /**
     * Builds the Google (with no Google id, the phone) sign-up request field by field through
     * AppReqEncrypt and sends the result of GetData. lat, lng and country may be empty or null
     * depending on how the location step ended.
     */
    private void setSignUpGoogle() {
        // AddToList is called statically, so every field for this request is added before GetData
        // is read. The phone value comes from the intPh extra and is sent only in this request,
        // not in the Facebook one.
        AppRetInt apiService =
                AppRetClnt.getClient().create(AppRetInt.class);

        AppReqEncrypt.AddToList("name", name);
        AppReqEncrypt.AddToList("google_id", google_id);
        AppReqEncrypt.AddToList("mail_id", gmail_id);
        AppReqEncrypt.AddToList("device_uuid", device_id);
        AppReqEncrypt.AddToList("sex", genderStr);
        AppReqEncrypt.AddToList("dob", dateOfBirth);
        AppReqEncrypt.AddToList("lat", lat);
        AppReqEncrypt.AddToList("long", lng);
        AppReqEncrypt.AddToList("country", country);
        AppReqEncrypt.AddToList("profile_image", image_url);
        AppReqEncrypt.AddToList("ref_id", UtilSh.getString("ref_usr",""));
        AppReqEncrypt.AddToList("cur_usr_v", UtilSh.getString("use_ver_name",""));
        AppReqEncrypt.AddToList("phone", getIntent().getStringExtra("intPh"));

        // An empty google_id selects ApploginUser and any other value selects ApploginUserGoogle.
        // Both calls take the same encoded payload.
        Call<ResponseBody> call = google_id.equals("") ? apiService.ApploginUser(AppReqEncrypt.GetData()) : apiService.ApploginUserGoogle(AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NotNull Call<ResponseBody> call, @NotNull Response<ResponseBody> response) {
                // Only successful HTTP responses are parsed. Any other code goes to
                // retrofitErrorHandel together with the status code.
                if(response.isSuccessful()) {
                    try {
                        String jsonDa = response.body().string();
                        // The body is passed through GlobalAppFunc.decryptReply before it is parsed
                        // as JSON.
                        JSONObject jsonobj = new JSONObject(GlobalAppFunc.decryptReply(jsonDa));
                        // Status 1 is the success case. Any other status shows the server's
                        // message, or a default text when the reply has no message.
                        int status = jsonobj.getInt("status");

                        if (status == 1) {
                            int coins = jsonobj.getInt("coins");

                            String userInfoPutGoogle = jsonobj.getString("token");

                            // The token is stored through setValTok under a provider-specific key:
                            // userInfoPutGoogle here and userInfoPutFb in the Facebook request.
                            GlobalAppFunc.setValTok("userInfoPutGoogle", userInfoPutGoogle);

                            // Each getInt, getString or getJSONArray below throws when its key is
                            // missing, which jumps to the catch. Puts made before the missing key
                            // have already run, but the later save and the navigation do not
                            // happen.
                            UtilSh.putValue("coins", coins);
                            UtilSh.putValue("login_method", google_id.equals("") ? "phone" : "google");
                            UtilSh.putValue("username", jsonobj.getString("user_id"));
                            UtilSh.putValue("gender", genderStr);
                            UtilSh.putValue("location", country);
                            UtilSh.putValue("name", name);
                            UtilSh.putValue("email", gmail_id);
                            UtilSh.putValue("birthday", dateOfBirth);
                            UtilSh.putValue("age", jsonobj.getInt("age"));
                            UtilSh.putValue("first_in", 1);
                            UtilSh.putValue("is_verified", jsonobj.getInt("is_verified"));
                            UtilSh.putValue("gender_fully_verified", jsonobj.getInt("gender_fully_verified"));
                            UtilSh.putValue("image_urls", jsonobj.getJSONArray("images").toString());
                            UtilSh.putValue("reward_values", jsonobj.getJSONArray("reward_values").toString());

                            GlobalAppFunc.prevUsrCheck(jsonobj.getString("user_id"), FinalLgActivity.this);

                            // UtilSh.save runs only after every put above and prevUsrCheck have
                            // completed without throwing.
                            UtilSh.save();

                            // App-wide settings are copied into static GlobalAppFunc fields. They
                            // are not passed to UtilSh here, so they are only held in memory.
                            GlobalAppFunc.support_link = jsonobj.getString("support");
                            GlobalAppFunc.mtch_cl_open = jsonobj.getInt("mtch_cl_open");
                            GlobalAppFunc.valid_call_time = jsonobj.getLong("free_valid");
                            GlobalAppFunc.mqOn = jsonobj.getInt("mq_on");
                            GlobalAppFunc.mqPass = jsonobj.getString("mq_ps");
                            GlobalAppFunc.IsVeri = jsonobj.getInt("is_verified");
                            GlobalAppFunc.GenVeri = jsonobj.getInt("gender_fully_verified");

                            GlobalAppFunc.G_PUR_LIST = jsonobj.getJSONArray("coin_list");
                            GlobalAppFunc.MEM_PLAN_LIST = jsonobj.getJSONArray("mem_plans");
                            GlobalAppFunc.SUB_STATE = jsonobj.getJSONObject("sub_status");
                            GlobalAppFunc.GIFT_LIST = jsonobj.getJSONArray("gifts");
                            GlobalAppFunc.M_CHARGE = jsonobj.getJSONObject("chrg").getInt("m");
                            GlobalAppFunc.F_CHARGE = jsonobj.getJSONObject("chrg").getInt("f");
                            GlobalAppFunc.veri_url = jsonobj.getString("help_centr");
                            GlobalAppFunc.LangTransDayLimit = jsonobj.getInt("trans_limit");
                            GlobalAppFunc.IsPremium = jsonobj.getInt("is_premium");
                            GlobalAppFunc.IsSplUsr = jsonobj.getInt("is_spcl");
                            GlobalAppFunc.IsFrCl = jsonobj.getInt("fr_cl_on");
                            GlobalAppFunc.IsFrClLmt = jsonobj.getInt("fr_cl");
                            GlobalAppFunc.VdEn = jsonobj.getInt("agr_cl_open");
                            GlobalAppFunc.VdApId = jsonobj.getString("agr_id");
                            GlobalAppFunc.xmOn = jsonobj.getInt("xm_on");
                            GlobalAppFunc.cus_rtm_host = jsonobj.getString("xm_host");
                            GlobalAppFunc.cus_rtm_port = jsonobj.getString("xm_port");
                            GlobalAppFunc.cus_rtm_usr_pass = jsonobj.getString("xm_pass");
                            GlobalAppFunc.str_stat = jsonobj.getJSONObject("ext_prch_det").getInt("ext_prch");
                            // discount and url are read only when ext_prch is 1. Otherwise str_off
                            // and str_url keep whatever values they held before.
                            if (GlobalAppFunc.str_stat == 1) {
                                GlobalAppFunc.str_off = jsonobj.getJSONObject("ext_prch_det").getString("discount");
                                GlobalAppFunc.str_url = jsonobj.getJSONObject("ext_prch_det").getString("url");
                            }
                            // When the server flags an update, a dialog that cannot be cancelled
                            // shows its notice, and Ok opens the given link. This activity is not
                            // finished on that path, so AppRefActivity is not opened.
                            if(jsonobj.getJSONObject("app_update").getInt("update")==1){

                                String notice= jsonobj.getJSONObject("app_update").getString("notice");
                                String notice_update_link= jsonobj.getJSONObject("app_update").getString("link");

                                AlertDialog.Builder builder = new AlertDialog.Builder(FinalLgActivity.this);
                                builder.setTitle("Notice");
                                builder.setMessage(notice);
                                builder.setCancelable(false);
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        final Intent rIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notice_update_link));
                                        startActivity(rIntent);
                                    }
                                });
                                builder.show();


                            }else{


                                // This is the normal success path. The new account is offered the
                                // referral code screen and this screen is removed from the back stack.
                                startActivity(new Intent(FinalLgActivity.this, AppRefActivity.class));
                                finish();
                            }





                        }
                        else {
                            String message = "Something went wrong , Please contact our support team";
                            if(jsonobj.has("message")){
                                message = jsonobj.getString("message");
                            }
                            Toast.makeText(FinalLgActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        // Any exception from reading, decrypting or parsing the body ends here as
                        // a toast showing the exception text.
                        Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    // Placed after the try so the progress dialog closes whether or not parsing
                    // succeeded.
                    pd.dismiss();
                }else{
                    pd.dismiss();
                    GlobalAppFunc.retrofitErrorHandel(FinalLgActivity.this,response.code());
                }
            }

            @Override
            public void onFailure(@NotNull Call<ResponseBody> call, @NotNull Throwable t) {

                // This callback covers transport failures such as no connection, not HTTP error
                // codes.
                pd.dismiss();
                Toast.makeText(getApplicationContext(), "Network Failure", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Sends the Facebook variant of the sign-up request. It carries fb_id and the Facebook email,
     * has no phone field and always uses ApploginUserFb. The response handling follows
     * setSignUpGoogle, except that login_method is fixed to fb and the token is stored under
     * userInfoPutFb.
     */
    private void setSignUpFb() {
        AppRetInt apiService =
                AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("name", name);
        AppReqEncrypt.AddToList("fb_id", fb_id);
        AppReqEncrypt.AddToList("device_uuid", device_id);
        AppReqEncrypt.AddToList("sex", genderStr);
        AppReqEncrypt.AddToList("dob", dateOfBirth);
        AppReqEncrypt.AddToList("lat", lat);
        AppReqEncrypt.AddToList("long", lng);
        AppReqEncrypt.AddToList("country", country);
        AppReqEncrypt.AddToList("mail_id", fbmail_id);
        AppReqEncrypt.AddToList("profile_image", image_url);
        AppReqEncrypt.AddToList("ref_id", UtilSh.getString("ref_usr",""));
        AppReqEncrypt.AddToList("cur_usr_v", UtilSh.getString("use_ver_name",""));
        Call<ResponseBody> call = apiService.ApploginUserFb(AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NotNull Call<ResponseBody> call, @NotNull Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    try {
                        String jsonDa = response.body().string();
                        JSONObject jsonobj = new JSONObject(GlobalAppFunc.decryptReply(jsonDa));
                        int status = jsonobj.getInt("status");

                        // The same keys as in the Google request are read here, so a reply that
                        // lacks any of them aborts before UtilSh.save, just as it does there.
                        if (status == 1) {
                            int coins = jsonobj.getInt("coins");

                            String userInfoPutFb = jsonobj.getString("token");
                            GlobalAppFunc.setValTok("userInfoPutFb", userInfoPutFb);
                            UtilSh.putValue("coins", coins);
                            // login_method is always fb here, unlike the Google request, which
                            // picks google or phone from google_id.
                            UtilSh.putValue("login_method", "fb");
                            UtilSh.putValue("username", jsonobj.getString("user_id"));
                            UtilSh.putValue("gender", genderStr);
                            UtilSh.putValue("location", country);
                            UtilSh.putValue("name", name);
                            UtilSh.putValue("email", fbmail_id);
                            UtilSh.putValue("birthday", dateOfBirth);
                            UtilSh.putValue("age", jsonobj.getInt("age"));
                            UtilSh.putValue("is_verified", jsonobj.getInt("is_verified"));
                            UtilSh.putValue("first_in", 1);
                            UtilSh.putValue("gender_fully_verified", jsonobj.getInt("gender_fully_verified"));
                            UtilSh.putValue("image_urls", jsonobj.getJSONArray("images").toString());
                            UtilSh.putValue("reward_values", jsonobj.getJSONArray("reward_values").toString());

                            GlobalAppFunc.prevUsrCheck(jsonobj.getString("user_id"), FinalLgActivity.this);

                            UtilSh.save();
                            GlobalAppFunc.support_link = jsonobj.getString("support");
                            GlobalAppFunc.mtch_cl_open = jsonobj.getInt("mtch_cl_open");
                            GlobalAppFunc.valid_call_time = jsonobj.getLong("free_valid");
                            GlobalAppFunc.mqOn = jsonobj.getInt("mq_on");
                            GlobalAppFunc.mqPass = jsonobj.getString("mq_ps");
                            GlobalAppFunc.G_PUR_LIST = jsonobj.getJSONArray("coin_list");
                            GlobalAppFunc.MEM_PLAN_LIST = jsonobj.getJSONArray("mem_plans");
                            GlobalAppFunc.SUB_STATE = jsonobj.getJSONObject("sub_status");
                            GlobalAppFunc.IsVeri = jsonobj.getInt("is_verified");
                            GlobalAppFunc.GenVeri = jsonobj.getInt("gender_fully_verified");
                            GlobalAppFunc.GIFT_LIST = jsonobj.getJSONArray("gifts");
                            GlobalAppFunc.M_CHARGE = jsonobj.getJSONObject("chrg").getInt("m");
                            GlobalAppFunc.F_CHARGE = jsonobj.getJSONObject("chrg").getInt("f");
                            GlobalAppFunc.veri_url = jsonobj.getString("help_centr");
                            GlobalAppFunc.LangTransDayLimit = jsonobj.getInt("trans_limit");
                            GlobalAppFunc.IsPremium = jsonobj.getInt("is_premium");
                            GlobalAppFunc.IsSplUsr = jsonobj.getInt("is_spcl");
                            GlobalAppFunc.IsFrCl = jsonobj.getInt("fr_cl_on");
                            GlobalAppFunc.IsFrClLmt = jsonobj.getInt("fr_cl");
                            GlobalAppFunc.VdEn = jsonobj.getInt("agr_cl_open");
                            GlobalAppFunc.VdApId = jsonobj.getString("agr_id");
                            GlobalAppFunc.xmOn = jsonobj.getInt("xm_on");
                            GlobalAppFunc.cus_rtm_host = jsonobj.getString("xm_host");
                            GlobalAppFunc.cus_rtm_port = jsonobj.getString("xm_port");
                            GlobalAppFunc.cus_rtm_usr_pass = jsonobj.getString("xm_pass");
                            GlobalAppFunc.str_stat = jsonobj.getJSONObject("ext_prch_det").getInt("ext_prch");
                            if (GlobalAppFunc.str_stat == 1) {
                                GlobalAppFunc.str_off = jsonobj.getJSONObject("ext_prch_det").getString("discount");
                                GlobalAppFunc.str_url = jsonobj.getJSONObject("ext_prch_det").getString("url");
                            }


                            // An update flag keeps the user on this screen behind a dialog that
                            // cannot be cancelled, whose Ok button opens the update link.
                            if(jsonobj.getJSONObject("app_update").getInt("update")==1){

                                String notice= jsonobj.getJSONObject("app_update").getString("notice");
                                String notice_update_link= jsonobj.getJSONObject("app_update").getString("link");

                                AlertDialog.Builder builder = new AlertDialog.Builder(FinalLgActivity.this);
                                builder.setTitle("Notice");
                                builder.setMessage(notice);
                                builder.setCancelable(false);
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        final Intent rIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notice_update_link));
                                        startActivity(rIntent);
                                    }
                                });
                                builder.show();


                            }else{
                                // AppRefActivity replaces this screen only when no update is
                                // flagged.
                                Intent intent = new Intent(FinalLgActivity.this, AppRefActivity.class);
                                startActivity(intent);
                                finish();
                            }

                        }
                        else {
                            String message = "Something went wrong, Please contact our support team";
                            if(jsonobj.has("message")){
                                message = jsonobj.getString("message");
                            }
                            Toast.makeText(FinalLgActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    // Placed after the try so the progress dialog closes whether or not parsing
                    // succeeded.
                    pd.dismiss();
                }else{
                    pd.dismiss();
                    // Non-success HTTP codes are passed on to the shared handler together with the
                    // status code.
                    GlobalAppFunc.retrofitErrorHandel(FinalLgActivity.this,response.code());
                }
            }

            @Override
            public void onFailure(@NotNull Call<ResponseBody> call, @NotNull Throwable t) {
                // Transport failures close progress and show a fixed network message. The user can
                // tap sign-up again to retry the whole flow.
                pd.dismiss();
                Toast.makeText(getApplicationContext(), "Network Failure", Toast.LENGTH_LONG).show();
            }
        });

    }


}
