// Stand-in for the device's wallpaper service: a Robolectric shadow of WallpaperManager that keeps the bitmap set
// as wallpaper. Robolectric 4.18.1's own ShadowWallpaperManager refers to android.app.wallpaper.WallpaperDescription,
// which SDK 35 lacks, so the picture viewer's tests register this one in its place.
package com.zenlerel.encouragingbible.activity;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class WallpaperShadow {

    /** The wallpaper set last. */
    Bitmap bitmap;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
