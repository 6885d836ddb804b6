/*
 * Checks the migration tool end to end: each test builds a PRICER_HOME tree in a temporary folder,
 * starts App in a child JVM through run, then checks both the console output and the conf file on
 * disk. run is the only way into App, so every assertion sees the real exit status and combined
 * output. The first test runs App twice on the same file to prove appending happens once; the
 * second gives App an empty home.
 */
package se.tortevio.migratewrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool as it is started: App in its own JVM, with PRICER_HOME set.
 */
public class AppTest
{
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private String run(int status) throws Exception
    {
        // Uses the running JVM's own java binary and class path, so the child loads the same
        // compiled App.
        ProcessBuilder pb = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), App.class.getName());
        pb.environment().put("PRICER_HOME", home.getRoot().getPath());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // The \A delimiter matches only at input start, so all output arrives as one token, and
        // empty output gives none, hence the empty-string fallback. Reading before waitFor keeps
        // the child from blocking on a full pipe.
        try (Scanner s = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            String out = s.hasNext() ? s.next() : "";
            // The captured output is the failure message, so a wrong exit status shows what App
            // printed.
            assertEquals(out, status, p.waitFor());
            return out;
        }
    }

    @Test
    public void appendsOnlyMissingPropertiesOnceAcrossRuns() throws Exception
    {
        Path conf = home.newFolder("R3Server", "Service", "conf").toPath().resolve("PricerServerBase.conf");
        // The commented heap line must not count as present, while the deadlock line without
        // spaces around = must, so below heap is appended and no deadlock monitor line is added.
        Files.write(conf, ("wrapper.java.command = java\n#wrapper.java.monitor.heap = true\n"
                + "wrapper.java.monitor.deadlock=true").getBytes(StandardCharsets.UTF_8));

        assertTrue(run(0).startsWith("Appending new properties: ["));
        assertEquals(Arrays.asList(
                "wrapper.java.command = java",
                "#wrapper.java.monitor.heap = true",
                "wrapper.java.monitor.deadlock=true",
                "#********************************************************************",
                "# Wrapper monitoring",
                "#********************************************************************",
                "wrapper.java.monitor.heap = true",
                "wrapper.java.monitor.heap.threshold.percent = 90",
                "wrapper.filter.trigger.deadlock.tray = wrapper.java.monitor.deadlock: DEADLOCK IN THREADS:",
                "wrapper.filter.script.deadlock.tray = scripts/trayMessage.gv",
                "wrapper.filter.script.deadlock.tray.args = Deadlock Detected",
                "wrapper.filter.trigger.deadlock.restart = wrapper.java.monitor.deadlock: DEADLOCK IN THREADS:",
                "wrapper.filter.action.deadlock.restart = RESTART"),
                Files.readAllLines(conf, StandardCharsets.UTF_8));

        byte[] migrated = Files.readAllBytes(conf);
        assertTrue(run(0).startsWith("All new wrapper properties already present in target file."));
        // A byte-exact match proves the second run rewrote nothing, not even line endings.
        assertArrayEquals(migrated, Files.readAllBytes(conf));
    }

    @Test
    public void reportsUnreadableConfAndCreatesNothing() throws Exception
    {
        assertTrue(run(1).startsWith("Something went wrong when trying to append new wrapper conf"));
        // With no conf file App must exit 1 without creating any directories.
        assertEquals(0, home.getRoot().list().length);
    }
}
