/*
 * One setting: its name, its fallback value, and the values accepted as valid.
 */
package net.brinovan.stacks.core.shared.dto;

import java.io.Serializable;
import java.util.List;

public class SettingDictionaryEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String defaultValue;
	public List<String> definedValues;

}
