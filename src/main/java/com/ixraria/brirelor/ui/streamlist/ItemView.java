package com.ixraria.brirelor.ui.streamlist;

/**
 * Where a notation row is shown: the notation details screen, the friends stream or a diary day
 * page. The handlers pick the row layout and the details they show from it.
 */
public enum ItemView {
    Details, Stream, Day
}
