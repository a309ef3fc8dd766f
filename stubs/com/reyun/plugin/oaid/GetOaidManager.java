// Stand-in for SolarEngine's OAID plugin (not served on Maven Central): only the members ReLiUtil
// calls; it keeps the OAID it is given, so nothing leaves the device.
package com.reyun.plugin.oaid;

public class GetOaidManager {
    private static final GetOaidManager INSTANCE = new GetOaidManager();

    /** The last OAID given to setOaid, or null. */
    public String oaid;

    public static GetOaidManager getInstance() {
        return INSTANCE;
    }

    public void setOaid(String oaid) {
        System.out.println("GetOaidManager.setOaid oaid=" + oaid);
        this.oaid = oaid;
    }
}
