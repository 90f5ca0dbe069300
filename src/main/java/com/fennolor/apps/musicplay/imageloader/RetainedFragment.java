/*
 * Headless fragment that keeps an arbitrary object alive across activity recreation. getInstance
 * finds it by tag or adds a new one, and onCreate marks it retained, so the same instance and its
 * data survive configuration changes.
 */
package com.fennolor.apps.musicplay.imageloader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class RetainedFragment extends Fragment {

    private static final String TAG = RetainedFragment.class.getSimpleName();
    private Object data;

    public static RetainedFragment getInstance(FragmentManager fragmentManager) {
        RetainedFragment fragment = (RetainedFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainedFragment();
            // The add is committed asynchronously; the new instance is returned at once.
            fragmentManager.beginTransaction().add(fragment, TAG).commit();
        }
        return fragment;
    }

    public Object getData() {
        return data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public void setData(Object data) {
        this.data = data;
    }
}
