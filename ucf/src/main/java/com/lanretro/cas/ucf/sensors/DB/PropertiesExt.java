package com.lanretro.cas.ucf.sensors.DB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

public class PropertiesExt extends Properties {

	private static final long serialVersionUID = 1L;
	private HashMap<String/*prefix*/,LinkedHashSet<String/*FullKeyName*/>> propNamesSubset; 


	/**
	 *  For example,  take below example, and assumed that current 'startingString' is: "A4.B2.C1"
	 * 			we'd return "A4.B2.C1.D3" and "A4.B2.C1.D4", but not the subkeys of "A4.B2.C1.D3" and "A4.B2.C1.D4" 
	 *
	 *A1: value1
	 *A1.B1: value2
	 *A1.B1.C1: value3
	 *A4.B2.C1.D3: value3x
	 *A4.B2.C1.D3.E1: value3xx
	 *A4.B2.C1.D4: value3xxx
	 *A4.B2.C1.D4.E1: value3xxxx
	 *A10.B3: value3yy
	 *
	 * @param startingString
	 * @return a set of first level subkeys, or null if no key starts with startingString.
	 */
	public LinkedHashSet<String> getDistinctChildKeyNameSet(final String startingString) {

		// Never null; with no match the loop is skipped and null is returned.
		LinkedHashSet<String> allPossibleKeyNames = getKeyNameSetStartingWith(startingString);		
		/*taking example above, allPossibleKeyNames = { A4.B2.C1.D3, A4.B2.C1.D3.E1, A4.B2.C1.D4, A4.B2.C1.D4.E1 }*/
		LinkedHashSet<String> subkeys = null; /*set by next lines*/
		for (String aFullKeyName:allPossibleKeyNames) {
			// Search starts one character past the prefix, skipping its separating dot. For prefix
			// "A4.B2.C1" (length 8) and key "A4.B2.C1.D3.E1", the search starts at 9, finds the
			// dot at 11 and yields "A4.B2.C1.D3".
			int nextLevelDotPos = aFullKeyName.indexOf(".", startingString.length()+1);
			/* a key without a deeper level is itself the child key */
			String childKeyname = nextLevelDotPos < 0 ? aFullKeyName : aFullKeyName.substring(0, nextLevelDotPos);
			// Created lazily, so a prefix with no matching keys gives null.
			if (subkeys == null) subkeys = new LinkedHashSet<String>();
			subkeys.add(childKeyname);
		}		
		
		return subkeys;
	}



	private LinkedHashSet<String> getKeyNameSetStartingWith(final String startingString) {	
		// Only non-null sets are cached, so null here means the prefix was not looked up yet.
		if (propNamesSubset != null) {/* value could have been fetched already*/
			LinkedHashSet<String> someKeyNames = propNamesSubset.get(startingString);
			if (someKeyNames != null) return someKeyNames;
		}

		Enumeration<?> allPropertyNames = propertyNames();
		List<String> matches = new ArrayList<String>();
		while (allPropertyNames.hasMoreElements()) {
			String oneKeyName = (String) allPropertyNames.nextElement();
			// Plain text prefix match, so prefix "A1" also matches "A1" itself and "A10.B3", which
			// yield children "A1" and "A10".
			if (oneKeyName.startsWith(startingString)) {
				matches.add(oneKeyName);
			}
		}

		// Sorted as strings, so "A10" comes before "A4"; that order carries into the returned
		// children.
		Collections.sort(matches);
		if (propNamesSubset == null)
			propNamesSubset = new HashMap<String, LinkedHashSet<String>>();
		
		LinkedHashSet<String> someKeyNames = new LinkedHashSet<String>(matches);/*LinkedHashSet keeps correct order*/
		propNamesSubset.put(startingString, someKeyNames);/*cache it for next time use*/
		return someKeyNames;
	}
}
