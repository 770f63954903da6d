/*
 * Pages fragments made by MyFragment.newInstance from the integers in the static picList. The page
 * count is read from picList when the adapter is constructed, so the list must be filled first;
 * setCount later accepts only 1 to 10 and ignores anything else. The static userId is copied to
 * MyFragment at construction.
 */
package com.lordanix.xqw.adatpter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lordanix.xqw.MyFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFragmentAdapter extends FragmentPagerAdapter
{

    public static List<Integer> picList = new ArrayList<Integer>();
    public static Map<Integer, String> picMap = new HashMap<Integer, String>();
    public static String userId;
    private int mCount = picList.size();

    public MyFragmentAdapter(FragmentManager fm)
    {
        super(fm);

        MyFragment.userId = userId;
    }

    @Override
    public Fragment getItem(int position)
    {
        return MyFragment.newInstance(picList.get(position));
    }

    @Override
    public int getCount()
    {
        return mCount;
    }

    public void setCount(int count)
    {
        if (count > 0 && count <= 10)
        {
            mCount = count;
            notifyDataSetChanged();
        }
    }

}
