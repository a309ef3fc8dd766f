// Stand-in for the MSA OAID SDK (not served on Maven Central): the id supplier handed to the
// InitSdk listeners (1.x and 2.x forms). This stand-in never makes one; only a test sets one.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    boolean isLimited();

    boolean isSupportRequestOAIDPermission();

    String getOAID();
}
