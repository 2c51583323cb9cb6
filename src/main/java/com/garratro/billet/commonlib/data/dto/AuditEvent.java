/*
 * The app's audit log: a bounded list of timestamped entries, each with a level, a tag ("log",
 * "net", "nfc", ...) and a text, kept in memory and appended line by line (one JSON object per
 * line) to a file under the app's files directory, so entries written before a crash are still
 * there when the crash screen runs in a fresh process. exportJson turns the whole log into one
 * JSON array for the crash report. The many static entry points are the names the callers use;
 * they come down to three levels: debug (d), info (record, log, add, logEvent) and error (every
 * Throwable variant, which keeps the exception's stack trace as the text).
 */
package com.garratro.billet.commonlib.data.dto;

import android.content.Context;
import android.util.Log;

import com.garratro.billet.commonlib.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

public final class AuditEvent {

    public static final String LEVEL_DEBUG = "D";
    public static final String LEVEL_INFO = "I";
    public static final String LEVEL_ERROR = "E";

    /**
     * Oldest entries are dropped beyond this count.
     */
    static final int MAX_EVENTS = 1000;

    private static final String FILE_NAME = "audit_events.jsonl";

    private static final ArrayDeque<AuditEvent> events = new ArrayDeque<>();
    private static boolean loaded;
    /**
     * Lines in the file; once it holds twice MAX_EVENTS the file is rewritten from memory.
     */
    private static int fileLines;

    public final long time;
    public final String level;
    public final String tag;
    public final String message;

    private AuditEvent(long time, String level, String tag, String message) {
        this.time = time;
        this.level = level;
        this.tag = tag;
        this.message = message;
    }

    // ----- entry points

    /**
     * Loads the stored log; with clear true it starts empty instead.
     */
    public static synchronized void init(boolean clear) {
        load();
        if (clear) {
            events.clear();
            rewriteFile();
        }
    }

    public static void d(String tag, String message) {
        add(LEVEL_DEBUG, tag, message);
    }

    public static void record(String tag, String message) {
        add(LEVEL_INFO, tag, message);
    }

    public static void log(String tag, String message) {
        add(LEVEL_INFO, tag, message);
    }

    public static void add(String tag, String message) {
        add(LEVEL_INFO, tag, message);
    }

    public static void logEvent(String tag, String message) {
        add(LEVEL_INFO, tag, message);
    }

    public static void e(Throwable t) {
        error(t);
    }

    public static void log(Throwable t) {
        error(t);
    }

    public static void record(Throwable t) {
        error(t);
    }

    public static void logError(Throwable t) {
        error(t);
    }

    public static void addError(Throwable t) {
        error(t);
    }

    public static void recordError(Throwable t) {
        error(t);
    }

    public static void reportError(Throwable t) {
        error(t);
    }

    public static void report(Throwable t) {
        error(t);
    }

    public static void logException(Throwable t) {
        error(t);
    }

    public static void recordException(Throwable t) {
        error(t);
    }

    private static void error(Throwable t) {
        add(LEVEL_ERROR, "error", t == null ? "null" : Log.getStackTraceString(t).trim());
    }

    // ----- export

    /**
     * The whole log, oldest first, as a JSON array of {"time", "level", "tag", "message"}
     * objects; time is local ISO-8601 with milliseconds.
     */
    public static synchronized String exportJson() {
        load();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        JSONArray array = new JSONArray();
        for (AuditEvent event : events) {
            try {
                JSONObject o = new JSONObject();
                o.put("time", format.format(new Date(event.time)));
                o.put("level", event.level);
                o.put("tag", event.tag);
                o.put("message", event.message);
                array.put(o);
            } catch (JSONException ignore) {
            }
        }
        return array.toString();
    }

    // ----- storage

    private static synchronized void add(String level, String tag, String message) {
        load();
        AuditEvent event = new AuditEvent(System.currentTimeMillis(), level,
                tag == null ? "" : tag, message == null ? "" : message);
        events.addLast(event);
        while (events.size() > MAX_EVENTS) {
            events.removeFirst();
        }
        if (fileLines + 1 >= 2 * MAX_EVENTS) {
            rewriteFile();
        } else {
            appendToFile(event);
        }
    }

    /**
     * Null before App has a context (the log then stays in memory only).
     */
    private static File logFile() {
        try {
            Context context = App.getContext();
            return context == null ? null : new File(context.getFilesDir(), FILE_NAME);
        } catch (Exception e) {
            return null;
        }
    }

    private static void load() {
        if (loaded) {
            return;
        }
        File file = logFile();
        if (file == null) {
            return;
        }
        loaded = true;
        if (!file.exists()) {
            if (!events.isEmpty()) {
                rewriteFile();
            }
            return;
        }
        ArrayDeque<AuditEvent> stored = new ArrayDeque<>();
        int lines = 0;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines++;
                AuditEvent event = fromJsonLine(line);
                if (event != null) {
                    stored.addLast(event);
                    if (stored.size() > MAX_EVENTS) {
                        stored.removeFirst();
                    }
                }
            }
        } catch (IOException ignore) {
        }
        // Entries recorded in memory before the file could be read come after the stored ones.
        boolean early = !events.isEmpty();
        stored.addAll(events);
        events.clear();
        events.addAll(stored);
        while (events.size() > MAX_EVENTS) {
            events.removeFirst();
        }
        fileLines = lines;
        if (early) {
            rewriteFile();
        }
    }

    private static void appendToFile(AuditEvent event) {
        File file = logFile();
        if (file == null) {
            return;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(event.toJsonLine());
            writer.write('\n');
            fileLines++;
        } catch (IOException ignore) {
        }
    }

    private static void rewriteFile() {
        File file = logFile();
        if (file == null) {
            return;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8)) {
            for (AuditEvent event : events) {
                writer.write(event.toJsonLine());
                writer.write('\n');
            }
            fileLines = events.size();
        } catch (IOException ignore) {
        }
    }

    private String toJsonLine() {
        JSONObject o = new JSONObject();
        try {
            o.put("t", time);
            o.put("l", level);
            o.put("g", tag);
            o.put("m", message);
        } catch (JSONException ignore) {
        }
        return o.toString();
    }

    private static AuditEvent fromJsonLine(String line) {
        try {
            JSONObject o = new JSONObject(line);
            return new AuditEvent(o.getLong("t"), o.getString("l"), o.optString("g"), o.optString("m"));
        } catch (JSONException e) {
            return null;
        }
    }
}
