// Stand-in for SolarEngine (not served on Maven Central): the initialize callback ReLiUtil passes
// as a lambda; an attribution service, so nothing leaves the device.
package com.reyun.solar.engine;

public interface OnInitializationCallback {
    void onInitializationCompleted(int code);
}
