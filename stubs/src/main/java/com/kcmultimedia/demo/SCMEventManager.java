/*
 * Stand-in for com.kcmultimedia.demo.SCMEventManager of a Windows service control bridge that
 * cannot be had; only what com.dordarex.rmicfg.ServerFactoryImpl uses. A program started from
 * the command line runs under no service control manager, so no event ever comes: listeners
 * are accepted and never called.
 */
package com.kcmultimedia.demo;

/**
 * Hands the control events of the service control manager to the registered listeners.
 */
public class SCMEventManager {

    private static final SCMEventManager instance = new SCMEventManager();

    private SCMEventManager() {}

    public static SCMEventManager getInstance() {
        return instance;
    }

    public void addSCMEventListener(SCMEventListener listener) {
    }
}
