/*
 * Checked exception whose message carries an error code such as ERR_PERMISSIONS.
 */
package com.melbetor.melbetor.locationtracker;

public class LocationTrackerException extends Exception {

    public LocationTrackerException(String message) {
        super(message);
    }
}
