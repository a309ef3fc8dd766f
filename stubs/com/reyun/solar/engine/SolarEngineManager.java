// Stand-in for SolarEngine (not served on Maven Central): only the members ReLiUtil calls; an
// attribution service, so nothing leaves the device. It keeps what it is given in public fields
// and prints one line per call to System.out.
package com.reyun.solar.engine;

import android.content.Context;
import com.reyun.solar.engine.infos.SELoginEventModel;
import com.reyun.solar.engine.infos.SEOrderEventModel;
import com.reyun.solar.engine.infos.SERegisterEventModel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONObject;

public class SolarEngineManager {
    private static final SolarEngineManager INSTANCE = new SolarEngineManager();

    /** A custom event given to track(eventName, properties). */
    public static final class CustomEvent {
        public final String eventName;
        public final JSONObject properties;

        CustomEvent(String eventName, JSONObject properties) {
            this.eventName = eventName;
            this.properties = properties;
        }
    }

    private final String distinctId = UUID.randomUUID().toString();

    public String channel;
    public String preInitAppKey;
    public String appKey;
    public SolarEngineConfig config;
    public String accountId;
    /** Every tracked event in call order: the SE*EventModel objects and CustomEvent entries. */
    public final List<Object> events = new ArrayList<>();

    public static SolarEngineManager getInstance() {
        return INSTANCE;
    }

    public void setChannel(String channel) {
        System.out.println("SolarEngine.setChannel channel=" + channel);
        this.channel = channel;
    }

    public void preInit(Context context, String appKey) {
        System.out.println("SolarEngine.preInit appKey=" + appKey);
        this.preInitAppKey = appKey;
    }

    public void initialize(Context context, String appKey, SolarEngineConfig config,
            OnInitializationCallback callback) {
        System.out.println("SolarEngine.initialize appKey=" + appKey
                + " logEnabled=" + (config != null && config.logEnabled) + " code=0");
        this.appKey = appKey;
        this.config = config;
        if (callback != null) {
            callback.onInitializationCompleted(0);
        }
    }

    public String getDistinctId() {
        System.out.println("SolarEngine.getDistinctId distinctId=" + distinctId);
        return distinctId;
    }

    public void login(String accountId) {
        System.out.println("SolarEngine.login accountId=" + accountId);
        this.accountId = accountId;
    }

    public void trackAppRegister(SERegisterEventModel model) {
        System.out.println("SolarEngine.trackAppRegister registerType=" + model.registerType
                + " status=" + model.registerStatus + " params=" + model.customProperties);
        events.add(model);
    }

    public void trackAppLogin(SELoginEventModel model) {
        System.out.println("SolarEngine.trackAppLogin loginType=" + model.loginType
                + " status=" + model.loginStatus + " params=" + model.customProperties);
        events.add(model);
    }

    public void trackOrder(SEOrderEventModel model) {
        System.out.println("SolarEngine.trackOrder orderId=" + model.orderId + " total=" + model.payAmount
                + " currency=" + model.currencyType + " payType=" + model.payType
                + " status=" + model.status + " params=" + model.customProperties);
        events.add(model);
    }

    public void track(String eventName, JSONObject properties) {
        System.out.println("SolarEngine.track event=" + eventName + " params=" + properties);
        events.add(new CustomEvent(eventName, properties));
    }
}
