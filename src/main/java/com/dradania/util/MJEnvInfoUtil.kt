package com.dradania.util

import com.pribenia.sdk.core.util.MJLog

object MJEnvInfoUtil {
    /**
     * The same switch as the SDK's log: the debug.tag.mj.log system property.
     */
    @JvmStatic
    fun IsLogEnable(): Boolean {
        return MJLog.IsLogEnable()
    }
}
