/*
 * Starts, fails and stops the server through Main and related classes, then checks the status, the
 * log and the Spring contexts that result. setUp sends System.err into an in-memory buffer, which
 * logLines searches afterwards. The Recorder bean, created by Spring inside the test context
 * files, writes each context and its started and closed events into static collections that all
 * tests share. setUp clears those collections before each test, and tearDown closes any Main
 * context that is still open before putting the original stderr back.
 */
package com.pb.spectrum.platform.server.container.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.cdq.util.FileUtil;
import com.g1.dcg.server.spring.ServerStartedEvent;
import com.pb.spectrum.platform.server.common.status.ServerRuntimeStatus;
import com.pb.spectrum.platform.server.common.status.ServerRuntimeStatus.STATUS;
import com.pb.spectrum.platform.server.common.status.ServerRuntimeStatusListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.Resource;

/**
 * Starts and stops the server through {@link Main}; java.io.tmpdir and g1.server.dir point under target/ (see pom.xml).
 */
class StartupTest {

    /**
     * Read once when the class loads; the tree test expects startup to empty this directory, and
     * the stop test expects shutdown to remove it.
     */
    private static final File TMP = new File(System.getProperty("java.io.tmpdir"));

    /**
     * Matches the AuditLogger format for module Platform, event Started, object type Server and
     * tag Configuration; the tests prepend the thread name and level.
     */
    private static final String AUDIT_ENTRY = "com.pb.spectrum.api.audit.log.AuditLogger - module=Platform event=Started objectType=Server tags=[Configuration]";

    private final PrintStream err = System.err;

    /**
     * Receives everything written to System.err while a test runs, because setUp redirects stderr
     * here.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /** Bean of the test context files: records the contexts it is created in, their started events and their closing. */
    public static class Recorder implements ApplicationContextAware, ApplicationListener<ServerStartedEvent>, DisposableBean {

        /**
         * Static because Spring, not the test, creates Recorder instances; keyed by display name,
         * so a second context with the same name would replace the first entry.
         */
        static final Map<String, ApplicationContext> contexts = new HashMap<>();
        static final List<String> events = new ArrayList<>();

        private ApplicationContext context;
        private ServerRuntimeStatus status;

        /**
         * The tree test expects the root and child Recorders to get the same ServerRuntimeStatus
         * instance as the Main context.
         */
        public void setServerRuntimeStatus(ServerRuntimeStatus status) {
            this.status = status;
        }

        @Override
        public void setApplicationContext(ApplicationContext context) {
            this.context = context;
            // The tests look contexts up by the names Main, Server, root and child.
            contexts.put(context.getDisplayName(), context);
        }

        @Override
        public void onApplicationEvent(ServerStartedEvent event) {
            // The tree test expects only "started root" and then "started Main" here, with nothing
            // from child.
            events.add("started " + context.getDisplayName());
        }

        @Override
        public void destroy() {
            // Called when the owning context closes, so the order of these entries shows the order
            // in which the tree was closed.
            events.add("closed " + context.getDisplayName());
        }
    }

    @BeforeEach
    void setUp() {
        // The collections are static and outlive each test, so they must be emptied first.
        Recorder.contexts.clear();
        Recorder.events.clear();
        new File("target/conf").mkdirs();
        // Autoflush pushes each line into log at once, so a line is already there when logLines
        // reads it.
        System.setErr(new PrintStream(log, true));
    }

    @AfterEach
    void tearDown() {
        // A Main entry exists only if a test started a server; closing it here also runs the
        // Recorders' destroy methods.
        if (Recorder.contexts.containsKey("Main")) {
            mainContext().close();
        }
        System.setErr(err);
    }

    private static GenericApplicationContext mainContext() {
        // Cast because close() belongs to the concrete context class; returns null when no Main
        // context was recorded.
        return (GenericApplicationContext) Recorder.contexts.get("Main");
    }

    private List<String> logLines(String text) {
        // Splits the captured stderr into lines and keeps only those that contain text.
        return log.toString().lines().filter(line -> line.contains(text)).collect(Collectors.toList());
    }

    @Test
    void mainStartsTheDefaultContextFileAndTakesOneArgumentAtMost() {
        // Two arguments are rejected before any context is created, which the empty map confirms.
        assertThrows(IllegalArgumentException.class, () -> Main.main(new String[] {"tree-server.xml", "enterprise-server.xml"}));
        assertTrue(Recorder.contexts.isEmpty());

        // With no argument the default context file is used, and the server is expected to reach
        // RUNNING with a Server context.
        Main.main(new String[0]);
        assertEquals(STATUS.RUNNING, mainContext().getBean(ServerRuntimeStatus.class).getStatus());
        assertTrue(Recorder.contexts.containsKey("Server"));
    }

    @Test
    void startWritesOneAuditEntry() {
        Main.main(new String[0]);
        // Exactly one AuditLogger line is expected, at INFO on the main thread.
        assertEquals(List.of("[main] INFO " + AUDIT_ENTRY), logLines("AuditLogger"));
    }

    @Test
    void failedStartWritesTheAuditEntryAtErrorLevel() {
        Main.main(new String[] {"tree-server.xml"});
        // This listener throws once the status becomes RUNNING, so the next start fails at that
        // step.
        mainContext().getBean(ServerLifecycleRuntimeStatus.class).registerListener(status -> {
            if (status == STATUS.RUNNING) {
                throw new IllegalStateException("refused");
            }
        });
        // Throws away the first start's entry so that only the failed start is checked.
        log.reset();
        assertThrows(RuntimeException.class, mainContext().getBean(Server.class)::start);
        assertEquals(List.of("[main] ERROR " + AUDIT_ENTRY), logLines("AuditLogger"));
    }

    @Test
    void startBuildsTheContextTree() throws IOException {
        // A stray file in the temp directory lets the test check that startup empties the
        // directory but keeps it.
        File leftOver = new File(TMP, "left-over");
        TMP.mkdirs();
        leftOver.createNewFile();
        // Removing target/conf/spring lets the test check that startup creates it again.
        FileUtil.deleteDirectory(new File("target/conf/spring"));

        Main.main(new String[] {"tree-server.xml"});
        ApplicationContext main = mainContext();
        ApplicationContext root = Recorder.contexts.get("root");
        ApplicationContext child = Recorder.contexts.get("child");
        assertFalse(leftOver.exists());
        assertTrue(TMP.isDirectory());
        assertTrue(new File("target/conf/spring").isDirectory());
        // spring/spectrum-ext-test.xml and spring/root.xml both define it; the pattern file loads last.
        assertEquals("pattern", root.getBean("origin"));
        assertSame(main, root.getParent());
        assertSame(root, child.getParent());
        ServerRuntimeStatus status = main.getBean(ServerRuntimeStatus.class);
        assertSame(status, root.getBean(Recorder.class).status);
        assertSame(status, child.getBean(Recorder.class).status);
        assertEquals(List.of("started root", "started Main"), Recorder.events);

        // A second start on the running server must not build a new root context, which the next
        // line checks.
        main.getBean(Server.class).start();
        assertSame(root, Recorder.contexts.get("root"));
    }

    @Test
    void stopClosesTheTreeChildrenFirstAndLogsOnce() {
        Main.main(new String[] {"tree-server.xml"});
        GenericApplicationContext main = mainContext();
        Server server = main.getBean(Server.class);
        ServerRuntimeStatus status = main.getBean(ServerRuntimeStatus.class);
        // Drops the start events so that only closing events remain.
        Recorder.events.clear();

        // The shutdown hook and an explicit stop both run, yet status stays STOPPING and "shutdown
        // complete" must be logged only once.
        new ShutdownHook(main).run();
        server.stop();
        assertEquals(STATUS.STOPPING, status.getStatus());
        // Children close first: child, then root, then Main.
        assertEquals(List.of("closed child", "closed root", "closed Main"), Recorder.events);
        assertFalse(TMP.exists());
        assertEquals(1, logLines("shutdown complete").size());
    }

    @Test
    void statusChangesReachTheRegisteredListenersInOrder() {
        // Built directly, without Spring, to check listener behaviour alone.
        ServerLifecycleRuntimeStatus status = new ServerLifecycleRuntimeStatus();
        List<String> heard = new ArrayList<>();
        ServerRuntimeStatusListener unregistered = changed -> heard.add("unregistered " + changed);
        status.registerListener(changed -> heard.add("first " + changed));
        status.registerListener(unregistered);
        status.registerListener(changed -> heard.add("second " + changed));
        // Removed before any change, so it must hear nothing.
        status.unregisterListener(unregistered);

        status.setStatus(STATUS.STARTING);
        status.setStatus(STATUS.RUNNING);
        // Each change reaches the remaining listeners in the order they registered before the next
        // change begins.
        assertEquals(List.of("first STARTING", "second STARTING", "first RUNNING", "second RUNNING"), heard);
        assertEquals(STATUS.RUNNING, status.getStatus());
    }

    @Test
    void sortedResourceLoaderSortsByFileNameAcrossClasspathFolders() throws IOException {
        // target/test-classes precedes target/classes, so unsorted its tree-server.xml would come before the other enterprise-server.xml.
        List<String> names = Stream.of(new SortedResourceLoader().getResources("classpath*:*-server.xml"))
                .map(Resource::getFilename).collect(Collectors.toList());
        // Sorting uses only the file name, so the two enterprise-server.xml files from different
        // folders come before tree-server.xml.
        assertEquals(List.of("enterprise-server.xml", "enterprise-server.xml", "tree-server.xml"), names);
    }

}
