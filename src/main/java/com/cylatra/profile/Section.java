/*
 * A named node in a settings tree: typed key/value pairs plus an ordered list of child sections.
 * Strings, ints, booleans and longs live in four separate sorted maps, so one key can hold a value
 * of each type. Each typed getter reads only its own map and returns the default when the key is
 * absent. Subsections keep insertion order and may share a name; name lookups return the first
 * match.
 */
package com.cylatra.profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

public class Section {
	private String name;
	private Map<String, String> stringValues = new TreeMap<String, String>();
	private Map<String, Integer> integerValues = new TreeMap<String, Integer>();
	private Map<String, Boolean> booleanValues = new TreeMap<String, Boolean>();
	private Map<String, Long> longValues = new TreeMap<String, Long>();
	/**
	 * Insertion order is kept, and duplicate names are allowed.
	 */
	private List<Section> subsections = new ArrayList<Section>();

	protected Section(String name) {
		this.name = name;
	}
	
	/**
	 * Keeps the name; drops every value and all child sections.
	 */
	public void clear() {
		stringValues.clear();
		integerValues.clear();
		booleanValues.clear();
		longValues.clear();
		subsections.clear();
	}

	/**
	 * Always appends, even when the name exists: adding "a" twice gives two subsections, and
	 * getSubsection("a") then returns the first.
	 */
	public Section addSubsection(String name) {
		Section subsection = new Section(name);
		subsections.add(subsection);
		return subsection;
	}
	
	public Section getSubsection(String name) {
		Section subsection = searchSubsection(name);
		if (subsection == null) {
			subsection = addSubsection(name);
		}
		return subsection;
	}
	
	public Section getSubsection(int index) {
		return subsections.get(index);
	}

	/**
	 * Linear scan from the front; name must be non-null since equals is called on it.
	 */
	public Section searchSubsection(String name) {
		for (Section subsection : subsections) {
			if (name.equals(subsection.getName())) {
				return subsection;
			}
		}
		return null;
	}
	
	/**
	 * Section has no equals override, so this removes that exact object, if present.
	 */
	public void removeSubsection(Section subsection) {
		subsections.remove(subsection);
	}
	
	/**
	 * An out-of-range index gives null instead of an exception.
	 */
	public Section removeSubsection(int index) {
		if (index >= 0 && index < subsections.size()) {
			return subsections.remove(index);
		} else {
			return null;
		}
	}

	public Section removeSubsection(String name) {
		Section subsection = searchSubsection(name);
		if (subsection != null) {
			removeSubsection(subsection);
		}
		return subsection;
	}
	
	/**
	 * Returns the live list, so changes through it alter this section.
	 */
	public List<Section> getSubsections() {
		return subsections;
	}
	
	public String getName() {
		return name;
	}
	
	public int getSubsectionsCount() {
		return subsections == null ? 0 : subsections.size();
	}
	
	/* Value getters and setters */
	
	public String get(String key) {
		return stringValues.get(key);
	}
	
	public String get(String key, String def) {
		String result = get(key);
		return result != null ? result : def;
	}

	/**
	 * Reads only the integer map: after set("n", 5L), get("n", 0) returns 0 because 5L went to the
	 * long map.
	 */
	public int get(String key, int def) {
		Integer result = integerValues.get(key);
		return result != null ? result : def;
	}
	
	public long get(String key, long def) {
		Long result = longValues.get(key);
		return result != null ? result : def;
	}
	
	public boolean get(String key, boolean def) {
		Boolean result = booleanValues.get(key);
		return result != null ? result : def;
	}
	
	public void remove(String key) {
		stringValues.remove(key);
		booleanValues.remove(key);
		integerValues.remove(key);
		longValues.remove(key);
	}
	
	public void set(String key, String value) {
		stringValues.put(key, value);
	}
	
	public void set(String key, int value) {
		integerValues.put(key, value);
	}
	
	public void set(String key, boolean value) {
		booleanValues.put(key, value);
	}

	public void set(String key, long value) {
		longValues.put(key, value);
	}

	/**
	 * Live entry set; its sorted order is the order in which XmlProfileStorage writes the keys.
	 */
	public @NotNull Collection<Map.Entry<String, String>> enumerateStrings() {
		return stringValues.entrySet();
	}
	
	public @NotNull Collection<Map.Entry<String, Boolean>> enumerateBooleans() {
		return booleanValues.entrySet();
	}
	
	public @NotNull Collection<Map.Entry<String, Integer>> enumerateIntegers() {
		return integerValues.entrySet();
	}
	
	public @NotNull Collection<Map.Entry<String, Long>> enumerateLongs() {
		return longValues.entrySet();
	}
	
	/**
	 * Later loops overwrite earlier ones, so a key held in several maps keeps the long text first,
	 * then boolean, then integer: set("x", "a") plus set("x", 1L) yields "1".
	 */
	public Map<String, String> toStringMap() {
		Map<String,String> result = new HashMap<String,String>();

		for (Map.Entry<String, String> entry : enumerateStrings()) {
			result.put(entry.getKey(), entry.getValue());
		}
		
		for (Map.Entry<String, Integer> entry : enumerateIntegers()) {
			result.put(entry.getKey(), String.valueOf(entry.getValue().intValue()));
		}
		
		for (Map.Entry<String, Boolean> entry : enumerateBooleans()) {
			result.put(entry.getKey(), String.valueOf(entry.getValue().booleanValue()));
		}
		
		for (Map.Entry<String, Long> entry : enumerateLongs()) {
			result.put(entry.getKey(), String.valueOf(entry.getValue().longValue()));
		}
		
		return result;
	}
}
