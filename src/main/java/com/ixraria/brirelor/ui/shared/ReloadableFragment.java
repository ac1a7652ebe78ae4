package com.ixraria.brirelor.ui.shared;

/**
 * Fragments that BrireLorActivity asks to load their data again, for example after a notation
 * was edited.
 */
public interface ReloadableFragment {
    void reload();
}
