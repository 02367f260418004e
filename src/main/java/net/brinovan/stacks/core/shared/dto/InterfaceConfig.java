/*
 * Bundles what an interface starts from: server time, the local screen, language strings by key,
 * and setting dictionaries for interface and screen.
 */
package net.brinovan.stacks.core.shared.dto;

import java.io.Serializable;
import java.util.HashMap;

public class InterfaceConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	public long serverTime;
	public Screen localScreen;
	public HashMap<String, String> languageStrings;
	public SettingDictionary interfaceSettingDictionary;
	public SettingDictionary screenSettingDictionary;

}
