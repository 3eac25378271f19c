/*
 * Hands Audio211417 to the base constructor, which takes every resource name from the class's
 * simple name.
 */
package com.mivorio.dev628627.app688396;

/**
 * Audio211417's jobs from the launcher: the shared audio screen scenario over this screen.
 */
public class Audio211417Test extends AudioScreenScenario {

    public Audio211417Test() {
        super(Audio211417.class);
    }
}
