/*
 * Hands Audio211418 to the base constructor, which takes every resource name from the class's
 * simple name.
 */
package com.mivorio.dev628627.app688396;

/**
 * Audio211418's jobs from the launcher: the shared audio screen scenario over this screen.
 */
public class Audio211418Test extends AudioScreenScenario {

    public Audio211418Test() {
        super(Audio211418.class);
    }
}
