/*
 * Holds a constant action string for other code to reference.
 */
package com.pribenia.sdk.core.constant

object CommonConfig {

    const val ACTION_GAME_MAIN = "com.pribenia.action.main"

}
