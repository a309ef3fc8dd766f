// Stand-in for Reyun TrackingIO (not served on Maven Central): only the members ReyunUtil calls;
// an attribution service, so nothing leaves the device. It keeps what it is given in public static
// fields and prints one line per call to System.out.
package com.reyun.tracking.sdk;

import android.app.Application;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracking {

    /** One reported call: kind is "register", "login", "order" or "event". */
    public static final class Event {
        public final String kind;
        /** The account id, order id or event name. */
        public final String name;
        /** Only set for orders. */
        public final String currency;
        /** Only set for orders. */
        public final float amount;
        public final Map<String, Object> params;

        Event(String kind, String name, String currency, float amount, Map<String, Object> params) {
            this.kind = kind;
            this.name = name;
            this.currency = currency;
            this.amount = amount;
            this.params = params;
        }
    }

    public static String preInitAppKey;
    public static InitParameters initParameters;
    /** Every register, login, order and event call, in call order. */
    public static final List<Event> events = new ArrayList<>();

    public static void preInit(Context context, String appKey) {
        System.out.println("Tracking.preInit appKey=" + appKey);
        preInitAppKey = appKey;
    }

    public static void initWithKeyAndChannelId(Application application, InitParameters parameters) {
        System.out.println("Tracking.initWithKeyAndChannelId appKey=" + parameters.appKey
                + " channelId=" + parameters.channelId + " oaid=" + parameters.oaid
                + " installParams=" + parameters.installParams + " startupParams=" + parameters.startupParams);
        initParameters = parameters;
    }

    public static void setRegisterWithAccountID(String accountId, Map<String, Object> params) {
        System.out.println("Tracking.setRegisterWithAccountID accountId=" + accountId + " params=" + params);
        events.add(new Event("register", accountId, null, 0f, params));
    }

    public static void setLoginSuccessBusiness(String accountId, Map<String, Object> params) {
        System.out.println("Tracking.setLoginSuccessBusiness accountId=" + accountId + " params=" + params);
        events.add(new Event("login", accountId, null, 0f, params));
    }

    public static void setOrder(String orderId, String currency, float amount, Map<String, Object> params) {
        System.out.println("Tracking.setOrder orderId=" + orderId + " currency=" + currency
                + " amount=" + amount + " params=" + params);
        events.add(new Event("order", orderId, currency, amount, params));
    }

    public static void setEvent(String eventName, Map<String, Object> params) {
        System.out.println("Tracking.setEvent event=" + eventName + " params=" + params);
        events.add(new Event("event", eventName, null, 0f, params));
    }
}
