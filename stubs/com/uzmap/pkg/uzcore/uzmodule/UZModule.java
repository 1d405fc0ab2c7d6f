// Stand-in for the APICloud engine's module base class (the host program is not part of this module):
// the members the module calls, running on the Activity that the page's UZWebView holds.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.getActivity();
    }

    public Activity activity() {
        return webView.getActivity();
    }

    /** The engine hands the result back through onActivityResult. */
    public void startActivityForResult(Intent intent, int requestCode) {
        webView.getActivity().startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onClean() {
    }

    /** widget:// is the app's packaged widget folder, fs:// its private files folder. */
    public String makeRealPath(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("widget://")) {
            return "file:///android_asset/widget/" + path.substring("widget://".length());
        }
        if (path.startsWith("fs://")) {
            return context().getFilesDir().getAbsolutePath() + "/" + path.substring("fs://".length());
        }
        return path;
    }
}
