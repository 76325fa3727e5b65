package com.zalvidor.rhoelements.services;

/*
 * Stand-in for the browser runtime that loads plug-ins (a host program, not rebuilt here): only
 * the part of its plug-in API that the plug-in calls.
 */

public class ScannerService
{
	public interface IScannerClient
	{
	}
}
