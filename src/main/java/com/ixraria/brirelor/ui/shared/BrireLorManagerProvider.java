package com.ixraria.brirelor.ui.shared;

import com.ixraria.brirelor.logic.service.BrireLorManager;

/**
 * Implemented by host activities so their fragments can reach the one shared BrireLorManager.
 */
public interface BrireLorManagerProvider {
    public BrireLorManager getBrireLorManager();

}
