/*
 * Maps the integer status returned by the OAID SDK's init call to named constants. OaidUtil looks
 * codes up with fromCode and counts only the two INFO values as success.
 */
package com.pribenia.sdk.core.oaid

enum class InitOAIDCode(private val code: Int, private val des: String) {

  INIT_INFO_RESULT_OK(1008610, "调用成功，获取接口是同步的"),
  INIT_INFO_RESULT_DELAY(1008614, "调用成功，获取接口是异步的"),

  INIT_ERROR_CERT_ERROR(1008616, "证书未初始化或证书无效"),
  INIT_ERROR_MANUFACTURER_NOSUPPORT(1008611, "不支持的厂商"),
  INIT_ERROR_DEVICE_NOSUPPORT(1008612, "不支持的设备"),
  INIT_ERROR_LOAD_CONFIGFILE(1008613, "加载配置文件出错"),
  INIT_ERROR_SDK_CALL_ERROR(1008615, "sdk 调用出错"),
  ;

  fun getCode(): Int {
    return code
  }

  override fun toString(): String {
    return "Code: $code, $des"
  }

  companion object {
    /**
     * This scans every constant in turn. An unlisted code gives null, which OaidUtil treats as
     * failure.
     */
    fun fromCode(code: Int): InitOAIDCode? {
      for (initOAIDCode in values()) {
        if (initOAIDCode.getCode() == code) {
          return initOAIDCode
        }
      }
      return null
    }
  }

}
