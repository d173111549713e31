/*
 * Stand-in for com.kcmultimedia.demo.SCMEventListener of a Windows service control bridge that
 * cannot be had; only what com.dordarex.rmicfg.ServerFactoryImpl uses.
 */
package com.kcmultimedia.demo;

/**
 * Receives the control events of the service control manager.
 */
public interface SCMEventListener {

    void handleSCMEvent(SCMEvent event);
}
