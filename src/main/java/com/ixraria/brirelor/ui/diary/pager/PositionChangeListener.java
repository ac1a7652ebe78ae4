package com.ixraria.brirelor.ui.diary.pager;

/**
 * Implemented by the diary host so the bar and date pages can move the diary pagers to the day
 * index they were tapped on.
 */
public interface PositionChangeListener {
    void changePosition(int position);
}
