/*
 * Shows one image loaded by URL on a full screen, with a back button that closes the screen.
 */
package com.ralrefen.android.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrefen.android.R;
import com.bumptech.glide.Glide;

public class AppImgViewActivity extends AppCompatActivity implements View.OnClickListener {

    ImageButton btn_back_img_view;
    ImageView vw_img;
    String img_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_img_view);
        btn_back_img_view = findViewById(R.id.btn_back_img_view);
        btn_back_img_view.setOnClickListener(this);
        vw_img = findViewById(R.id.vw_img);
        // The URL comes from the intent extra "img_url_vw" and is passed to Glide unchecked.
        img_url = getIntent().getStringExtra("img_url_vw");
        Glide
                .with(this)
                .load(img_url)
                .into(vw_img);
    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener, so finish is the only action.
        switch (view.getId()) {
            case R.id.btn_back_img_view:
                finish();

                break;
        }
    }
}
