/* Stand-in for UXCam's configuration (see com.uxcam.UXCam and README). */
package com.uxcam.datamodel;

public class UXConfig {

    private final String appKey;

    private UXConfig(String appKey) {
        this.appKey = appKey;
    }

    public static class Builder {
        private final String appKey;

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        public UXConfig build() {
            return new UXConfig(appKey);
        }
    }
}
