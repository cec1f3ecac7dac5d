/*
 * Names four contact grouping modes; the enum carries no data or behavior.
 */
package com.cylatra.service.enums;

public enum Grouping {
	ACCOUNT,
	STATUS,
	DISABLE,
	NAMED,
}
