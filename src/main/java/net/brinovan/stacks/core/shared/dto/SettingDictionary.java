/*
 * A catalogue of named settings, each with a default and a list of accepted values, kept in the
 * order added. Settings are registered with add and then adjusted by name. getSafeSetting checks a
 * stored value against the list and falls back to the default.
 */
package net.brinovan.stacks.core.shared.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class SettingDictionary implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A LinkedHashMap, so list() returns entries in registration order; it is declared as HashMap,
	 * which LinkedHashMap extends.
	 */
	private HashMap<String, SettingDictionaryEntry> entries = new LinkedHashMap<String, SettingDictionaryEntry>();

	public SettingDictionary() {
	}

	/**
	 * Re-adding a name replaces its entry, including its defined values, but keeps its original
	 * position in the order.
	 */
	public void add(String name, String defaultValue, String... definedValues) {
		SettingDictionaryEntry e = new SettingDictionaryEntry();
		e.name = name;
		e.defaultValue = defaultValue;
		e.definedValues = new LinkedList<String>();
		for (String def : definedValues) {
			e.definedValues.add(def);
		}
		this.entries.put(name, e);
	}

	/**
	 * Unknown names are silently ignored, here and in the two methods below.
	 */
	public void setDefault(String name, String defaultValue) {
		SettingDictionaryEntry entry = entries.get(name);
		if (entry != null) {
			entry.defaultValue = defaultValue;
		}
	}

	public void addDefinedValue(String name, String definedValue) {
		SettingDictionaryEntry entry = entries.get(name);
		if (entry != null) {
			entry.definedValues.add(definedValue);
		}
	}

	public void removeDefinedValue(String name, String definedValue) {
		SettingDictionaryEntry entry = entries.get(name);
		if (entry != null) {
			entry.definedValues.remove(definedValue);
		}
	}

	/**
	 * The list is new, but it holds the same entry objects, so changing an entry changes the
	 * dictionary.
	 */
	public List<SettingDictionaryEntry> list() {
		return new LinkedList<SettingDictionaryEntry>(entries.values());
	}

	/**
	 * The default is returned for a null value or one not in definedValues, and the default need
	 * not be in that list itself. Example: after add("mode", "a", "a", "b"), "b" is returned as
	 * is, while "c" gives "a". Unregistered names throw IllegalArgumentException.
	 */
	public String getSafeSetting(String name, String currentValue) {
		SettingDictionaryEntry e = entries.get(name);
		if (e != null) {
			return currentValue == null || !e.definedValues.contains(currentValue) ? e.defaultValue : currentValue;
		}
		throw new IllegalArgumentException("Unknown setting: " + name);
	}

	/**
	 * Throws NumberFormatException when the chosen value is not an integer.
	 */
	public int getIntegerSetting(String name, String currentValue) {
		return Integer.parseInt(getSafeSetting(name, currentValue));
	}

}
