/*
 * Reads the wrapper configuration file under the PRICER_HOME directory, collects the property
 * names it already sets, and appends a titled block containing only the heap and deadlock
 * monitoring properties it lacks. Existing lines are never changed. A run that finds every
 * property already set leaves the file untouched, and any I/O error ends the process with status
 * 1.
 */
package se.tortevio.migratewrapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Appends missing wrapper monitoring properties to the Pricer server wrapper configuration.
 */

public class App {

    public static void main( String[] args ) throws Exception
    {
        new App().run();
    }

    private void run() throws Exception {
        String path = System.getenv("PRICER_HOME") + File.separator +
                "R3Server" + File.separator +
                "Service" + File.separator +
                "conf" + File.separator +
                "PricerServerBase.conf";

        try {
            List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
            List<String> existingProps = new ArrayList<>();

            for(String line : lines) {
                // ignoring empty and commented lines, getting property names from existing file
                if(!line.isEmpty() && !line.startsWith("#")) {
                    // The key is the text before the first '=', trimmed, so "a = b" gives "a". A
                    // line with no '=' contributes its whole trimmed text.
                    existingProps.add(line.split("=")[0].trim());
                }
            }

            // Insertion order is kept, so the appended lines follow the order of the put calls
            // below.
            Map<String, String> newProps = new LinkedHashMap<>();
            newProps.put("wrapper.java.monitor.heap", "true");
            newProps.put("wrapper.java.monitor.heap.threshold.percent", "90");
            newProps.put("wrapper.java.monitor.deadlock", "true");
            newProps.put("wrapper.filter.trigger.deadlock.tray", "wrapper.java.monitor.deadlock: DEADLOCK IN THREADS:");
            newProps.put("wrapper.filter.script.deadlock.tray", "scripts/trayMessage.gv");
            newProps.put("wrapper.filter.script.deadlock.tray.args", "Deadlock Detected");
            newProps.put("wrapper.filter.trigger.deadlock.restart", "wrapper.java.monitor.deadlock: DEADLOCK IN THREADS:");
            newProps.put("wrapper.filter.action.deadlock.restart", "RESTART");
            // remove already present props
            for (String existing: existingProps) {
                // Matching is by exact key name. Only missing properties survive, so a second run
                // appends nothing.
                newProps.remove(existing);
            }

            if (newProps.isEmpty()) {
                System.out.println("All new wrapper properties already present in target file. Exiting migration app with no action.");
                return;
            }
            List<String> newFileEntries = new ArrayList<>();
            // The blank line separates the new block from whatever the file previously ended with.
            newFileEntries.add("");
            newFileEntries.add("#********************************************************************");
            newFileEntries.add("# Wrapper monitoring");
            newFileEntries.add("#********************************************************************");

            for (Map.Entry<String, String> prop : newProps.entrySet()) {
                // Written as "key = value", which the split and trim above read back as the bare
                // key on a later run.
                newFileEntries.add(prop.getKey() + " = " + prop.getValue());
            }

            System.out.println("Appending new properties: " + newFileEntries);

            // The second argument opens the file in append mode. Closing the resources at the end
            // of the block flushes the buffered lines to disk.
            try(FileWriter fw = new FileWriter(path, true);
                BufferedWriter bw = new BufferedWriter(fw);
                PrintWriter out = new PrintWriter(bw))
            {
                for (String entry: newFileEntries) {
                    out.println(entry);
                }

            }
        } catch (IOException e) {
            System.out.println("Something went wrong when trying to append new wrapper conf: " + e);
            // Exit status 1 signals failure for both a failed read and a failed append.
            System.exit(1);
        }
    }
}
