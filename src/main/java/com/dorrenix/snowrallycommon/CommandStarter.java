/*
 * A Runnable that passes its GenericApp to the static GenericApp.handleCommandLine when it runs.
 */
package com.dorrenix.snowrallycommon;

/** Carries out the launch command line once the application has started. */
final class CommandStarter implements Runnable {
    private GenericApp app;

    CommandStarter(GenericApp app) {
        this.app = app;
    }

    public void run() {
        GenericApp.handleCommandLine(app);
    }
}
