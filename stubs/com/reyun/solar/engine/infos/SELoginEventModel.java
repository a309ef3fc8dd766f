// Stand-in for SolarEngine (not served on Maven Central): the login event model ReLiUtil builds;
// it only keeps its constructor arguments.
package com.reyun.solar.engine.infos;

import org.json.JSONObject;

public class SELoginEventModel {
    public final String loginType;
    public final String loginStatus;
    public final JSONObject customProperties;

    public SELoginEventModel(String loginType, String loginStatus, JSONObject customProperties) {
        this.loginType = loginType;
        this.loginStatus = loginStatus;
        this.customProperties = customProperties;
    }
}
