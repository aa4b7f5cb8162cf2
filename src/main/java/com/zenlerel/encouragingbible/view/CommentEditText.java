/*
 * Adds no behaviour to AppCompatEditText: each of the three constructors passes its arguments
 * unchanged to the matching superclass one, so the view works from code or from layout XML.
 */
package com.zenlerel.encouragingbible.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The comment box of BrowserActivity, declared in its layout.
 */
public class CommentEditText extends AppCompatEditText {

    public CommentEditText(Context context) {
        super(context);
    }

    public CommentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
