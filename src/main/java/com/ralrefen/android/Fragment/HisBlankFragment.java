/*
 * Shows one history entry: a user's name, age, country, avatar and a formatted time, all parsed
 * from a JSON object passed in through the arguments Bundle. onViewCreated reads the Bundle, fills
 * the views, and registers this fragment as the click listener for the whole view, the detail
 * button and the delete button. A tap on the delete button opens a confirmation dialog. Any other
 * of those taps opens AppUsrProfileActivity, passing the parsed user fields as extras.
 */
package com.ralrefen.android.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ralrefen.android.Activity.AppUsrProfileActivity;
import com.ralrefen.android.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class HisBlankFragment extends Fragment implements View.OnClickListener {

    TextView profile_name, profile_age, profile_location, meet_time;
    String user_id, name, location, image;
    int gender, is_verified, age;
    ImageView user_pic_single;
    ImageButton delete_chat;
    /**
     * Parsed copy of the Bundle's item string; the other user fields are taken from it in
     * onViewCreated.
     */
    JSONObject item;
    Button view_detail;
    int position;
    /**
     * Host context taken in onViewCreated and used to build the delete dialog.
     */
    Context context;
    /**
     * Stored in seconds in the JSON and turned into milliseconds before formatting.
     */
    long created;

    public HisBlankFragment() {
    }

    /**
     * Item and position are kept in the arguments Bundle, so they survive when the system
     * recreates the fragment; the context is taken from the host in onViewCreated.
     */
    public HisBlankFragment(JSONObject item, int position, Context context) {
        Bundle args = new Bundle();
        // Stored as a string because a Bundle cannot hold a JSONObject; onViewCreated parses it
        // back.
        args.putString("item", item.toString());
        args.putInt("position", position);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_his_blank, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        profile_name = view.findViewById(R.id.profile_name);
        profile_age = view.findViewById(R.id.profile_age);
        profile_location = view.findViewById(R.id.profile_location);
        user_pic_single = view.findViewById(R.id.user_pic_single);
        meet_time = view.findViewById(R.id.meet_time);
        view_detail = view.findViewById(R.id.view_detail);
        delete_chat = view.findViewById(R.id.delete_chat);

        // requireContext and requireArguments throw if the fragment is not attached or has no
        // arguments.
        context = requireContext();
        position = requireArguments().getInt("position");
        // Fields are read in order inside one try block: a missing or mistyped key stops the
        // remaining views from being filled, but the click listeners below are still set.
        try {
            item = new JSONObject(requireArguments().getString("item"));
            user_id = item.getString("user_id");
            name = item.getString("name");
            gender = item.getInt("gender");
            age = item.getInt("age");
            is_verified = item.getInt("is_verified");
            location = item.getString("location");
            // location is treated as a country code, and getDisplayCountry gives that country's
            // name in the device's default locale.
            Locale obj = new Locale("", location);
            String countryCode = obj.getDisplayCountry();

            image = item.getString("image");
            created = item.getLong("created");
            // Converts seconds to milliseconds, e.g. 60 becomes 60000.
            created *= 1000L;

            // Month-day followed by a 12-hour hour and minutes, formatted in the default locale
            // and time zone.
            String strDateFormat = "MM-dd hh:mm";
            SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
            String formattedDate = sdf.format(created);

            // The male icon is set first as the default; gender 1 then replaces it with the female
            // icon.
            profile_age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_male_outline, 0, 0, 0);
            if (gender == 1) {
                profile_age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_female_outline, 0, 0, 0);
            }
            profile_name.setText(item.getString("name"));
            profile_age.setText(item.getString("age"));
            profile_location.setText(countryCode);
            meet_time.setText(formattedDate);
            // An empty image string shows only the gender drawable; otherwise that drawable is the
            // placeholder while the URL loads.
            if (image.equals("")) {
                if (gender == 1) {
                    Glide.with(this).load(R.drawable.ic_girl)
                            .centerCrop()
                            .into(user_pic_single);
                } else {
                    Glide.with(this).load(R.drawable.ic_boy)
                            .centerCrop()
                            .into(user_pic_single);
                }
            } else {
                if (gender == 1) {
                    Glide.with(this).load(image)
                            .placeholder(R.drawable.ic_girl)
                            .centerCrop()
                            .into(user_pic_single);
                } else {
                    Glide.with(this).load(image)
                            .placeholder(R.drawable.ic_boy)
                            .centerCrop()
                            .into(user_pic_single);
                }
            }
        } catch (Exception e) {

        }
        view.setOnClickListener(this);
        view_detail.setOnClickListener(this);
        delete_chat.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The delete button only opens the dialog and returns, so it never starts the profile
        // screen.
        if (v.getId() == R.id.delete_chat) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Are you sure?");
            builder.setMessage("This will delete the record permanently");
            // Back press or a touch outside cannot close the dialog; only its buttons can.
            builder.setCancelable(false);
            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return;
        }
        // Reached from both the root view and the detail button; the extras are the values parsed
        // in onViewCreated, and any field the parse did not reach keeps its default of null or 0.
        Intent intent = new Intent(getContext(), AppUsrProfileActivity.class);
        intent.putExtra("user_id", user_id);
        intent.putExtra("name", name);
        intent.putExtra("age", age);
        intent.putExtra("gender", gender);
        intent.putExtra("location", location);
        intent.putExtra("image", image);
        intent.putExtra("is_verified", is_verified);
        startActivity(intent);


    }
}
