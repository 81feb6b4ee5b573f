/*
 * Names the hardware modules by label; a module is found by a text containing its label or by its
 * declaration position.
 */
package com.nortetor.gcssdk.protocol.type;

public enum ModuleType {
	FCU("FCU"),ProIMU("Pro-IMU"),GMU("GMU"),LIU("LIU"),OSD("OSD"),DLU("DLU"),PMU("PMU"),SIMU("S-IMU"),DGPS("DGPS"),DCU("DCU"),FIRU("FIRU");

	private String name;
	
	private ModuleType(String name) {
		this.name =name;
	}
	
	/**
	 * Returns the first constant in declaration order whose label appears anywhere in name, so
	 * "FCU-V2" gives FCU; a null name throws.
	 */
	public static ModuleType getType(String name){
		for(ModuleType type : ModuleType.values()){
			if(name.contains(type.getName())) return type;
		}
		return null;
	}
	
	public static ModuleType getType(int no){
		for(ModuleType type : ModuleType.values()){
			if(type.ordinal() == no) return type;
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
