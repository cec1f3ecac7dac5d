/*
 * Error states for an account; ImsInfo starts each record at OK.
 */
package com.cylatra.service.enums;

public enum ImsError {
	OK, 
	DISCONNECTED, 
	WRONG_PASSWORD,	
}
