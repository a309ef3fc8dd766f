// Stand-in for SolarEngine (not served on Maven Central): the register event model ReLiUtil
// builds; it only keeps its constructor arguments.
package com.reyun.solar.engine.infos;

import org.json.JSONObject;

public class SERegisterEventModel {
    public final String registerType;
    public final String registerStatus;
    public final JSONObject customProperties;

    public SERegisterEventModel(String registerType, String registerStatus, JSONObject customProperties) {
        this.registerType = registerType;
        this.registerStatus = registerStatus;
        this.customProperties = customProperties;
    }
}
