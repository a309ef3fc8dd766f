// Stand-in for the Bilibili game SDK (not served on Maven Central): the player confirmed leaving
// the game. See com.bsgamesdk.android.BSGameSdk.
package com.bsgamesdk.android.callbacklistener;

public interface ExitCallbackListener {
    void onExit();
}
