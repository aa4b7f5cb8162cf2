/*
 * Supplies the main tab fragments: position 0 is a MainFragment with argument "fwd" false, and
 * position 1 is one with "fwd" true. The tab count is read from the session on every call, so the
 * second tab exists only while the stored user is logged in.
 */
package com.zenlerel.encouragingbible.adpater;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zenlerel.encouragingbible.common.SessionManager;
import com.zenlerel.encouragingbible.fragment.MainFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    private SessionManager mSessionManager;
    public TabsPagerAdapter(FragmentManager fm, Context appContext) {
        super(fm);
        mSessionManager = new SessionManager(appContext);
    }


    @Override
    public Fragment getItem(int position) {
        MainFragment mainFragment;
        switch (position) {
            case 0:
                mainFragment = new MainFragment();
                Bundle recentArgs = new Bundle();
                recentArgs.putBoolean("fwd", false);
                mainFragment.setArguments(recentArgs);
                return mainFragment;


            case 1:
                mainFragment = new MainFragment();
                Bundle followedArgs = new Bundle();
                followedArgs.putBoolean("fwd", true);
                mainFragment.setArguments(followedArgs);
                return mainFragment;


            default:
                break;
        }

        return null;
    }

    @Override
    public int getCount() {
        // Only 1 or 2 pages are reported, so getItem is asked only for positions 0 and 1.
        if(mSessionManager.getUser().getLoggedIn()) {
            return 2;
        } else {
            return 1;
        }
    }
}
