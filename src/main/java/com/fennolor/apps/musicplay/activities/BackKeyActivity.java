package com.fennolor.apps.musicplay.activities;

import android.support.v7.app.f;

import com.fennolor.apps.musicplay.listeners.CheckableCallback;

public class BackKeyActivity extends f {

    private CheckableCallback interceptor;

    public void setInterceptor(CheckableCallback cb) {
        interceptor = cb;
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed only while an interceptor is set and reports checked.
        if (interceptor == null || interceptor.isChecked() == false)
            super.onBackPressed();
    }

}
