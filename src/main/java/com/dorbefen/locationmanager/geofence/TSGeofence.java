package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular region to be notified about, made with a {@link Builder}.
 */
public class TSGeofence {
    private final String identifier;
    private final float radius;
    private final double latitude;
    private final double longitude;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    /**
     * Extras arrive already parsed from the Builder's text, so a built geofence never holds
     * invalid JSON. getExtras returns this same object.
     */
    private TSGeofence(Builder builder, JSONObject extras) {
        this.identifier = builder.identifier;
        this.radius = builder.radius;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.notifyOnEntry = builder.notifyOnEntry;
        this.notifyOnExit = builder.notifyOnExit;
        this.notifyOnDwell = builder.notifyOnDwell;
        this.loiteringDelay = builder.loiteringDelay;
        this.extras = extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    public float getRadius() {
        return radius;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean getNotifyOnEntry() {
        return notifyOnEntry;
    }

    public boolean getNotifyOnExit() {
        return notifyOnExit;
    }

    public boolean getNotifyOnDwell() {
        return notifyOnDwell;
    }

    public int getLoiteringDelay() {
        return loiteringDelay;
    }

    public JSONObject getExtras() {
        return extras;
    }

    /**
     * Thrown where the given values can't make a geofence.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    /**
     * Unset fields keep Java's defaults. A missing identifier or a radius of 0 fails build().
     * Coordinates 0, 0, every notify flag false and a loitering delay of 0 are all accepted.
     */
    public static class Builder {
        private String identifier;
        private float radius;
        private double latitude;
        private double longitude;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private String extras;

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }

        public Builder setNotifyOnExit(boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        /**
         * @param extras a JSON object's text, or null for none
         */
        public Builder setExtras(String extras) {
            this.extras = extras;
            return this;
        }

        public TSGeofence build() throws TSGeofence.Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new TSGeofence.Exception("A geofence needs an identifier");
            }
            // Written as !(radius > 0) so that NaN, which fails every comparison, is refused along
            // with zero and negative values.
            if (!(radius > 0)) {
                throw new TSGeofence.Exception("Radius must be positive: " + radius);
            }
            // The bounds are inclusive: a latitude of ±90 and a longitude of ±180 pass, while 91
            // or -181 throw. The notify flags and the loitering delay are not checked.
            if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                throw new TSGeofence.Exception("No such coordinate: " + latitude + ", " + longitude);
            }
            try {
                // Null extras give a geofence whose extras are null, not an empty object.
                return new TSGeofence(this, (extras != null) ? new JSONObject(extras) : null);
            } catch (JSONException e) {
                // Turns JSONException into the checked TSGeofence.Exception, so callers handle a
                // single failure type.
                throw new TSGeofence.Exception("Extras are no JSON object: " + e.getMessage());
            }
        }
    }
}
