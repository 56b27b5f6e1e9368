// Stand-in for Google Play services' LocationRequest: the builder's settings that the app sets.
package com.google.android.gms.location;

public final class LocationRequest {
    private final int priority;
    private final long minUpdateIntervalMillis;
    private final float minUpdateDistanceMeters;

    private LocationRequest(Builder b) {
        priority = b.priority;
        minUpdateIntervalMillis = b.minUpdateIntervalMillis;
        minUpdateDistanceMeters = b.minUpdateDistanceMeters;
    }

    public int getPriority() {
        return priority;
    }

    public long getMinUpdateIntervalMillis() {
        return minUpdateIntervalMillis;
    }

    public float getMinUpdateDistanceMeters() {
        return minUpdateDistanceMeters;
    }

    public static final class Builder {
        private final int priority;
        private long minUpdateIntervalMillis;
        private float minUpdateDistanceMeters;

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.minUpdateIntervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            minUpdateIntervalMillis = millis;
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float meters) {
            minUpdateDistanceMeters = meters;
            return this;
        }

        /** LocationManager has no such wait: it reports what the provider gives. */
        public Builder setWaitForAccurateLocation(boolean wait) {
            // The argument is dropped and the built request keeps no such setting, whereas the
            // Play services builder records it on the request.
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
