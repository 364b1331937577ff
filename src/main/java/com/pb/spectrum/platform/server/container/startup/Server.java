package com.pb.spectrum.platform.server.container.startup;

import com.g1.cdq.util.FileUtil;
import com.g1.dcg.server.spring.ServerStartedEvent;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.platform.server.common.status.ServerRuntimeStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Implementation of {@link SmartLifecycle} and {@link ApplicationContextAware} to maintain Spectrum service lifecycle.
 * @see SmartLifecycle
 */
public class Server implements SmartLifecycle, ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(Server.class);

    /** Object type used in audit logs. */
    private static final String OBJECT_TYPE = "Server";

    private static final String APPLICATION = System.getProperty("spectrum.application.name", "Precisely Spectrum Technology Platform");
    private static final String TMP_DIR = "java.io.tmpdir";
    private static final String BUILD_NUMBER = "Build-Number";
    
    private SpringContext springContext;
    
    /** Customer-visible version number of the server. */
    private String displayVersion;
    
    private String confDir;

    /** Application context provided by spring container and used as the parent for GenericApplicationContexts */
    private ApplicationContext parentApplicationContext; 
    
    /** Application context created upon Server start. */
    private GenericApplicationContext applicationContext;

    private Stack<GenericApplicationContext> stack = new Stack<>();

    private ServerRuntimeStatus serverRuntimeStatus;
    
    private boolean receivedStartedCall = false;

    private boolean stopping;

    private boolean started;
    
    /**
     * Set the spring context configuration.
     * @param springContext the root context
     */
    public void setSpringContext(SpringContext springContext) {
        this.springContext = springContext;
    }

    /**
     * Set the customer-visible version number of the server.
     * @param displayVersion the version
     */
    public void setDisplayVersion(String displayVersion) {
        this.displayVersion = displayVersion;
    }
    
    /**
     * Set the configuration directory.
     * @param confDir the configuration directory (in the server installation)
     */
    public void setConfDir(String confDir) {
        this.confDir = confDir;
    }

    /**
     * Set the server runtime status.
     * @param serverRuntimeStatus the status bean
     */
    public void setServerRuntimeStatus(ServerRuntimeStatus serverRuntimeStatus) {
        this.serverRuntimeStatus = serverRuntimeStatus;
    }

    public void start() {
        try {
            serverRuntimeStatus.setStatus(ServerRuntimeStatus.STATUS.STARTING);
            long start = System.currentTimeMillis();
            banner();

            // log java and server information for easy access for support and human operators
            String jvmName = System.getProperty("java.vm.name");
            String jvmVendor = System.getProperty("java.vm.vendor");
            String jvmVersion = System.getProperty("java.version");
            String jvmBuild = System.getProperty("java.vm.version");
            String jvmInfo = System.getProperty("java.vm.info");
            logger.info("Java: " + jvmName + " (" + jvmVendor + ") Build: " + jvmVersion + "_" + jvmBuild + ", " + jvmInfo);
            String serverDir = System.getProperty("g1.server.dir");
            logger.info("Server folder: " + serverDir);

            if (logger.isTraceEnabled()) {
                logger.trace("System Properties:");
                List<String> keys = new ArrayList<>((Collection<String>) (Collection<?>) System.getProperties().keySet());
                Collections.sort(keys);
                for (String key : keys) {
                    String value = System.getProperty(key);
                    logger.trace(key + "=" + value);
                }
            }

            // Delete any files/dirs in the temp directory
            File tempDir = new File(System.getProperty(TMP_DIR));
            // Start empties the temp directory and recreates it, so files left from an earlier run
            // never survive.
            FileUtil.deleteDirectoryContents(tempDir);
            tempDir.mkdir();

            // A second start before stop leaves the existing context tree in place and only logs a warning.
            if (this.applicationContext == null) {
                String configurationDirectory = confDir + "/spring/";
                
                File springConfDirFile = new File(configurationDirectory);
                if (!springConfDirFile.exists()) {
                    if (! springConfDirFile.mkdir())
                        throw new FileNotFoundException("Unable to create spring configuration directory: " + configurationDirectory);
                }
                configureSpringAppContext();
            } else {
                logger.warn(APPLICATION + " has already been started");
            }
            
            long total = System.currentTimeMillis() - start;
            // The long is cast to int before dividing, so a startup longer than about 24.8 days in
            // milliseconds would overflow; normal values round down, e.g. 4999 ms gives 4s.
            serverStarted((int) total / 1000);
            // Set last, so isRunning stays false if any earlier step throws.
            this.started = true;
        } catch (Exception e) {
            // Checked exceptions are wrapped so the lifecycle callback can propagate them.
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        try {
            serverRuntimeStatus.setStatus(ServerRuntimeStatus.STATUS.STOPPING);
            // Contexts are closed in reverse creation order, children before parents; the root,
            // pushed first, is popped last, then closed again below. The stack also holds the
            // contexts that a failed start had already refreshed.
            while (! stack.empty()) {
            	GenericApplicationContext applicationContext = stack.pop();
                logger.info("Closing application context: {}", applicationContext.getDisplayName());
                applicationContext.close();
            }

            if (this.applicationContext != null) {
                this.applicationContext.close();
                // Cleared so that a later start builds the context tree again.
                this.applicationContext = null;
            }
            // Removes the whole temp directory on stop, unlike start, which keeps the directory
            // and clears its contents.
            FileUtil.deleteDirectory(new File(System.getProperty(TMP_DIR)));
            
            // Ensures the shutdown message is logged once, and only after a completed start.
            if (this.receivedStartedCall && !this.stopping) {
                logger.info(APPLICATION + " shutdown complete.");
                this.stopping = true;
            }
        } catch (Exception e) {
            logger.error("Exception during shutdown", e);
        }
    }

    private void configureSpringAppContext() {
        applicationContext = createApplicationContext(parentApplicationContext, springContext);
    }

    private GenericApplicationContext createApplicationContext(ApplicationContext parentApplicationContext, SpringContext springContext) {
        logger.info("Creating application context: {}", springContext.getName());
        // The extend files always must be parsed first.
        GenericApplicationContext applicationContext = new GenericApplicationContext(parentApplicationContext);
        XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(applicationContext);
        // Always use the sorted resource loader if autoloading properties or spring .xml
        xmlReader.setResourceLoader(new SortedResourceLoader());
        // Extension files load before the context's own patterns; with XML bean definitions, later
        // definitions of the same name override earlier ones.
        xmlReader.loadBeanDefinitions("classpath*:spring/spectrum-ext*.xml");
        for (String pattern : springContext.getFilePatterns()) {
            xmlReader.loadBeanDefinitions("classpath*:spring/" + pattern);
        }
        applicationContext.setDisplayName(springContext.getName());

        // Registered before refresh so beans in the XML can refer to it by this name.
        applicationContext.getBeanFactory().registerSingleton("serverRuntimeStatus", serverRuntimeStatus);
        applicationContext.refresh();
        // Each context is pushed right after its refresh, so parents always sit below their
        // children on the stack.
        this.stack.push(applicationContext);
        List<SpringContext> springContexts = springContext.getChildContexts();
        if (springContexts != null) {
            // Recursion builds a tree: each child context takes the context just created as its
            // parent.
            for (SpringContext entry : springContexts) {
                createApplicationContext(applicationContext, entry);
            }
        }

        return applicationContext;
    }

    /**
     * Method is called when the server has started. An audit log is created.
     * @param seconds number of seconds it took the server to start up
     */
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Started", exceptionConvertsToError = true, objectType = OBJECT_TYPE, tags = {"Configuration"})
    private void serverStarted(int seconds) {
        // The event goes to this context and its ancestors, not to the child contexts.
        applicationContext.publishEvent(new ServerStartedEvent(this));
        String buildNumber = getBuildNumber();
        logger.info(APPLICATION + " (Version " + (this.displayVersion != null ? this.displayVersion : "unknown") + (buildNumber != null && !buildNumber.isEmpty() ? " " + buildNumber : "") + ") Started (" + seconds + "s)");
        this.receivedStartedCall = true;
        serverRuntimeStatus.setStatus(ServerRuntimeStatus.STATUS.RUNNING);
    }

    private void banner() {
        String buildNumber = getBuildNumber();
        String out = "  " + APPLICATION + " (Version " + (this.displayVersion != null ? this.displayVersion : "unknown") + (buildNumber != null && !buildNumber.isEmpty() ? " " + buildNumber : "") + ")  ";
        StringBuilder banner = new StringBuilder();
        // The rule lines are as long as the text line, padding included.
        for (int i = 0; i < out.length(); i++) {
            banner.append("=");
        }

        logger.info(banner.toString());
        logger.info(out);
        logger.info(banner.toString());
    }

    private String getBuildNumber() {
        String value = null;
        try {
            URL jarFileURL = this.getClass().getProtectionDomain().getCodeSource().getLocation();
            // Running from a classes directory instead of a jar yields the fixed text "BUILD".
            if (new File(jarFileURL.getFile()).isDirectory()) {
                return "BUILD";
            }
            String jarFilePath = new URI(jarFileURL.getFile()).getPath();

            try (JarFile jar = new JarFile(jarFilePath)) {
                Attributes attributes = jar.getManifest().getMainAttributes();
                value = attributes.getValue(BUILD_NUMBER);
            }
        } catch (Exception e) {
            // Any failure reading the manifest leaves the build number null, and callers print no
            // build suffix.
            logger.error("Exception while retrieving build number", e);
        }
        return value;
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(Runnable callback) {
        // Cleared before stopping so the lifecycle sees the server as not running even if stop
        // fails.
        this.started = false;
        stop();
            
        // The callback runs even when stop fails, because stop() catches and logs its own
        // exceptions.
        callback.run();
    }

    @Override
    public boolean isRunning() {
        return this.started;
    }

    @Override
    public int getPhase() {
        // A high phase makes this start after lower-phase lifecycle beans and stop before them.
        return 1000;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // This container's context becomes the parent of every context created in start.
        this.parentApplicationContext = applicationContext;
    }

}
