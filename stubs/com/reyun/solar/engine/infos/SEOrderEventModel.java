// Stand-in for SolarEngine (not served on Maven Central): the order event model ReLiUtil builds;
// it only keeps its constructor arguments.
package com.reyun.solar.engine.infos;

import org.json.JSONObject;

public class SEOrderEventModel {
    public final String orderId;
    public final double payAmount;
    public final String currencyType;
    public final String payType;
    public final String status;
    public final JSONObject customProperties;

    public SEOrderEventModel(String orderId, double payAmount, String currencyType, String payType,
            String status, JSONObject customProperties) {
        this.orderId = orderId;
        this.payAmount = payAmount;
        this.currencyType = currencyType;
        this.payType = payType;
        this.status = status;
        this.customProperties = customProperties;
    }
}
