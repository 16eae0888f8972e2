/*
 * Supplies a three-page pager whose titles come from string resources. Positions 0, 1 and 2 create
 * BackupFragment, CloudRestoreFragment and CloudFragment. getCount uses the length of the title
 * array, so the titles and the switch cases must stay in the same order and number.
 */
package com.lanvovex.privatebackup.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.lanvovex.privatebackup.R;

import java.lang.ref.WeakReference;

class MainPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
{
    MainPagerAdapter(Activity activity, android.support.v4.app.FragmentManager fm) 
    {
        super(fm);
        // The activity is held weakly, and getItem reads it back with get() each time it creates a
        // page.
        activityRef = new WeakReference<Activity>(activity);
        // The title order must match the getItem cases: backup, then restore, then cloud.
        titles = new String[] { activity.getString(R.string.backup), activity.getString(R.string.restore), activity.getString(R.string.cloud) };
    }
    private final WeakReference<Activity> activityRef;
    private final String[] titles;

    @Override
    public int getCount() 
    {
        return titles.length;
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment item = null;
        
        switch (position)
        {
            case 0:
            {
                item = Fragment.instantiate(activityRef.get(), BackupFragment.class.getName());
                break;
            }
            case 1:
            {
                item = Fragment.instantiate(activityRef.get(), CloudRestoreFragment.class.getName());
                break;
            }
            case 2:
            {
                item = Fragment.instantiate(activityRef.get(), CloudFragment.class.getName());
                break;
            }
        }
        
        // Any position outside 0 to 2 returns null.
        return item;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
      // A position outside 0 to 2 throws ArrayIndexOutOfBoundsException.
      return titles[position];
    }

}
