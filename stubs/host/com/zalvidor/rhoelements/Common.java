package com.zalvidor.rhoelements;

/*
 * Stand-in for the browser runtime that loads plug-ins (a host program, not rebuilt here): only
 * the part of its plug-in API that the plug-in calls.
 */

import android.util.Log;

public class Common
{
	public static final Logger logger = new Logger();

	public static class Logger
	{
		public void add(LogEntry entry)
		{
			int priority = entry.severity <= 1 ? Log.ERROR : entry.severity == 2 ? Log.INFO : Log.DEBUG;
			Log.println(priority, "RhoElements", entry.message);
		}
	}
}
