/*
 * Checks that LoggingUtils sends java.util.logging and slf4j records to the Android log, with tags
 * derived from logger names, and that a properties file can later raise a logger's threshold. The
 * fields copy the JUL root logger's handlers and level when the test instance is built, before
 * initLoggers changes anything. restoreRootLogger puts those values back, so later tests in the
 * same JVM see the original root setup.
 */
package com.nordanix.plugins.aunityinstaller.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class LoggingUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Logger.getLogger("") returns the JUL root logger. Its handlers and level are read here, at
     * construction, so the copy is taken before anything the test installs.
     */
    private final Logger root = Logger.getLogger("");
    private final Handler[] handlers = root.getHandlers();
    private final Level level = root.getLevel();

    @After
    public void restoreRootLogger() {
        // The properties file sets a level on this subtree. Clearing it lets the subtree inherit
        // again; without this step the SEVERE threshold would carry over into other tests.
        Logger.getLogger("com.nordanix.plugins.astats").setLevel(null);
        // Every current handler is removed first, so the root does not end up holding both the
        // handlers the test installed and the restored ones.
        for (Handler h : root.getHandlers()) {
            root.removeHandler(h);
        }
        for (Handler h : handlers) {
            root.addHandler(h);
        }
        root.setLevel(level);
    }

    /** Job 5: java.util.logging and slf4j (the analytics' logger) reach logcat; .gludebug sets levels. */
    @Test
    public void logsGoToLogcatAtLevelsFromGludebug() throws Exception {
        LoggingUtils.initLoggers(true);
        Logger.getLogger("com.nordanix.plugins.astats.Kontagent").log(Level.WARNING, "sent {0}", 3);
        org.slf4j.LoggerFactory.getLogger("other.Thing").debug("fine detail", new IllegalStateException("boom"));

        // The expected tag keeps the logger name after its com.nordanix.plugins prefix, with the
        // prefix replaced by "ateam.". The {0} parameter is expected to be formatted into the
        // message text.
        List<LogItem> astats = ShadowLog.getLogsForTag("ateam.astats.Kontagent");
        assertEquals(1, astats.size());
        assertEquals(Log.WARN, astats.get(0).type);
        assertEquals("sent 3", astats.get(0).msg);
        LogItem other = ShadowLog.getLogsForTag("other.Thing").get(0);
        assertEquals(Log.DEBUG, other.type);
        // The throwable's stack trace follows the message after a newline: first the exception
        // line, then a tab-indented frame.
        assertTrue(other.msg, other.msg.startsWith("fine detail\njava.lang.IllegalStateException: boom\n\tat "));

        File gludebug = tmp.newFile(".gludebug");
        try (FileWriter w = new FileWriter(gludebug)) {
            w.write("log.level.com.nordanix.plugins.astats = SEVERE\nPROPERTIES_URL=http://127.0.0.1/x\n");
        }
        // The second line of the file has no log.level. prefix. The assertions below check only
        // the effect of the first line.
        LoggingUtils.loadLoggersFromProperties(gludebug);
        Logger.getLogger("com.nordanix.plugins.astats.Kontagent").warning("hidden");
        Logger.getLogger("com.nordanix.plugins.astats.Kontagent").severe("shown");
        // Two items, not three: the WARNING record "hidden" falls below the SEVERE threshold and
        // is dropped. The SEVERE record arrives as Android ERROR.
        assertEquals(2, ShadowLog.getLogsForTag("ateam.astats.Kontagent").size());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("ateam.astats.Kontagent").get(1).type);
    }
}
