/*
 * A single-method listener; events are delivered typed only as EventObject, whatever subclass was
 * fired.
 */
package com.zalvidor.rhoelements.plugins;

import java.util.EventListener;
import java.util.EventObject;

/*
 * Receives the MPM events that the reader thread fires.
 */
public interface MPMEventClassListener extends EventListener {

	public void handleMPMEventClassEvent(EventObject e);
}
