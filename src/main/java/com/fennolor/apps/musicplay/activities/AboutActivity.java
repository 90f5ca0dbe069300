/*
 * Shows the about screen: it hosts one AboutFragment in the generic container under a toolbar
 * action bar whose up arrow is treated like the back key.
 */
package com.fennolor.apps.musicplay.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.fennolor.apps.musicplay.fragments.AboutFragment;
import com.fennolor.apps.xfiplayer.R;

/**
 * Activity show about info
 * 
 */
public class AboutActivity extends BackKeyActivity {
    private final static String TAG = AboutActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Replace rather than add, so the container holds only this fragment; on a recreation the
        // new fragment takes the place of the restored one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new AboutFragment(), "tag_about_fragment")
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean result = true;
        switch (item.getItemId()) {
        // The toolbar's up arrow arrives as android.R.id.home and is handled the same as the back
        // key, then reported as handled.
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
}
