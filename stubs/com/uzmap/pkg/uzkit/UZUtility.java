// Stand-in for the APICloud engine's utility class (the host program is not part of this module):
// loads an image from an asset URL (file:///android_asset/...) or a file path.
package com.uzmap.pkg.uzkit;

import android.app.ActivityThread;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class UZUtility {

    private static final String ASSET = "file:///android_asset/";

    public static Bitmap getLocalImage(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith(ASSET)) {
            try (InputStream in = ActivityThread.currentApplication().getAssets().open(path.substring(ASSET.length()))) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
        }
        return BitmapFactory.decodeFile(path.startsWith("file://") ? path.substring("file://".length()) : path);
    }
}
