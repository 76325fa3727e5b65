package com.zalvidor.rhoelements;

/*
 * Stand-in for the browser runtime that loads plug-ins (a host program, not rebuilt here): only
 * the part of its plug-in API that the plug-in calls.
 */

public class PluginSetting
{
	private final String name;
	private final String value;

	public PluginSetting(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
