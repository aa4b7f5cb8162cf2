// Stand-in for PhotoView (own code, written from the app's calls; never copied or recalled from the real library's source).
// A plain image view: the app only finds it in a layout and loads pictures into it; no zooming here.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
