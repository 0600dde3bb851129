package com.melbetor.testing;

import java.security.Permission;

/**
 * Runs code that may call System.exit and keeps the exit from ending the test run. It stands outside
 * com.melbetor.melbetor, which Robolectric instruments: an instrumented security manager would call
 * back into itself.
 */
@SuppressWarnings("removal")
public final class ExitTrap extends SecurityManager {
    private Integer mStatus;

    @Override
    public void checkPermission(Permission permission) {
    }

    @Override
    public void checkExit(int status) {
        mStatus = status;
        throw new SecurityException("System.exit");
    }

    /** Runs the code; returns the status it exited with, or null when it did not exit. */
    public static Integer run(Runnable code) {
        ExitTrap trap = new ExitTrap();
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(trap);
        try {
            code.run();
        } catch (SecurityException e) {
            if (trap.mStatus == null) {
                throw e;
            }
        } finally {
            System.setSecurityManager(before);
        }
        return trap.mStatus;
    }
}
