/*
 * Builds the about screen: it inflates the layout, fills the version line from the installed
 * package's version name, and turns the policy text into a link. The version lookup goes through
 * the application context that Common holds. The policy link uses the view's own text as its
 * pattern, so the text as a whole becomes one link to the policy URL string.
 */
package com.fennolor.apps.musicplay.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.xfiplayer.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutFragment extends Fragment {

    private static final String TAG = AboutFragment.class
            .getSimpleName();

    /**
     * Every match of regex in the view's text becomes a link. The match filter accepts every match
     * and the transform filter returns an empty string. Linkify then prefixes that empty string
     * with linkString, so each link's target is exactly linkString, whatever text matched.
     */
    private void linkifyText(TextView textView, String regex, String linkString) {
        Linkify.addLinks(textView, Pattern.compile(regex), linkString,
                new Linkify.MatchFilter() {
                    @Override
                    public boolean acceptMatch(CharSequence s, int start,
                            int end) {
                        return true;
                    }
                }, new Linkify.TransformFilter() {
                    @Override
                    public String transformUrl(Matcher matcher, String url) {
                        return "";
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_about, container, false);

        String appVersion = null;
        TextView appVersionTextView = (TextView) root
                .findViewById(R.id.about_app_version);
        PackageInfo packageInfo;
        try {
            packageInfo = Common
                    .getAppContext()
                    .getPackageManager()
                    .getPackageInfo(Common.getAppContext().getPackageName(), 0);
            appVersion = packageInfo.versionName;
            // The about_app_version_desc string is used as a format string, with the version name
            // as its only argument.
            appVersionTextView.setText(String.format(
                    getResources().getString(R.string.about_app_version_desc),
                    appVersion));
        } catch (PackageManager.NameNotFoundException e) {
            // Only logs the failure, so the version view keeps whatever text the layout gave it.
            Logger.error(TAG, "onCreateView> exception in getPackageInfo");
            e.printStackTrace();
        }

        String linkString;

        TextView tvPolicy = (TextView) root.findViewById(R.id.about_app_policy);
        linkString = getString(R.string.about_policy_url);
        // findViewById returns null when the inflated layout has no view with this id; in that
        // case the policy link is skipped.
        if (tvPolicy != null) {
            // The displayed text is compiled as a regular expression, so any metacharacters in it
            // change what matches.
            linkifyText(tvPolicy, tvPolicy.getText().toString(), linkString);
        }

        return root;
    }
}
