/*
 * Immutable drawer row made of three resource ids: label string, icon drawable, and header string,
 * with R.string.none meaning no header.
 */
package com.ixraria.brirelor.ui.shared;

public class DrawerItem {

   private final int text;
   private final int icon;
   private final int titleText;

   public DrawerItem(int text, int icon, int titleText){
      this.text = text;
      this.icon = icon;
      this.titleText = titleText;

   }

   public int getText() {
      return text;
   }

   public int getIcon() {
      return icon;
   }

   public int getTitleText() {
      return titleText;
   }
}
