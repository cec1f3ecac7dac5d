/*
 * Each sort order holds one contact comparator, built once when the enum loads from the same three
 * comparators in a different order. NAME leads with NameComparator, STATUS with StatusComparator
 * and ACCOUNT with ProtocolComparator.
 */
package com.cylatra.service.enums;

import com.cylatra.service.contacts.ContactInfo;
import com.cylatra.service.sort.LevelComparator;
import com.cylatra.service.sort.NameComparator;
import com.cylatra.service.sort.ProtocolComparator;
import com.cylatra.service.sort.StatusComparator;

import java.util.Comparator;

public enum Sort {
	NAME(
			new LevelComparator<ContactInfo>(
					new NameComparator(), 
					new StatusComparator(), 
					new ProtocolComparator()
			)
		), 
	STATUS(
			new LevelComparator<ContactInfo>(
					new StatusComparator(), 
					new NameComparator(), 
					new ProtocolComparator()
			)
		), 		
	ACCOUNT(
			new LevelComparator<ContactInfo>(
					new ProtocolComparator(), 
					new StatusComparator(), 
					new NameComparator()
			)
		);

	/**
	 * Returns the same instance on every call, shared by all callers.
	 */
	public Comparator<ContactInfo> comparator() {
		return comparator;
	}
	
	private Sort(Comparator<ContactInfo> comparator) {
		this.comparator = comparator;
	}
	
	private Comparator<ContactInfo> comparator;
}
