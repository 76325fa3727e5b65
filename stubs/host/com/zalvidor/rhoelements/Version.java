package com.zalvidor.rhoelements;

/*
 * Stand-in for the browser runtime that loads plug-ins (a host program, not rebuilt here): only
 * the part of its plug-in API that the plug-in calls.
 */

public class Version
{
	private final String name;

	public Version(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
