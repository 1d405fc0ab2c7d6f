// Stand-in for the APICloud engine's page view (the host program is not part of this module): it only
// holds the Activity the page runs in.
package com.uzmap.pkg.uzcore;

import android.app.Activity;

public class UZWebView {

    private final Activity activity;

    public UZWebView(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
