package com.zalvidor.rhoelements;

/*
 * Stand-in for the browser runtime that loads plug-ins (a host program, not rebuilt here): only
 * the part of its plug-in API that the plug-in calls.
 */

public class LogEntry
{
	// 0 and 1 are errors, 2 information, higher numbers detail.
	final int severity;
	final String message;

	public LogEntry(int severity, String message)
	{
		this.severity = severity;
		this.message = message;
	}
}
