package com.melbetor.melbetor.locationtracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data object that contains a set of rich locations.
 */
public class RichLocationResult {
  /**
   * Kept in insertion order, so the last element is the most recently added location.
   */
  private List<RichLocation> locations = new ArrayList<>();

  /**
   * Convenient method to create a RichLocationResult with only one location inside of it. This way
   * we can keep the same RichLocationResult implementation for different use cases
   *
   * @param location The location to add in the RichLocationResult instance
   * @return A new RichLocationResult instance
   */
  public static RichLocationResult createSingle(RichLocation location) {
    RichLocationResult result = new RichLocationResult();
    result.add(location);
    return result;
  }

  /**
   * Creates a new RichLocationResult instance containing the provided RichLocation objects.
   *
   * @param richLocations The rich locations to be added to the RichLocationResult instance
   * @return A new RichLocationResult instance
   */
  public static RichLocationResult create(List<RichLocation> richLocations) {
    RichLocationResult result = new RichLocationResult();

    // Elements are added as given, including any null entries, and the list must not be null.
    for (RichLocation location : richLocations) {
      result.add(location);
    }

    return result;
  }

  /**
   * Returns all the locations contained in this RichLocationResult instance
   *
   * @return All recorded rich locations
   */
  public List<RichLocation> getLocations() {
    // Returns the internal list itself, so changes made by the caller change this result.
    return locations;
  }

  /**
   * Returns the last rich location in this RichLocationResult instance
   *
   * @return The last rich location recorded
   */
  public RichLocation getLastLocation() {
    // Returns null for an empty result, so callers must check before use.
    if (locations.isEmpty()) {
      return null;
    }

    return locations.get(locations.size() - 1);
  }

  /**
   * Adds a rich location in this RichLocationResult instance
   *
   * @param location The rich location to be added to the list
   */
  public void add(RichLocation location) {
    locations.add(location);
  }

  /**
   * Dumps all recorded locations in a JSON object
   *
   * @return The RichLocationResult instance as a JSON object
   */
  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    JSONArray jsonLocations = new JSONArray();

    for (RichLocation location : locations) {
      // RichLocation.toJson() can return null. That entry still takes a slot in the array, and
      // fromJson fails when it reaches it.
      jsonLocations.put(location.toJson());
    }

    json.put("locations", jsonLocations);

    return json;
  }

  /**
   * Converts a JSON object to a RichLocationResult object
   *
   * @param json The json containing locations
   * @return A new RichLocationResult instance
   * @throws JSONException
   */
  public static RichLocationResult fromJson(JSONObject json) throws JSONException {
    RichLocationResult result = new RichLocationResult();
    JSONArray jsonLocations = json.getJSONArray("locations");

    // A single bad entry aborts the whole parse. No partial result is returned.
    for (int i = 0; i < jsonLocations.length(); i++) {
      result.add(RichLocation.fromJson(jsonLocations.getJSONObject(i)));
    }

    return result;
  }
}
