/*
 * Shows ten tabs over a ViewPager, each titled with the "param" argument plus a digit from 0 to 9.
 * Each tab's page is a new ItemNoteFragment that receives its tab title as its own "param".
 * onCreateView reads the argument, builds the titles, then attaches the adapter and the tab
 * indicator. The pages are held in the manager returned by getFragmentManager.
 */
package com.daltavex.sns.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daltavex.sns.R;

import java.util.ArrayList;
import java.util.List;

import viewpagerindicator.TabPageIndicator;

public class CreateNoteContentFragment extends Fragment {
    private ViewPager vp;
    private TabPageIndicator tab;
    private List<String> mTabList;
    private String param;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The fragment must be created with an arguments Bundle, otherwise getArguments() is null
        // and this throws. A missing "param" key gives titles such as "null0".
        param = getArguments().getString("param");
        View view = inflater.inflate(R.layout.fragment_create_note, null);
        // Must run before setAdapter, because getCount and getPageTitle read mTabList.
        initData();
        vp = (ViewPager) view.findViewById(R.id.create_note_viewpager);
        tab = (TabPageIndicator) view.findViewById(R.id.create_note_tab);

        vp.setAdapter(new myAdapter(getChildFragmentManager()));
        tab.setViewPager(vp);
        return view;
    }

    /**
     * support-v4 r7 没有嵌套 Fragment，页面放在 Activity 的 FragmentManager 中
     */
    private FragmentManager getChildFragmentManager() {
        return getFragmentManager();
    }

    private void initData() {
        mTabList = new ArrayList<>();
        mTabList.removeAll(mTabList);
        for (int i = 0; i < 10; i++) {
            // For example, param "abc" yields "abc0" through "abc9".
            mTabList.add(param + i);
        }
    }

    private class myAdapter extends FragmentPagerAdapter {

        public myAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment is held for that position yet,
            // so each page gets its Bundle once.
            ItemNoteFragment fragment = new ItemNoteFragment();
            Bundle bundle = new Bundle();
            bundle.putString("param", mTabList.get(position));
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return mTabList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabList.get(position);
        }
    }
}
