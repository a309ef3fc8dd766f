// Stand-in for SolarEngine (not served on Maven Central): the attribution listener ReLiUtil
// implements; an attribution service, so nothing leaves the device and it is never called here.
package com.reyun.solar.engine;

import org.json.JSONObject;

public interface OnAttributionListener {
    void onAttributionSuccess(JSONObject attribution);

    void onAttributionFail(int errorCode);
}
