// Stand-in for the MSA OAID SDK (not served on Maven Central): the requestOAIDPermission callback
// OaidUtil implements.
package com.bun.miitmdid.interfaces;

import java.util.List;

public interface IPermissionCallbackListener {
    void onGranted(String[] permissions);

    void onDenied(List<String> permissions);

    void onAskAgain(List<String> permissions);
}
