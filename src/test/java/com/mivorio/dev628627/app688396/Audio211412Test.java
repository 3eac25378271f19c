/*
 * Hands Audio211412 to the base constructor, which takes every resource name from the class's
 * simple name.
 */
package com.mivorio.dev628627.app688396;

/**
 * Audio211412's jobs from the launcher: the shared audio screen scenario over this screen.
 */
public class Audio211412Test extends AudioScreenScenario {

    public Audio211412Test() {
        super(Audio211412.class);
    }
}
