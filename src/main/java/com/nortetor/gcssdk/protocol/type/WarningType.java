/*
 * Enumerates warning categories as plain constants with no codes or labels.
 */
package com.nortetor.gcssdk.protocol.type;

public enum WarningType {
	LV1,LV2,FAIL_SAFE,LIMIT_HEIGHT,BAD_GPS,BAD_IMU,BAD_AIR_PRESSURE,BAD_MAGNESS,VIBRATION_OVER_LOAD;
}
