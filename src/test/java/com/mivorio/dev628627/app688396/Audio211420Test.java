/*
 * Hands Audio211420 to the base constructor, which takes every resource name from the class's
 * simple name.
 */
package com.mivorio.dev628627.app688396;

/**
 * Audio211420's jobs from the launcher: the shared audio screen scenario over this screen.
 */
public class Audio211420Test extends AudioScreenScenario {

    public Audio211420Test() {
        super(Audio211420.class);
    }
}
