package com.melbetor.melbetor.locationtracker;

import android.location.Location;
import android.os.SystemClock;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.location.DetectedActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal representation of a location, includes information that various events can provide.
 */
public class RichLocation {
  /**
   * Shared default for every instance whose activity was never set. Its confidence of 100 is what
   * dump() reports for "unknown" in that case.
   */
  public static final DetectedActivity UNKNOWN_ACTIVITY = new DetectedActivity(DetectedActivity.UNKNOWN, 100);
  // Same activity types as ActivityRecognition, but using strings instead of numbers.
  // cf https://developers.google.com/android/reference/com/google/android/gms/location/DetectedActivity
  private static final Map<Integer, String> ACTIVITY_TYPES = new HashMap<Integer, String>() {{
    put(DetectedActivity.IN_VEHICLE, "in_vehicle");
    put(DetectedActivity.WALKING, "walking");
    put(DetectedActivity.RUNNING, "running");
    put(DetectedActivity.ON_FOOT, "on_foot");
    put(DetectedActivity.ON_BICYCLE , "on_bicycle");
    put(DetectedActivity.STILL, "still");
    put(DetectedActivity.UNKNOWN, "unknown");
  }};
  /**
   * Stays null until setEvent or the copy constructor assigns it. dump() and toJson() both
   * dereference it, so it must be set before either is called.
   */
  public Event event;
  /**
   * The single-argument constructor keeps the caller's Location itself, so updateTimestamp()
   * changes that object too.
   */
  public final Location coords;
  public String uuid;
  public DetectedActivity activity = UNKNOWN_ACTIVITY;
  public double odometer;
  public boolean isCharging;

  /**
   * internal event types
   */
  public enum Event {
    MOTION_CHANGE("motionchange"),
    HEARTBEAT("heartbeat");

    private String jsValue;
    Event(String jsValue) {
      this.jsValue = jsValue;
    }

    /**
     * Convert the internal event into the event name use on JS side
     * @return name used on JS side
     */
    public String getJsValue() {
      return this.jsValue;
    }
  }

  /**
   * Creates a new instance of rich location from a GPS location
   * @param location The GPS location used
   */
  public RichLocation(Location location) {
    coords = location;
    uuid = genUUID();
  }

  /**
   * DUPLICATES a given rich location
   * Changes on the duplicated location won't affect the original one
   * @param location The rich location to copy
   */
  public RichLocation(RichLocation location) {
    // Copies the Location so that timestamp changes on the copy leave the original untouched. The
    // activity below is shared rather than copied, and the copy always gets a fresh uuid.
    coords = new Location(location.coords);
    uuid = genUUID();
    event = location.event;
    activity = location.activity;
    odometer = location.odometer;
    isCharging = location.isCharging;
  }

  /**
   * Set a custom uuid for the location
   * @param uuid
   * @return this instance
   */
  public RichLocation setUUID(String uuid) {
    this.uuid = uuid;
    return this;
  }

  /**
   * Set the event this location is linked to
   * @param event
   * @return this instance
   */
  public RichLocation setEvent(Event event) {
    // A null event is ignored, so the previous value, possibly null, is kept.
    if (event == null) {
      return this;
    }
    this.event = event;
    return this;
  }

  /**
   * Set the activity of the user when the location occurred
   * @param activity
   * @return this instance
   */
  public RichLocation setActivity(DetectedActivity activity) {
    // A null activity is ignored, which keeps the previous value or UNKNOWN_ACTIVITY.
    if (activity == null) {
      return this;
    }
    this.activity = activity;
    return this;
  }

  /**
   * Set the odometer value at the time of the location retrieval
   * @param odometer
   * @return this instance
   */
  public RichLocation setOdometer(double odometer) {
    this.odometer = odometer;
    return this;
  }

  /**
   * Set the battery charging state at the time of the location retrieval
   * @param isCharging
   * @return this instance
   */
  public RichLocation setIsCharging(boolean isCharging) {
    this.isCharging = isCharging;
    return this;
  }

  /**
   * Both clocks are stamped together so that getNanos() and the ISO timestamp in dump() describe
   * the same moment.
   */
  public void updateTimestamp() {
    coords.setTime(System.currentTimeMillis());
    if (ClockUtil.HAS_REALTIME_NANOS) {
      coords.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    }
  }

  /**
   * Returns the location age in nanoseconds
   *
   * @return the location age in nanoseconds
   */
  public long getAgeNanos() {
    // Uses whichever base getNanos() picks. When HAS_REALTIME_NANOS is set, that is elapsed
    // realtime, which wall-clock changes do not shift.
    return ClockUtil.getNanosTime() - getNanos();
  }

  /**
   * Calculates the location time in nanoseconds
   *
   * @return the location time in nanoseconds
   */
  public long getNanos() {
    // This branch must match the one in updateTimestamp and coordsFromJson. Otherwise getNanos()
    // reads an elapsed-realtime value that was never set.
    if (ClockUtil.HAS_REALTIME_NANOS) {
      return coords.getElapsedRealtimeNanos();
    }
    return ClockUtil.millisToNanos(coords.getTime());
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("RichLocation [");
    sb.append("odometer=").append(this.odometer).append(" ");
    sb.append("isCharging=").append(this.isCharging).append(" ");
    sb.append("activity=").append(this.activity).append(" ");
    sb.append("event=").append(this.event).append(" ");
    sb.append("coords=").append(this.coords);
    return sb.toString();
  }

  /**
   * Dump this location instance into a struct-like map that could be sent to JS side.
   *
   * Sample result:
   * <pre>
   * {
   *   uuid: <String>,
   *   timestamp: <String>,
   *   event: 'motionchange'
   *   odometer: <Double>,
   *   coords: {
   *     latitude: 45,
   *     longitude: -45,
   *     accuracy: 5,
   *     speed: 0,
   *     heading: 180,
   *     altitude: 69
   *   },
   *   activity: {
   *     type: <String>,
   *     confidence: <Number>
   *   },
   *   battery: {
   *     is_charging: <Boolean>
   *   }
   * }
   * </pre>
   *
   * @return A map of all RichLocation values
   */
  public WritableMap dump() {
    WritableMap result = Arguments.createMap();

    // data
    result.putString("uuid", this.uuid);
    // The timestamp always comes from wall-clock millis, even when elapsed-realtime nanos are
    // available.
    result.putString("timestamp", ClockUtil.dateToIsoString(new Date(coords.getTime())));

    WritableMap activity = this.dumpActivity();
    WritableMap coords = this.dumpCoords();
    WritableMap battery = this.dumpBattery();

    result.putMap("activity", activity);
    result.putMap("coords", coords);
    // The JS side gets the lowercase name, for example "motionchange". toJson() instead writes the
    // enum constant name, which is what Event.valueOf in fromJson expects.
    result.putString("event", event.getJsValue());
    result.putDouble("odometer", this.odometer);
    result.putMap("battery", battery);

    return result;
  }

  /**
   * Maps all location coords into a RN WritableMap.
   *
   * @return A map representation of all standard location coords
   */
  private WritableMap dumpCoords() {
    WritableMap result = Arguments.createMap();

    result.putDouble("latitude", coords.getLatitude());
    result.putDouble("longitude", coords.getLongitude());
    // Location returns floats, which are widened to double here.
    result.putDouble("accuracy", coords.getAccuracy());
    result.putDouble("speed", coords.getSpeed());
    // The key is "heading" here, but the JSON form stores the same value as "bearing".
    result.putDouble("heading", coords.getBearing());
    result.putDouble("altitude", coords.getAltitude());

    return result;
  }

  /**
   * Maps all location activity into a RN WritableMap.
   *
   * @return A map representation of all standard location activity
   */
  private WritableMap dumpActivity() {
    WritableMap result = Arguments.createMap();

    // Any type missing from ACTIVITY_TYPES is reported as "unknown".
    String activityType = ACTIVITY_TYPES.get(activity.getType());
    result.putString("type", activityType == null ? "unknown" : activityType);
    result.putInt("confidence", activity.getConfidence());

    return result;
  }

  /**
   * Maps all location battery into a RN WritableMap.
   *
   * @return A map representation of all standard location battery
   */
  private WritableMap dumpBattery() {
    WritableMap result = Arguments.createMap();

    result.putBoolean("is_charging", this.isCharging);

    return result;
  }

  /**
   * Creates a new instance of a RichLocation based on the JSON description provided.
   * @param json
   * @return A new RichLocation instance
   * @throws JSONException
   */
  public static RichLocation fromJson(JSONObject json) throws JSONException {
    // A JSONException passes through unchanged. Anything else, such as the
    // IllegalArgumentException from Event.valueOf on an unrecognised name, is wrapped so that
    // callers only need to handle JSONException.
    try {
      RichLocation location = new RichLocation(coordsFromJson(json.getJSONObject("coords")));
      // The JSON key is "isCharging", unlike "is_charging" in dump(). All six keys are required,
      // and a missing one throws.
      location.setUUID(json.getString("uuid"))
        .setEvent(Event.valueOf(json.getString("event")))
        .setActivity(activityFromJson(json.getJSONObject("activity")))
        .setOdometer(json.getDouble("odometer"))
        .setIsCharging(json.getBoolean("isCharging"));

      return location;
    } catch (JSONException e) {
      throw e;
    } catch (Exception e) {
      throw new JSONException("Unexpected error while converting json object to a RichLocation: " + e);
    }
  }

  /**
   * Dumps this RichLocation instance to a JSON object.
   * @return A new JSONObject describing this Rich location
   */
  public JSONObject toJson() {
    JSONObject json = new JSONObject();

    try {
      json.put("coords", coordsToJson());
      json.put("uuid", uuid);
      // Writes the constant name, for example MOTION_CHANGE, so that fromJson can round-trip it.
      json.put("event", event.name());
      json.put("activity", activityToJson());
      json.put("odometer", this.odometer);
      json.put("isCharging", isCharging);
    } catch (JSONException e) {
      // org.json rejects NaN and infinite numbers. An odometer or coordinate like that makes this
      // method return null instead of throwing.
      return null;
    }

    return json;
  }

  /**
   * Creates a new DetectedActivity instance from a JSON object.
   * @param json The JSON object describing the activity
   * @return A new DetectedActivity instance
   * @throws JSONException
   */
  private static DetectedActivity activityFromJson(JSONObject json) throws JSONException {
    // The type is stored as the numeric DetectedActivity code, not the string from ACTIVITY_TYPES.
    return new DetectedActivity(json.getInt("type"), json.getInt("confidence"));
  }

  /**
   * Creates a new instance of Location based on a JSON description
   * @param json The json description of the desired location
   * @return A new instace of Location
   * @throws JSONException
   */
  private static Location coordsFromJson(JSONObject json) throws JSONException {
    Location location = new Location(json.getString("provider"));

    location.setLatitude(json.getDouble("latitude"));
    location.setLongitude(json.getDouble("longitude"));
    location.setTime(json.getLong("time"));
    // elapsedRealtimeNanos is read only under the same flag that coordsToJson uses to write it.
    // JSON written without the field fails here if the flag is set.
    if (ClockUtil.HAS_REALTIME_NANOS) {
      location.setElapsedRealtimeNanos(json.getLong("elapsedRealtimeNanos"));
    }
    location.setAltitude(json.getDouble("altitude"));
    // Stored as a double in JSON and narrowed back to float, as Location expects.
    location.setSpeed((float) json.getDouble("speed"));
    location.setBearing((float) json.getDouble("bearing"));
    location.setAccuracy((float) json.getDouble("accuracy"));

    return location;
  }

  /**
   * Dumps the location coords into a JSONObject
   * @return The JSON object representing the location coords
   * @throws JSONException
   */
  private JSONObject coordsToJson() throws JSONException {
    JSONObject coordsJson = new JSONObject();

    coordsJson.put("provider", coords.getProvider());
    coordsJson.put("latitude", coords.getLatitude());
    coordsJson.put("longitude", coords.getLongitude());
    coordsJson.put("time", coords.getTime());
    if (ClockUtil.HAS_REALTIME_NANOS) {
      coordsJson.put("elapsedRealtimeNanos", coords.getElapsedRealtimeNanos());
    }
    coordsJson.put("altitude", coords.getAltitude());
    coordsJson.put("speed", coords.getSpeed());
    coordsJson.put("bearing", coords.getBearing());
    coordsJson.put("accuracy", coords.getAccuracy());

    return coordsJson;
  }

  /**
   * Converts the activity associated to the location into a JSONObject
   * @return A JSON object representing the provided DetectedActivity instance
   * @throws JSONException
   */
  private JSONObject activityToJson() throws JSONException {
    JSONObject activityJson = new JSONObject();

    activityJson.put("type", activity.getType());
    activityJson.put("confidence", activity.getConfidence());

    return activityJson;
  }

  /**
   * Generates a new UUID for the location
   * @return A new UUID
   */
  private static String genUUID()  {
    // Random per instance, so copies and parsed locations differ unless setUUID overrides the
    // value.
    return UUID.randomUUID().toString();
  }
}
