package com.zalvidor.rhoelements;

/*
 * Stand-in for the browser runtime that loads plug-ins (a host program, not rebuilt here): only
 * the part of its plug-in API that the plug-in calls.
 */

public class NavigateException extends Exception
{
	public NavigateException(String message)
	{
		super(message);
	}
}
