/*
 * Checks that the monitor entry points end with exit status 1 on a bad configuration. Each main
 * class runs in a separate JVM with the current classpath, and an optional properties file is
 * passed to it as dipns.config.
 */
package cern.dip.nsmon

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.concurrent.TimeUnit

class ConfigureTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    /**
     * Returns the child's exit status. A null properties string runs it without -Ddipns.config. A
     * child still running after 60 seconds fails the assertion and is killed by the finally block.
     */
    int exitStatus(String mainClass, String properties) {
        List<String> cmd = [System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")]
        if (properties != null) {
            File config = folder.newFile()
            config.text = properties
            cmd << "-Ddipns.config=" + config.path
        }
        Process p = new ProcessBuilder(cmd + mainClass).redirectErrorStream(true).start()
        // Drains the merged output so a chatty child cannot stall on a full pipe.
        p.consumeProcessOutput()
        try {
            assert p.waitFor(60, TimeUnit.SECONDS)
            return p.exitValue()
        } finally {
            p.destroyForcibly()
        }
    }

    @Test
    void badConfigurationEndsTheProcessWithStatusOne() {
        assert exitStatus("cern.dip.nsmon.PrimaryNSMonitor", null) == 1
        assert exitStatus("cern.dip.nsmon.PrimaryNSMonitor", "monitor.sleeptime=1999\n") == 1
        assert exitStatus("cern.dip.nsmon.SecondaryNSMonitor", "monitor.sleeptime=2000\n") == 1
    }
}
