package com.solralio.api;

/**
 * Both fields start as null and must be assigned before use.
 */
public class Q {

	public byte []	buffer;
	public Object	datalock;
}
