/*
 * Holds a single text row for a RecyclerView together with the row type it was created for.
 */
package com.zenlerel.encouragingbible.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.Constants;

public class TextViewHolder extends RecyclerView.ViewHolder {

    public TextView contentTextView;
    public Constants.TextRowType rowType;

    public TextViewHolder(View itemView, Constants.TextRowType rowType) {
        super(itemView);
        // Stored as passed in, not read from the view, so callers must supply the matching type.
        this.rowType = rowType;
        contentTextView = (TextView) itemView.findViewById(R.id.content_text_view);
    }
}
