/*
 * Holds a summary box's title and one InfoBoxHolder per SUMMARY_ID entry, so eight rows in display
 * order. reset hides the title, the box and every row so that a binder only shows the parts it
 * fills.
 */
package com.ixraria.brirelor.ui.streamlist;

import android.view.View;
import android.widget.TextView;

import com.brirelor.R;

public class SummaryBoxHolder {
    public final TextView title;
    public final InfoBoxHolder[] rows;
    public final View summaryBox;

    public SummaryBoxHolder(View summaryBox) {
        this.summaryBox = summaryBox;
        this.title = (TextView) summaryBox.findViewById(R.id.title);
        // The row count follows SUMMARY_ID's length, so an id added there gets a row here without
        // further changes.
        this.rows = new InfoBoxHolder[NotationListAdapter.SUMMARY_ID.length];
        for (int i = 0; i < this.rows.length; i++) {
            this.rows[i] = new InfoBoxHolder(summaryBox, NotationListAdapter.SUMMARY_ID[i]);
        }
    }

    public void reset() {
        this.title.setVisibility(View.GONE);
        this.summaryBox.setVisibility(View.GONE);
        for (InfoBoxHolder summaryRow : this.rows) {
            summaryRow.box.setVisibility(View.GONE);
        }
    }

}
