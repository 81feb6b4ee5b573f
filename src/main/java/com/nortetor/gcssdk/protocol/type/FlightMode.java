/*
 * Enumerates the flight modes as plain constants with no codes attached.
 */
package com.nortetor.gcssdk.protocol.type;

public enum FlightMode {
	STABILIZE,//增稳
	ACRO,//特技
	LOITER,// 定点
	CIRCLE,
	GUIDED,
	AUTO,
	RTL,
	TAKE_OFF,
	LAND,
	HYBRID,
	AUTO_AB,
	FREIGHT,
}
