/*
 * Hands Audio211419 to the base constructor, which takes every resource name from the class's
 * simple name.
 */
package com.mivorio.dev628627.app688396;

/**
 * Audio211419's jobs from the launcher: the shared audio screen scenario over this screen.
 */
public class Audio211419Test extends AudioScreenScenario {

    public Audio211419Test() {
        super(Audio211419.class);
    }
}
