// Stand-in for Walle (not served on Maven Central): the channel info WalleChannelReader reads.
package com.meituan.android.walle;

import java.util.Map;

public class ChannelInfo {
    private final String channel;
    private final Map<String, String> extraInfo;

    public ChannelInfo(String channel, Map<String, String> extraInfo) {
        this.channel = channel;
        this.extraInfo = extraInfo;
    }

    /** The "channel" entry of the payload, or null when it has none. */
    public String getChannel() {
        return channel;
    }

    /** Every other string entry of the payload. */
    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }
}
