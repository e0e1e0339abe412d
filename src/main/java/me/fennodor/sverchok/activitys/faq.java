/*
 * Shows a swipeable FAQ of five fragment pages with a circle page indicator and a close button.
 * onCreate fills the fragment list, gives it to an inner FragmentPagerAdapter, attaches the
 * adapter to the ViewPager and then connects the indicator to the pager. The lifecycle methods
 * only write log lines. Setup errors are reported through class_functions rather than thrown.
 */
package me.fennodor.sverchok.activitys;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.splunk.mint.Mint;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;
import java.util.Vector;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.classes.class_functions;
import me.fennodor.sverchok.fragments.fragment_faq_about;
import me.fennodor.sverchok.fragments.fragment_faq_camera;
import me.fennodor.sverchok.fragments.fragment_faq_evacuation;
import me.fennodor.sverchok.fragments.fragment_faq_gai;
import me.fennodor.sverchok.fragments.fragment_faq_main;

public class faq extends ActionBarActivity {
    /**
     * The adapter holds this same list object, so the insertion order in initFragments is the page
     * order.
     */
    private final List<Fragment> fragments = new Vector<>();
    private final class_functions functions = new class_functions();
    /**
     * A listener that ignores page changes.
     */
    private final ViewPager.SimpleOnPageChangeListener pageListener  = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

        }
    };
    public ViewPager pager = null;

    class_functions getFunctions() {
        return functions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            //=========== Analytics ========
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("analytics", true)) {
                Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
                Tracker tracker = ((AnalyticsSampleApp)getApplication()).getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
                tracker.setScreenName("faq");
                tracker.send(new HitBuilders.AppViewBuilder().build());
            }
            //=========== end Analytics ========
            setContentView(R.layout.faq);
            getFunctions().appendLog("faq onCreate");
            pager = (ViewPager) findViewById(R.id.pager);
            final AQuery aq = new AQuery(this);
            //Instantiating fragments in the pagerAdapter
            initFragments();
            FragmentManager fragmentManager = getSupportFragmentManager();
            PageAdapter pageAdapter = new PageAdapter(fragmentManager, fragments);
            pager.setAdapter(pageAdapter);
            pager.setOnPageChangeListener(pageListener);
            CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
            // The indicator is attached after setAdapter because CirclePageIndicator refuses a
            // ViewPager that has no adapter.
            mIndicator.setViewPager(pager);
            aq.id(R.id.button_close).clicked(this, "bt_click");
        } catch (Exception err){
            getFunctions().send_bug_report(err);
        }
    }

    public void bt_click(View v) {
        switch (v.getId()) {
            case R.id.button_close:
                finish();
                break;
        }
    }

    /**
     * Clears the list first so that a repeated call cannot duplicate pages; the five pages appear
     * in the order they are added.
     */
    private void initFragments() {
        try {
            fragments.clear();
            fragments.add(new fragment_faq_main());
            fragments.add(new fragment_faq_about());
            fragments.add(new fragment_faq_gai());
            fragments.add(new fragment_faq_evacuation());
            fragments.add(new fragment_faq_camera());
        } catch (Exception e){
            functions.send_bug_report(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        getFunctions().appendLog("faq onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        getFunctions().appendLog("faq onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getFunctions().appendLog("faq onDestroy");
    }

    /**
     * FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment for a
     * position yet, so each preset instance is handed out at most once per manager.
     */
    private class PageAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments;

        public PageAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // The position ranges from 0 to getCount() - 1, so for example position 4 returns
            // fragment_faq_camera.
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }
}
