package com.pb.spectrum.platform.server.container.startup;

import org.springframework.context.support.GenericApplicationContext;

/**
 * Shutdown hook to close the application context. This is not absolutely required since the server should 
 * shutdown gracefully already. Nor does it hurt anything to call {@link GenericApplicationContext#close()} 
 * more than once. However, in some special cases (such as when the back end is shutdown during the container's 
 * startup procedure) this is required.
 */
class ShutdownHook implements Runnable {

    private GenericApplicationContext appContext;
    
    ShutdownHook(GenericApplicationContext appContext) {
        this.appContext = appContext;
    }
    
    @Override
    public void run() {
        // Closing again after a normal shutdown is harmless, so the hook can run regardless of
        // earlier state.
        if (this.appContext != null) {
            this.appContext.close();
        }
    }

}
