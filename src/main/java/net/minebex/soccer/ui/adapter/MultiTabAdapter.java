/*
 * Supplies a view pager with one MultiTabFragment per added tab. Titles and TabObj payloads are
 * kept in two parallel lists that addTab() grows together. Each fragment is created lazily in
 * getItem() and cached by the hash of its title, so getTabFragment() returns null until the pager
 * has requested that position.
 */
package net.minebex.soccer.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minebex.soccer.ui.MultiTabFragment;
import net.minebex.soccer.ui.content.MultiTabObj.TabObj;

public class MultiTabAdapter extends FragmentPagerAdapter {
    private Context context;
    private List<String> listTitle;
    private List<TabObj> listTab;
    /**
     * Keyed by title.hashCode(), so two tabs whose titles are equal or share a hash resolve to one
     * fragment, built from whichever tab asked first.
     */
    private Map<Integer, MultiTabFragment> mapFragment;

    public MultiTabAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
        this.listTitle = new ArrayList<String>();
        this.listTab = new ArrayList<TabObj>();
        this.mapFragment = new HashMap<Integer, MultiTabFragment>();
    }

    @Override
    public Fragment getItem(int position) {
        String title = listTitle.get(position);
        // A cached fragment is returned as is, so a TabObj passed later under the same title never
        // reaches it. Otherwise the tab's TabObj is handed over as the "contents" argument.
        MultiTabFragment multiTabFragment = mapFragment.get(title.hashCode());

        if(multiTabFragment==null){
            Bundle bundle = new Bundle();
            bundle.putSerializable("contents", listTab.get(position));
            multiTabFragment = new MultiTabFragment();
            multiTabFragment.setArguments(bundle);

            mapFragment.put(title.hashCode(), multiTabFragment);
        }

        return multiTabFragment;
    }

    @Override
    public int getCount() {
        return listTitle.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return listTitle.get(position);
    }

    /**
     * Both lists grow by one entry, keeping index i of the title list aligned with index i of the
     * tab list.
     */
    public void addTab(String title, TabObj tabObj) {
        listTitle.add(title);
        listTab.add(tabObj);
        notifyDataSetChanged();
    }

    public String getTabTitle(int pos) {
        return listTitle.get(pos);
    }

    public TabObj getTabObj(int pos) {
        return listTab.get(pos);
    }

    public MultiTabFragment getTabFragment(int pos) {
        MultiTabFragment multiTabFragment = null;
        try {
            String title = getTabTitle(pos);
            Log.d(MultiTabAdapter.class.getSimpleName(), "title - " + title);
            // An out-of-range position throws inside the try and ends up as a null result, the
            // same as a tab whose fragment has not been built yet.
            multiTabFragment = mapFragment.get(title.hashCode());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return multiTabFragment;
    }

}
