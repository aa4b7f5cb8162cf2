// Stand-in for the SlidingLayer widget (own code, written from the app's calls; never copied or recalled from the real library's source).
// A small working layer that slides up from the bottom of its parent, with three states: closed
// (hidden), preview (its top preview-offset pixels show) and opened (fully shown). Moves are
// immediate, with no animation; each change of state calls the listener's "before" callback
// (onClose / onShowPreview / onOpen), then the "after" one (onClosed / onPreviewShowed / onOpened).
package com.wunderlist.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

    public interface OnInteractListener {
        void onOpen();

        void onShowPreview();

        void onClose();

        void onOpened();

        void onPreviewShowed();

        void onClosed();
    }

    private static final int STATE_CLOSED = 0;
    private static final int STATE_PREVIEW = 1;
    private static final int STATE_OPENED = 2;

    private int mState = STATE_CLOSED;
    private int mPreviewOffsetDistance;
    private OnInteractListener mListener;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInteractListener(OnInteractListener listener) {
        mListener = listener;
    }

    public void setPreviewOffsetDistance(int distance) {
        mPreviewOffsetDistance = distance;
        applyState();
    }

    /** How much of the closed layer shows; the app never sets one, so none. */
    public int getOffsetDistance() {
        return 0;
    }

    public void openPreview(boolean smoothAnimation) {
        moveTo(STATE_PREVIEW);
    }

    public void openLayer(boolean smoothAnimation) {
        moveTo(STATE_OPENED);
    }

    public void closeLayer(boolean smoothAnimation) {
        moveTo(STATE_CLOSED);
    }

    private void moveTo(int state) {
        if (state == mState) {
            applyState();
            return;
        }
        if (mListener != null) {
            if (state == STATE_OPENED)
                mListener.onOpen();
            else if (state == STATE_PREVIEW)
                mListener.onShowPreview();
            else
                mListener.onClose();
        }
        mState = state;
        applyState();
        if (mListener != null) {
            if (state == STATE_OPENED)
                mListener.onOpened();
            else if (state == STATE_PREVIEW)
                mListener.onPreviewShowed();
            else
                mListener.onClosed();
        }
    }

    private void applyState() {
        int height = getHeight();
        if (mState == STATE_OPENED)
            setTranslationY(0);
        else if (mState == STATE_PREVIEW)
            setTranslationY(Math.max(0, height - mPreviewOffsetDistance));
        else
            setTranslationY(height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyState();
    }
}
