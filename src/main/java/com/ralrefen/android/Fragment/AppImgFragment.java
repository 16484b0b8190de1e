/*
 * Displays one user image inside a fragment. When an image URL is present, Glide loads it with a
 * placeholder. When the URL is empty, a default drawable is chosen by gender. Both values travel
 * in the arguments Bundle and are read in onViewCreated.
 */
package com.ralrefen.android.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralrefen.android.R;
import com.bumptech.glide.Glide;

public class AppImgFragment extends Fragment {

    Context mContext;
    /**
     * An empty string means no URL, and it stays empty when the fragment has no arguments.
     */
    String image_url="";
    int gender;

    public AppImgFragment() {
    }

    /**
     * Values are kept in the arguments Bundle, so they survive when the system recreates the
     * fragment; the context is taken from the host in onViewCreated.
     */
    public AppImgFragment(Context context, String image_url, int gender){
        Bundle args = new Bundle();
        args.putString("image_url", image_url);
        args.putInt("gender", gender);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_img, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = requireContext();
        // The no-argument constructor leaves arguments null, so the defaults "" and 0 are used,
        // which leads to the boy drawable.
        if (getArguments() != null) {
            image_url = getArguments().getString("image_url", "");
            gender = getArguments().getInt("gender");
        }
        ImageView image=view.findViewById(R.id.user_album_image);
        if(!image_url.equals("")) {
            Glide.with(mContext).load(image_url).placeholder(R.drawable.vip_back).centerCrop().into(image);
        }else {
            // Fall back to a gender-specific default avatar
            if (gender ==1){
                // Gender 1 selects the girl drawable; any other value, including the default 0,
                // selects the boy drawable.
                Glide.with(mContext).load(R.drawable.ic_girl).centerCrop().into(image);
            }else {
                Glide.with(mContext).load(R.drawable.ic_boy).centerCrop().into(image);
            }
        }

    }
}
