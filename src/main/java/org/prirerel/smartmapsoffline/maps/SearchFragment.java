/*
 * Hosts the search screen, which is a pager with three tabs (POI, street and history) under a tab
 * strip, built as child fragments of this fragment. onAttach requires the host activity to
 * implement SearchFragmentListener. The back key pops the whole activity back stack and calls
 * onSearchDismissed, and selecting the history page calls onHistoryPageSelected. The public
 * helpers reach a tab by looking up the child fragment of the matching class and calling one
 * method on it. They depend on setupTabs, run from onCreateView, having set fragmentManager.
 */
package org.prirerel.smartmapsoffline.maps;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.util.List;

import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.util.AppLog;

public class SearchFragment extends Fragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = "org.prirerel.smartmapsoffline.maps.SearchFragment";

    private SearchFragmentListener listener;

    private Activity mActivity;
    private FragmentManager fragmentManager;

    private BaseActivity baseActivity;

    private SmartTabLayout tabLayout;
    private PoiFragment poiFragment;
    private AddressFragment streetFragment;
    private HistorySearchFragment historyFragment;

    private FragmentPagerItemAdapter tabAdapter;

    private ViewPager viewPager;

    private DrawerLayout drawerLayout;
    private RelativeLayout mainLayout;

    public SearchFragment() {
    }


    private void setupTabs() {
        // The pages belong to this fragment, so a search opened again gets new pages in its new pager
        // rather than the old ones, whose views stay in the old pager.
        fragmentManager = getChildFragmentManager();

        tabAdapter = new FragmentPagerItemAdapter(fragmentManager,
                FragmentPagerItems.with(mActivity)
                        .add(R.string.SearchPOI, PoiFragment.class)
                        .add(R.string.SearchStreet, AddressFragment.class)
                        .add(R.string.SearchHistory, HistorySearchFragment.class)
                        .create());

        // The helper methods below don't read these three fields; they look up the live fragment
        // in fragmentManager instead.
        try {
            poiFragment = (PoiFragment)tabAdapter.getItem(0);
            streetFragment = (AddressFragment)tabAdapter.getItem(1);
            historyFragment = (HistorySearchFragment)tabAdapter.getItem(2);
        }
        catch (ClassCastException e) {};


        // The pager and tab strip are wired only when onCreateView found both views.
        if (viewPager != null && tabLayout != null) {
            viewPager.setAdapter(tabAdapter);
            tabLayout.setViewPager(viewPager);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageSelected(int position) {
                    Fragment fragment = tabAdapter.getItem(position);
                    boolean fragmentVisible = fragment.isVisible();
                    // Position 2 is the history tab, given the order of the add calls above.
                    if (position == 2)
                        listener.onHistoryPageSelected();
                }

            });
        }
    }

    /**
     * Matches the exact runtime class against fragmentClass, so a subclass does not match. It
     * returns the first match in list order, or null when there are no fragments or none matches.
     * fragmentManager must be non-null.
     */
    public Fragment findFragmentByClass(FragmentManager fragmentManager, Object fragmentClass) {
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null && !fragments.isEmpty()) {
            for (Fragment fragment : fragments) {
                if (fragment.getClass().equals(fragmentClass))
                    return fragment;
            }
        }
        return null;
    }

    /**
     * Works only while this fragment has a view, because getView is read directly. Old children
     * are removed first, so the container holds at most the given view, and null just clears it.
     */
    public void setAdView(View adView) {
        ViewGroup adContainer = getView().findViewById(R.id.adContainer);

        adContainer.removeAllViews();
        if (adView != null) {
                adContainer.addView(adView);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.mActivity = activity;
        baseActivity = (BaseActivity)activity;

        try {
            listener = (SearchFragmentListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SearchFragmentListener");
        }
    }


    @Override
    public void onClick(View v) {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_main, container, false);
        // The root view has to hold focus to receive the key events the listener below handles.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every entry of the activity's
                    // back stack, not just this fragment's entry.
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    listener.onSearchDismissed();
                    return true;
                }
                return false;
            }
        });

        drawerLayout = view.findViewById(R.id.mainDrawer);
        mainLayout = view.findViewById(R.id.mainLayout);
        viewPager = view.findViewById(R.id.viewPager);

        tabLayout = view.findViewById(R.id.smartTabLayout);
        tabLayout.setViewPager(viewPager);

        // Must run after viewPager and tabLayout are found; otherwise setupTabs skips wiring the
        // pager.
        setupTabs();
        return view;
    }


    @Override
    public void onResume() {
        AppLog.verboseDebug("SearchFragment.onResume");
        super.onResume();
    }


    public void clearSearch() {
    }


    /**
     * Does nothing when the child manager holds no AddressFragment, for example before the pager
     * has created that page.
     */
    public void resetStreetSearch() {
        Fragment fragment = findFragmentByClass(fragmentManager, AddressFragment.class);
        if (fragment != null) {
            AddressFragment addressFragment = (AddressFragment)fragment;
            if (addressFragment != null) {
                addressFragment.goBack();
            }
        }
    }


    /**
     * Same lookup as resetStreetSearch, but it asks the address tab to confirm its current
     * selection.
     */
    public void updateStreetSearch() {
        Fragment fragment = findFragmentByClass(fragmentManager, AddressFragment.class);
        if (fragment != null) {
            AddressFragment addressFragment = (AddressFragment)fragment;
            if (addressFragment != null) {
                addressFragment.confirmSelection();
            }
        }
    }


    /**
     * Reloads the POI type list on the POI tab, if that tab's fragment exists.
     */
    public void refreshPoiSearch() {
        Fragment fragment = findFragmentByClass(fragmentManager, PoiFragment.class);
        if (fragment != null) {
            PoiFragment poiFragment = (PoiFragment)fragment;
            if (poiFragment != null)
                poiFragment.loadPoiTypes();
        }
    }


    /**
     * Restarts the history loader on the history tab, if that tab's fragment exists.
     */
    public void refreshHistory() {
        Fragment fragment = findFragmentByClass(fragmentManager, HistorySearchFragment.class);
        if (fragment != null) {
            HistorySearchFragment historyFragment = (HistorySearchFragment)fragment;
            if (historyFragment != null)
                historyFragment.refresh();
        }
    }

    /**
     * Asks the address tab to restore its saved state, if that tab's fragment exists.
     */
    public void focusStreetSearch() {
        Fragment fragment = findFragmentByClass(fragmentManager, AddressFragment.class);
        if (fragment != null) {
            AddressFragment streetFragment = (AddressFragment)fragment;
            if (streetFragment != null)
                streetFragment.restoreState();
        }
    }


    /**
     * Implemented by the host activity, which onAttach enforces.
     */
    public interface SearchFragmentListener {
        void onSearchDismissed();
        void onHistoryPageSelected();
    }
}
