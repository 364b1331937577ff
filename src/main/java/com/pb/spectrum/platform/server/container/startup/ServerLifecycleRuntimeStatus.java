/*
 * Holds the server's current lifecycle status, which begins as INITIALIZING, and passes each newly
 * set value to every registered listener, in registration order.
 */
package com.pb.spectrum.platform.server.container.startup;

import com.pb.spectrum.platform.server.common.status.ServerRuntimeStatus;
import com.pb.spectrum.platform.server.common.status.ServerRuntimeStatusListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime status implementation. The server backend keeps track of its status and notifies all listeners if it changes.
 */
public class ServerLifecycleRuntimeStatus implements ServerRuntimeStatus {
    
    private STATUS status = STATUS.INITIALIZING;
    private List<ServerRuntimeStatusListener> listeners = new ArrayList<ServerRuntimeStatusListener>();
    
    public STATUS getStatus() {
        return this.status;
    }
    
    @Override
    public void setStatus(STATUS status) {
        this.status = status;
        // Listeners run on the caller's thread after the field is updated, so a listener that
        // calls getStatus sees the new value.
        listeners.forEach((l) -> {
            l.notify(status);
        });
    }

    public void registerListener(ServerRuntimeStatusListener listener) {
        // Duplicates are kept, so a listener registered twice is notified twice; unregistering
        // removes only one registration.
        this.listeners.add(listener);
    }

    public void unregisterListener(ServerRuntimeStatusListener listener) {
        this.listeners.remove(listener);
    }

}
