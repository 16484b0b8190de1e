package com.ralrefen.android.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralrefen.android.R;

/**
 * Fragment that only inflates its layout. The id passed to the constructor is stored but not read
 * here.
 */
public class AppVipLocPop extends Fragment {
    int id;

    /**
     * Empty constructor used by the framework to recreate this fragment after process death.
     */
    public AppVipLocPop() {
    }

    /**
     * Stores the given id.
     */
    public AppVipLocPop(int id) {
        this.id = id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_app_vip_loc_pop, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
