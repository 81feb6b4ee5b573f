/*
 * Result codes whose number is the declaration position, so reordering constants changes what each
 * number means.
 */
package com.nortetor.gcssdk.protocol.type;

public enum MAV_RESULT {

	
	MAV_RESULT_ACCEPTED,
	 MAV_RESULT_TEMPORARILY_REJECTED,
	 MAV_RESULT_DENIED,
	 MAV_RESULT_UNSUPPORTED,
	 MAV_RESULT_CRC_ERROR,
	 MAV_RESULT_GET,
	 MAV_RESULT_ENUM_END,
	 ;
	
	/**
	 * Example: 0 gives MAV_RESULT_ACCEPTED, 2 gives MAV_RESULT_DENIED, and 7 or a negative number
	 * gives null.
	 */
	public static MAV_RESULT getType(int no){
		for(MAV_RESULT type : MAV_RESULT.values()){
			if(type.ordinal() == no) return type;
		}
		return null;
	}
}
