/*
 * Stand-in for com.kcmultimedia.demo.SCMEvent of a Windows service control bridge that cannot
 * be had; only what com.dordarex.rmicfg.ServerFactoryImpl uses.
 */
package com.kcmultimedia.demo;

/**
 * A control event of the service control manager, e.g. a stop of the service.
 */
public class SCMEvent {

    private final int id;

    public SCMEvent(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
