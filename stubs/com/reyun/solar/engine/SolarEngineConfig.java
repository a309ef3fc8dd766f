// Stand-in for SolarEngine (not served on Maven Central): only the members ReLiUtil calls; an
// attribution service, so nothing leaves the device. The config just keeps what it is given.
package com.reyun.solar.engine;

public class SolarEngineConfig {
    public final boolean logEnabled;
    public OnAttributionListener attributionListener;

    private SolarEngineConfig(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void setOnAttributionListener(OnAttributionListener listener) {
        this.attributionListener = listener;
    }

    public static class Builder {
        private boolean logEnabled;

        public Builder logEnabled() {
            logEnabled = true;
            return this;
        }

        public SolarEngineConfig build() {
            return new SolarEngineConfig(logEnabled);
        }
    }
}
