/*
 * Checked exception that carries only a message string and no cause.
 */
package com.cylatra.kernel;

public class CouldNotAutorizateException extends Exception {

	public CouldNotAutorizateException(String message){
		super(message);
	}

}
