/*
 * Pairs each flight controller model with a numeric code and a display label, with lookups from
 * either back to the constant.
 */
package com.nortetor.gcssdk.protocol.type;

public enum FCUType {
	T1(1, "T1"), T1S(2, "T1-S"), T1Pro(3, "T1-Pro"),TOPD1(4, "TOP-D1"), T1A(5, "T1-A");
	
	private int no;
	private String name;
	
	private FCUType(int no, String name) {
		this.no = no;
		this.name =name;
	}
	
	/**
	 * Exact, case-sensitive match on the label, so "T1-S" gives T1S but "T1S" gives null.
	 */
	public static FCUType getType(String name){
		for(FCUType type : FCUType.values()){
			if(type.getName().equals(name)) return type;
		}
		return null;
	}
	
	public static FCUType getType(int no){
		for(FCUType type : FCUType.values()){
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
