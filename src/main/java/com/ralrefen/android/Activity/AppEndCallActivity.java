/*
 * Shows the finished call's duration and a Continue button that stays inactive during a short
 * countdown, then opens AppUsrActivity and closes this screen. The button's tag acts as the gate.
 * While autoRunner's Handler loop is counting, the tag stays "0"; when the count ends it becomes
 * "1", and onClick only navigates on "1". onDestroy removes any pending tick so the loop does not
 * touch the view after the activity is gone.
 */
package com.ralrefen.android.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrefen.android.R;

public class AppEndCallActivity extends AppCompatActivity implements View.OnClickListener{

    Button startStopCall;
    /**
     * Countdown start in seconds; autoRunner counts it down to 0.
     */
    int timer=5;
    TextView callDuration;
    /**
     * Shown unchanged when the intent has no call_duration extra.
     */
    String call_duration="00:00";
    Handler handler;
    Runnable runnable;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_end_call);
        startStopCall = findViewById(R.id.continue_btn);
        callDuration = findViewById(R.id.call_duration);

        startStopCall.setOnClickListener(this);
        Intent intent = getIntent();
        if(intent.hasExtra("call_duration")){
            call_duration = intent.getStringExtra("call_duration");
        }
        callDuration.setText(call_duration);
        startStopCall.setTag("0");
        autoRunner();
    }
    private void autoRunner() {
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // Starting from 5, the label shows 5 down to 1 one second apart. After the fifth
                // tick the counter reaches 0 and the next tick activates the button, about 5
                // seconds after start.
                if (timer == 0) {
                    startStopCall.setText("Continue");
                    startStopCall.setTag("1");
                    handler.removeCallbacks(runnable);
                } else {
                    startStopCall.setText("Continue in " + timer + " Secs");
                    timer--;
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.post(runnable);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        // The tag is set in onCreate before any click can happen, so toString never meets a null
        // tag.
        String tag = view.getTag().toString();
        if(id == R.id.continue_btn){
            if(tag.equals("1")){
                Intent intent = new Intent(this, AppUsrActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }


}
