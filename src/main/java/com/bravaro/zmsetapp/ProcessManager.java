/*
 * Lists running processes by scanning /proc, where each all-digit directory name is a pid and the
 * text of its cmdline file up to the first NUL becomes the process name. Entries whose cmdline is
 * empty are left out. When /proc cannot be listed, the result is an empty list.
 */
package com.bravaro.zmsetapp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ProcessManager {

    public static class Process {
        public final String name;
        public final int pid;

        Process(String name, int pid) {
            this.name = name;
            this.pid = pid;
        }
    }

    /**
     * Every process listed in /proc, named by the first word of its cmdline.
     */
    public static List<Process> getRunningProcesses() {
        List<Process> processes = new ArrayList<>();
        // listFiles returns null when the directory cannot be read, so that case yields the empty
        // list.
        File[] entries = new File("/proc").listFiles();
        if (entries == null) {
            return processes;
        }
        for (File entry : entries) {
            // Only numeric names are pids, so entries such as "self" or "cpuinfo" are skipped.
            if (!entry.getName().matches("\\d+")) {
                continue;
            }
            try {
                String cmdline = new String(Files.readAllBytes(new File(entry, "cmdline").toPath()));
                // cmdline separates arguments with NUL, so "app\0--flag\0" gives "app"; with no
                // NUL the whole text is the name.
                int end = cmdline.indexOf('\0');
                String name = end < 0 ? cmdline : cmdline.substring(0, end);
                // An empty cmdline would give an empty name, so that pid is not added.
                if (!name.isEmpty()) {
                    processes.add(new Process(name, Integer.parseInt(entry.getName())));
                }
            } catch (IOException e) {
                // the process ended while it was being read
            }
        }
        return processes;
    }
}
