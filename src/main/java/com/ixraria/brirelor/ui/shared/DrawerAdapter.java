/*
 * Array adapter that draws each navigation drawer row from nav_drawer_list_item. For every row it
 * reads the unreadNotifications and messageCount values from the shared preferences and shows a
 * count badge on the Notifications or Messages row when that count is above zero. Rows whose
 * header string is not R.string.none also show a section header above the label.
 */
package com.ixraria.brirelor.ui.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

   /**
    * Same list that is passed to the superclass; getView indexes into it directly by position.
    */
   private List<DrawerItem> items;

   public DrawerAdapter(Context context, List<DrawerItem> objects) {
      super(context, R.layout.nav_drawer_list_item, objects);

      items = objects;
   }

   /**
    * Field-injected, not set by the constructor, so it must be injected before the first getView;
    * NavigationDrawerFragment does this right after constructing the adapter.
    */
   @Inject private LayoutInflater inflater;

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      DrawerItem item = items.get(position);

      // convertView is never reused, so every call inflates a fresh row and no badge or header
      // visibility carries over from another row.
      View rowView = inflater.inflate(R.layout.nav_drawer_list_item, parent, false);

      TextView title = (TextView) rowView.findViewById(R.id.itemText);

      ImageView icon = (ImageView) rowView.findViewById(R.id.drawerIcon);

      TextView notification = (TextView) rowView.findViewById(R.id.notifications);

      int text = item.getText();

      SharedPreferences preferences = BrireLorService.getPreferences();
      Utilities.instance();
      int unreadNotifications = preferences.getInt("unreadNotifications", 0);

      SharedPreferences messagePreferences = BrireLorService.getPreferences();
      Utilities.instance();
      int newMessages = messagePreferences.getInt("messageCount", 0);

      // Only the Notifications and Messages rows show a badge with their count
      if (text == R.string.Notifications && unreadNotifications > 0) {
         // For example, with unreadNotifications at 4 the Notifications row shows "4", and at 0
         // the badge falls to the GONE branch below.
         notification.setText(String.valueOf(unreadNotifications));
         notification.setVisibility(View.VISIBLE);
      } else if (text == R.string.Messages && newMessages > 0) {
         notification.setText(String.valueOf(newMessages));
         notification.setVisibility(View.VISIBLE);
      } else {
         notification.setVisibility(View.GONE);
      }

      title.setText(item.getText());

      // The header is only ever made visible here, never hidden again, which depends on each row
      // being newly inflated.
      if (item.getTitleText() != R.string.none) {
         LinearLayout navigationTitle = (LinearLayout) rowView.findViewById(R.id.navigation_title);
         TextView titleText = (TextView) navigationTitle.findViewById(R.id.navigation_title_text);
         titleText.setText(item.getTitleText());
         navigationTitle.setVisibility(View.VISIBLE);
      }

      icon.setImageResource(item.getIcon());


      return rowView;
   }
}
