/*
 * Feeds a view pager from a list of fragments, each tagged with its index and page title in an
 * arguments bundle when it is added.
 */
package com.zalberix.directme.objects;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class SnmHomeFragmentPagerAdapter extends FragmentPagerAdapter {
    public static final String ARG_POSITION = "Position";
    public static final String ARG_TITLE = "Title";
    ArrayList<Fragment> frags = new ArrayList<>();
    public SnmHomeFragmentPagerAdapter(FragmentManager fm) {super(fm);}
    @Override
    public Fragment getItem(int position) {
        // Positions past the end return null instead of throwing.
        return position < frags.size() ? frags.get(position) : null;
    }
    @Override
    public CharSequence getPageTitle(int position) {
        // The title is read back from the bundle that addItem stored, with an empty string if it
        // is absent.
        return position < frags.size() ? frags.get(position).getArguments().getCharSequence(ARG_TITLE, "") : "";
    }
    @Override
    public int getCount() {
        return frags.size();
    }
    public void addItem(Fragment frag, String title) {
        Bundle b = new Bundle();
        // The stored position is the list size before adding, so the first fragment gets 0 and the
        // second gets 1.
        b.putInt(ARG_POSITION, frags.size());
        b.putString(ARG_TITLE, title);
        frag.setArguments(b);
        frags.add(frag);
    }
}
