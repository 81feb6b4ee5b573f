/*
 * Pairs each device kind with a numeric code and a text label, with lookups from either back to
 * the constant.
 */
package com.nortetor.gcssdk.protocol.type;

public enum DeviceType {
	PUMP(0, "PUMP"),Liquid(1, "Liquid"),LIDAR(2, "LIDAR"),FLOW(3, "FLOW");

	private int no;
	private String name;
	
	private DeviceType(int no, String name) {
		this.no = no;
		this.name =name;
	}
	
	/**
	 * Both lookups scan values() in order and return null on no match; the name match is exact, so
	 * "pump" gives null.
	 */
	public static DeviceType getType(String name){
		for(DeviceType type : DeviceType.values()){
			if(type.getName().equals(name)) return type;
		}
		return null;
	}
	
	public static DeviceType getType(int no){
		for(DeviceType type : DeviceType.values()){
			if(type.no == no) return type;
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}

}
