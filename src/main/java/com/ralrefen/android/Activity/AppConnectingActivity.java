package com.ralrefen.android.Activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrefen.android.R;

/**
 * Only shows the connecting layout; it has no logic of its own.
 */
public class AppConnectingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_connecting);
    }
}
