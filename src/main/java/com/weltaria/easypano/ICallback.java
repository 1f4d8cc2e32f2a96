/*
 * Serializable action run against a given Context, with a string constant CALL.
 */
package com.weltaria.easypano;

import android.content.Context;

import java.io.Serializable;

public interface ICallback extends Serializable {

	String CALL ="CALL";
	
	void call(Context context);
}
