// Stand-in for Reyun TrackingIO (not served on Maven Central): the init parameters ReyunUtil
// fills in, as plain public fields.
package com.reyun.tracking.sdk;

import java.util.Map;

public class InitParameters {
    public String appKey;
    public String channelId;
    public String oaid;
    public Map<String, Object> installParams;
    public Map<String, Object> startupParams;
}
