/*
 * Provides the shared screen shell for the app's activities. onCreate sets a common layout with a
 * toolbar, a navigation drawer and a banner ad, then inflates the subclass layout from getLayoutId
 * into the content frame and sets the title from getTitleResId. Picking a drawer item launches the
 * matching activity through ActivityLauncher and closes the drawer. The ad view is paused, resumed
 * and destroyed along with the activity lifecycle, so subclasses that override these callbacks
 * must call super for the shell and the ad to work.
 */
package com.eltevio.radio.mobile.android.activity;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.util.ActivityLauncher;
import com.eltevio.radio.mobile.android.util.AdListener;
import com.eltevio.radio.mobile.android.util.RadioUtils;

public abstract class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in onCreate, and the pause, resume and destroy overrides use it, so onCreate must
     * have run before any of them.
     */
    protected AdView adView;
    private DrawerLayout drawerLayout;
    private FrameLayout contentFrame;

    /**
     * Layout resource inflated into the content frame under the shared toolbar and drawer.
     */
    protected abstract int getLayoutId();

    /**
     * String resource passed to setTitle during onCreate.
     */
    protected abstract int getTitleResId();

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Log.i("== AbstractActivity ->", "=== onNavigationItemSelected() => " + this.toString());

        int id = menuItem.getItemId();

        // Ids not matched here still close the drawer and are reported as handled.
        if (id == R.id.drawerRadio) {
            ActivityLauncher.launch(this, RadioActivity.class);
        } else if (id == R.id.drawerRecords) {
            ActivityLauncher.launch(this, RecordsActivity.class);
        } else if (id == R.id.drawerAlarm) {
            ActivityLauncher.launch(this, AlarmActivity.class);
        } else if (id == R.id.drawerTimer) {
            ActivityLauncher.launch(this, SleepTimerActivity.class);
        }

        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        // Returning true tells the NavigationView to show the item as selected.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("== AbstractActivity ->", "=== onCreate() => " + this.toString());

        super.onCreate(savedInstanceState);
        // The shell layout goes in first and the subclass layout is added to its content frame
        // further down, so a subclass can only find its own views after super.onCreate returns.
        setContentView(R.layout.activity);
        setTitle(getTitleResId());

        // Sets the Toolbar to act as the ActionBar for this Activity.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Creates the navigation drawer.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Set the drawer toggle as the DrawerListener
        if (drawerLayout != null) {
            drawerLayout.setDrawerListener(drawerToggle);
        }

        // Aligns the toolbar's drawer indicator with the drawer's current open or closed state.
        drawerToggle.syncState();

        // Setup click event on Navigation items.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        // Load the content layout into the content frame.
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        // Inflating with contentFrame as root attaches the subclass layout as a child of the
        // frame.
        getLayoutInflater().inflate(getLayoutId(), contentFrame);

        // Load ads.
        adView = (AdView) findViewById(R.id.adView);
        adView.setAdListener(new AdListener());

        AdRequest adRequest = RadioUtils.createAdRequest();
        adView.loadAd(adRequest);
    }

    @Override
    public void onDestroy() {
        Log.i("== AbstractActivity ->", "=== onDestroy() => " + this.toString());
        // The ad is destroyed before the superclass tears the activity down.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.i("== AbstractActivity ->", "=== onPause() => " + this.toString());
        // The ad is paused before the superclass pause and resumed after the superclass resume, so
        // it only runs between those two calls.
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.i("== AbstractActivity ->", "=== onResume() => " + this.toString());
        super.onResume();
        adView.resume();
    }
}
