/*
 * Wraps one info box inside a parent container, looking up its icon, value and unit views by fixed
 * ids. update fills them and makes both the box and its parent visible only when value and unit
 * are non-null; otherwise nothing changes, so a box hidden by reset stays hidden.
 */
package com.ixraria.brirelor.ui.streamlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirelor.R;

public class InfoBoxHolder {
    public final View box;
    public final TextView text;
    public final TextView unitText;
    public final ImageView icon;
    private final View parent;

    public InfoBoxHolder(View parent, int id) {
        this.parent = parent;
        box = parent.findViewById(id);
        icon = (ImageView) box.findViewById(R.id.icon);
        text = (TextView) box.findViewById(R.id.text);
        unitText = (TextView) box.findViewById(R.id.unit);
    }

    public void update(String info, String unit, int imageResId) {
        if (info != null && unit != null) {
            parent.setVisibility(View.VISIBLE);
            box.setVisibility(View.VISIBLE);

            text.setText(info);
            unitText.setText(unit);
            icon.setImageResource(imageResId);
        }
    }
}
