package com.melbetor.melbetor.locationtracker;

/**
 * Interface to deliver location results to interested parties.
 */
public interface RichLocationCallback {
  /**
   * Called when a location is available.
   * @param locations The locations received
   */
  void onLocationResult(RichLocationResult locations);
}
