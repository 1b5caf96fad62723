/*
 * Stand-in for the HyperLog logging library, which no registry here serves: a small working
 * replacement with only the members the app calls. d() logs to Logcat at or above the set level
 * and keeps the line; getDeviceLogsInFile writes the kept lines to a file in the files folder.
 */
package com.hypertrack.hyperlog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class HyperLog {

    private static final List<String> lines = new ArrayList<>();
    private static int logLevel = Log.WARN;

    public static void initialize(Context context) {
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static synchronized void d(String tag, String message) {
        if (logLevel <= Log.DEBUG) {
            Log.d(tag, message);
            lines.add(System.currentTimeMillis() + " D/" + tag + ": " + message);
        }
    }

    /**
     * Returns null when the file cannot be written.
     */
    public static synchronized File getDeviceLogsInFile(Context context) {
        File file = new File(context.getFilesDir(), "hyperlog.txt");
        try (Writer out = new FileWriter(file)) {
            for (String line : lines) {
                out.write(line + "\n");
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }
}
