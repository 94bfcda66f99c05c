/*
 * Stand-in for the Baidu navigation SDK's route node: a point given by longitude and latitude,
 * either of which may be missing.
 */
package com.baidu.navisdk.adapter;

public class BNRoutePlanNode {
    private final Double longitude;
    private final Double latitude;

    private BNRoutePlanNode(Double longitude, Double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public static class Builder {
        private Double longitude;
        private Double latitude;

        public Builder longitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder latitude(Double latitude) {
            this.latitude = latitude;
            return this;
        }

        public BNRoutePlanNode build() {
            return new BNRoutePlanNode(longitude, latitude);
        }
    }
}
