// Stand-in for the MSA OAID SDK (not served on Maven Central): the 1.x InitSdk listener, a single
// method so MJOAID1Util's lambda converts to it. Kept apart from the 2.x
// com.bun.miitmdid.interfaces.IIdentifierListener, which has a different shape.
package com.bun.miitmdid.core;

import com.bun.miitmdid.interfaces.IdSupplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
