/*
 * Pairs one read's bytes with the lock of the command waiting for them.
 */
package com.solralio.api;

/**
 * Both fields start as null and must be assigned before use.
 */
public class ReadBuffer {

	public byte []	buffer;
	public Object	datalock;
}
