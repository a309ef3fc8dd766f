// Stand-in for the MSA OAID SDK (not served on Maven Central): the 2.x InitSdk listener, a single
// method so OaidUtil's lambda converts to it.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
