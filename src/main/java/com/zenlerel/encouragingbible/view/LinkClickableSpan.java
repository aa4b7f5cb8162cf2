package com.zenlerel.encouragingbible.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link span for post text. Callers override onClick and call super first; the link keeps its
 * colour but loses the underline.
 */
public class LinkClickableSpan extends ClickableSpan {

    public LinkClickableSpan() {
        super();
    }

    @Override
    public void onClick(View widget) {
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
