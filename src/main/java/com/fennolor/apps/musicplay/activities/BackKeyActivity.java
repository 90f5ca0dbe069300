/*
 * Swallows the back key while a registered CheckableItem reports checked; otherwise the normal
 * back handling runs.
 */
package com.fennolor.apps.musicplay.activities;

import android.support.v7.app.AppCompatActivity;

import com.fennolor.apps.musicplay.listeners.CheckableItem;

public class BackKeyActivity extends AppCompatActivity {

    private CheckableItem interceptor;

    public void setInterceptor(CheckableItem cb) {
        interceptor = cb;
    }

    @Override
    public void onBackPressed() {
        // With no interceptor set, back always behaves normally; setInterceptor(null) restores
        // that.
        if (interceptor == null || interceptor.isChecked() == false)
            super.onBackPressed();
    }

}
