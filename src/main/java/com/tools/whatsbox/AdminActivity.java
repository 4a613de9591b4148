/*
 * Builds a tabbed pager of four admin fragments. The tab strip is bound to the pager, so the tab
 * labels come from titles and tapping a tab pages to it.
 */
package com.tools.whatsbox;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Admin screen: one tab per admin fragment. The tips tab comes first, since its login dialog
 * gates the screen.
 */
public class AdminActivity extends AppCompatActivity {

    /**
     * Tab labels in page order. Its length is the page count, so it must stay in step with the
     * cases in getItem.
     */
    final String[] titles = {"Tips", "Statuses", "Dashboard", "Notify"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The pager adapter calls this only when no fragment exists yet for the position,
                // and after that the fragment manager keeps the instance. Position 3, or any
                // position past 2, falls to the default NotifyFragment.
                switch (position) {
                    case 0:
                        return new PostListAdminFragment();
                    case 1:
                        return new StatusFragment();
                    case 2:
                        return new StatusDashboardFragment();
                    default:
                        return new NotifyFragment();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }
}
