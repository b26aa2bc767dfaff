/*
 * Callback that receives a command's status and, when present, measurements keyed by scan mode;
 * DeviceResult holds that same pair.
 */
package com.dalsatra.universalsdk

interface OnDeviceResultListener {
  class DeviceResult internal constructor(val status: CommandStatus, val measurements: Map<ScanMode, IMeasurementData>? = null)
  
  fun onDeviceResult(status: CommandStatus, measurements: Map<ScanMode, IMeasurementData>? = null)
}
