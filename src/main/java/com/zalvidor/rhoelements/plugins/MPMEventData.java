/*
 * An EventObject with two public, mutable string fields; EventObject rejects a null source with
 * IllegalArgumentException.
 */
package com.zalvidor.rhoelements.plugins;

import java.util.EventObject;

/*
 * One result of an MPM request: the message and the name of the method it answers.
 */
public class MPMEventData extends EventObject {

	public String data;
	public String method;

	public MPMEventData(Object source, String message, String methodName)
	{
		super(source);
		data = message;
		method = methodName;
	}
}
