/*
 * Lists the supported rotor layouts and maps each one to a localized display label from Android
 * string resources, so getName needs a Context.
 */
package com.nortetor.gcssdk.protocol.type;

import android.content.Context;

import com.nortetor.gcssdk.R;

public enum CopterType {
	Quad_P, Quad_X, Hex_Y6, Hex_Y6R, Hex_P, Hex_X, Oct_P, Oct_X, Oct_2X,Oct_6X, Hex_4P;
	
	public String getName(Context context){
		// Stays empty only for a constant without a case below; every constant has one, so each
		// call returns a resource string.
		String name = "";
		switch (this) {
			case Quad_P: name = context.getString(R.string.quad_rotor_i); break;
			case Quad_X: name = context.getString(R.string.quad_rotor_x); break;
			case Hex_Y6: name = context.getString(R.string.hexa_rotor_y); break;
			case Hex_Y6R: name = context.getString(R.string.hexa_rotor_iy); break;
			case Hex_P: name = context.getString(R.string.hexa_rotor_i); break;
			case Hex_X: name = context.getString(R.string.hexa_rotor_v); break;
			case Hex_4P: name = context.getString(R.string.allotype_i); break;
			case Oct_P: name = context.getString(R.string.octo_rotor_i); break;
			case Oct_X: name = context.getString(R.string.octo_rotor_v); break;
			case Oct_2X: name = context.getString(R.string.octo_rotor_x); break;
			case Oct_6X: name = context.getString(R.string.allotype_x); break;
			default:
				break;
		}
		
		return name;
	}
}
