/*
 * Settings screen whose five views all route their clicks through one switch on the view id. Back
 * closes the screen. The other items open the blocked-user list, the privacy and terms web pages
 * with their titles, and AppOtherStrActivity.
 */
package com.ralrefen.android.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.R;

/**
 * The activity itself is the click listener, so every view registered in onCreate lands in the
 * single onClick below.
 */
public class AppSettingsActivity extends AppCompatActivity implements
        View.OnClickListener{


    ImageButton btn_back_set ;

    TextView blacklist , privacy_app , terms_app , pur_his;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);

        btn_back_set = findViewById(R.id.btn_back_set);
        btn_back_set.setOnClickListener(this);

         blacklist = findViewById(R.id.blacklist);
        blacklist.setOnClickListener(this);

        privacy_app = findViewById(R.id.privacy_app);
        privacy_app.setOnClickListener(this);

         terms_app = findViewById(R.id.terms_app);
        terms_app.setOnClickListener(this);

         pur_his = findViewById(R.id.pur_his);
        pur_his.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // An id with no matching case falls through the switch and nothing happens.
        switch (v.getId()){

            case R.id.btn_back_set :
                finish();
                break;

            case R.id.blacklist :
                startActivity(new Intent(AppSettingsActivity.this,AppBlockUsrListActivity.class));
                break;
            case R.id.privacy_app :
                // AppWebActivity.start builds the Intent from the URL held in GlobalAppFunc and
                // the title shown for that page.
                startActivity(AppWebActivity.start(AppSettingsActivity.this, GlobalAppFunc.privacy_url, "Privacy Policy"));
                break;
            case R.id.terms_app :
                startActivity(AppWebActivity.start(AppSettingsActivity.this, GlobalAppFunc.terms_url, "Terms and Conditions"));
                break;
            case R.id.pur_his :
                startActivity(new Intent(AppSettingsActivity.this,AppOtherStrActivity.class));
                break;


        }

    }
}
