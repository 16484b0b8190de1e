/*
 * Creates the two ranking fragments, gives each its rank_type argument, and shows them as tabs in
 * a ViewPager. The fragments are created before setupViewPager, so it can add them in order. After
 * setupWithViewPager links the tabs to the pager, each tab title comes from the adapter by
 * position.
 */
package com.ralrefen.android.Activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrefen.android.Fragment.AppBuyRankFragment;
import com.ralrefen.android.Fragment.AppRankFragment;
import com.ralrefen.android.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Ranking screen: top earners (rank_type "1") and top spenders (rank_type "0") in a pager.
 */
public class AppRankUsrActivity extends AppCompatActivity {
    AppRankFragment topEarnGirls;
    AppBuyRankFragment topSpendMen;
    boolean isGirlLoaded, isBoyLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_rank_usr);
        topEarnGirls = new AppRankFragment();
        topSpendMen = new AppBuyRankFragment();
        Bundle girlbundle = new Bundle();
        girlbundle.putString("rank_type", "1");
        topEarnGirls.setArguments(girlbundle);
        Bundle boybundle = new Bundle();
        // rank_type "0" is the other list the rank fragments cache, the top spenders.
        boybundle.putString("rank_type", "0");
        topSpendMen.setArguments(boybundle);

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(setupViewPager(viewPager));

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    private ViewPagerAdapter setupViewPager(ViewPager viewPager) {
        // The order of adding sets the positions: topEarnGirls is page 0 and topSpendMen is page
        // 1.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(topEarnGirls);
        isGirlLoaded = true;
        adapter.addFragment(topSpendMen);
        isBoyLoaded = true;
        return adapter;
    }

    private static class ViewPagerAdapter extends FragmentStatePagerAdapter {

        List<Fragment> frgList = new ArrayList<>();
        /**
         * Titles are matched by index to the order of adding, so index 0 labels the earners page.
         * A third fragment would need a third title here, or getPageTitle would throw for its
         * position.
         */
        CharSequence str[] = {"Top Faces", "Top Spenders"};

        public ViewPagerAdapter(FragmentManager fragmentManager) {
            // With this behavior, only the fragment of the visible page is resumed; the other one
            // goes no further than started until it is selected.
            super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance instead of creating a new one, so each page keeps the
            // arguments set in onCreate.
            return frgList.get(position);
        }

        public void addFragment(Fragment fragment) {
            frgList.add(fragment);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return str[position];
        }

        @Override
        public int getCount() {
            return frgList.size();
        }
    }
}
