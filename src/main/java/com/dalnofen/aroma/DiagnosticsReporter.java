/*
 * Collects app events and sends them as JSON to the diagnostics endpoint, and keeps an uncaught
 * crash for the next start. report and submitUserFeedback build the event on the caller's thread
 * with event(), then queue the sending on the single NETWORK thread, where post() makes each HTTP
 * call. After creating its event, submitUserFeedback posts each attachment to that event's
 * attachments path. CrashHandler writes a crash to a file in the app's files directory.
 * flushPendingCrash turns that file into an app_crash event through report, and deletes the file
 * only after the server accepts the event.
 */
package com.dalnofen.aroma;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends issue events, problem feedback with image attachments and stored crashes to the
 * diagnostics server. All network work runs on one background thread, and failures never reach
 * the caller except as a FeedbackResult.
 */
final class DiagnosticsReporter {
    /**
     * A system property of this name replaces BuildConfig.DIAGNOSTICS_ENDPOINT.
     */
    static final String ENDPOINT_PROPERTY = "aroma.diagnostics.endpoint";
    /**
     * Single slot: a new crash overwrites this file, so only the latest unsent crash is kept until
     * flushPendingCrash succeeds.
     */
    private static final String CRASH_FILE = "pending_crash.json";
    /**
     * Used for both the connect and the read timeout, so one post can wait about 20 s before it
     * fails.
     */
    private static final int TIMEOUT_MS = 10_000;
    /**
     * With one thread, queued crash reports, events and feedback run strictly in submission order
     * and never overlap. As a daemon thread, it does not keep the VM from exiting.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "diagnostics");
        thread.setDaemon(true);
        return thread;
    });

    interface FeedbackCallback {
        void onResult(FeedbackResult result);
    }

    static final class Attachment {
        final Uri uri;
        final String fileName;
        final String contentType;

        Attachment(Uri uri, String fileName, String contentType) {
            this.uri = uri;
            this.fileName = fileName;
            this.contentType = contentType;
        }
    }

    /**
     * textSaved: the feedback event exists on the server (eventId); uploadedCount: attachments
     * sent in this call, in list order.
     */
    static final class FeedbackResult {
        /**
         * success is true only when the event exists and every attachment was uploaded, and
         * message is then empty. On a failure, message holds describe(e), and eventId is 0 when
         * the event could not be created.
         */
        final boolean success;
        final boolean textSaved;
        final long eventId;
        final int uploadedCount;
        final String message;

        FeedbackResult(boolean success, boolean textSaved, long eventId, int uploadedCount, String message) {
            this.success = success;
            this.textSaved = textSaved;
            this.eventId = eventId;
            this.uploadedCount = uploadedCount;
            this.message = message;
        }
    }

    /**
     * Holds the application context, so queued network tasks and content resolver reads hold on to
     * no activity.
     */
    private final Context context;
    private final String languageCode;

    DiagnosticsReporter(Context context, String languageCode) {
        this.context = context.getApplicationContext();
        this.languageCode = languageCode;
    }

    /**
     * Stores an uncaught crash for the next start, then hands it on to the previous handler.
     * Installing again replaces the earlier handler of this class instead of chaining it.
     */
    static void installCrashHandler(Context context) {
        Context appContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Unwrapping an existing CrashHandler gives the new handler that handler's own previous
        // one. A second install therefore leaves one CrashHandler, not two that would each write
        // the file.
        Thread.UncaughtExceptionHandler previous = current instanceof CrashHandler
                ? ((CrashHandler) current).previous
                : current;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(appContext, previous));
    }

    void flushPendingCrash() {
        File file = new File(context.getFilesDir(), CRASH_FILE);
        NETWORK.execute(() -> {
            // The existence check runs on the network thread, so it comes after every task that
            // was already queued.
            if (!file.exists()) {
                return;
            }
            try {
                // Missing keys fall back to the opt defaults (0 or an empty string), so a partly
                // written file still reports. JSON that cannot be parsed goes to the catch, and
                // the file stays.
                JSONObject crash = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                JSONObject business = new JSONObject();
                business.put("crashed_at", crash.optLong("time"));
                business.put("thread", crash.optString("thread"));
                JSONObject diagnostic = new JSONObject();
                diagnostic.put("stack_trace", crash.optString("stack_trace"));
                // report queues a second task on this same thread, which runs after this one ends.
                // file::delete runs only after a 2xx reply, so a failed send leaves the crash for
                // the next flush.
                report("app_crash", "fatal", crash.optString("message"), business, diagnostic,
                        file::delete, null);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * SHA-256 of the trimmed address in lower-case hex; "" for a null or blank address.
     */
    String hashDeviceId(String rawDeviceId) {
        // The address is trimmed first, so " ab " and "ab" give the same hash.
        if (rawDeviceId == null || rawDeviceId.trim().isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(rawDeviceId.trim().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) {
                // Masking to 0–255 gives exactly two hex digits per byte, so the 32-byte digest
                // becomes 64 characters. Locale.US keeps the digits ASCII.
                hex.append(String.format(Locale.US, "%02x", value & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Maps a content type to one of three accepted image types, or "" when the type is not
     * accepted. For example, " IMAGE/JPG " is trimmed and lower-cased to image/jpg and returns
     * image/jpeg, while image/gif returns "".
     */
    static String normalizedImageType(String contentType) {
        String type = contentType == null ? "" : contentType.trim().toLowerCase(Locale.US);
        switch (type) {
            case "image/jpeg":
            case "image/jpg":
                return "image/jpeg";
            case "image/png":
            case "image/webp":
                return type;
            default:
                return "";
        }
    }

    /**
     * Posts one event. onAccepted runs on the network thread once the server accepted it.
     */
    void report(String eventType, String severity, String message, JSONObject businessContext,
                JSONObject diagnosticContext, Runnable onAccepted, String rawDeviceId) {
        // The event is built on the caller's thread, so occurred_at is the time of the call, not
        // of the send.
        JSONObject event = event(eventType, severity, message, businessContext, diagnosticContext, rawDeviceId);
        NETWORK.execute(() -> {
            try {
                // post throws for any non-2xx status, which skips onAccepted. Every failure is
                // swallowed, so the caller learns of success only through onAccepted.
                post(endpoint(), event.toString().getBytes(StandardCharsets.UTF_8), "application/json", null);
                if (onAccepted != null) {
                    onAccepted.run();
                }
            } catch (Exception ignored) {
                // Reporting never breaks the app.
            }
        });
    }

    /**
     * Creates the feedback event unless existingEventId already names one, then uploads the
     * attachments in order and stops at the first failure.
     */
    void submitUserFeedback(String note, JSONObject businessContext, JSONObject diagnosticContext,
                            String rawDeviceId, long existingEventId, List<Attachment> attachments,
                            FeedbackCallback callback) {
        JSONObject event = event("user_feedback", "info", note, businessContext, diagnosticContext, rawDeviceId);
        NETWORK.execute(() -> {
            long eventId = existingEventId;
            // A positive existingEventId skips creation, so a retry after a failed upload posts
            // the note only once. The attachments list is still sent from its start.
            if (eventId <= 0) {
                try {
                    String reply = post(endpoint(), event.toString().getBytes(StandardCharsets.UTF_8),
                            "application/json", null);
                    // The reply must be a JSON object with a numeric id. A missing id throws and
                    // counts as a creation failure, reported with textSaved false and eventId 0.
                    eventId = new JSONObject(reply).getLong("id");
                } catch (Exception e) {
                    callback.onResult(new FeedbackResult(false, false, 0L, 0, describe(e)));
                    return;
                }
            }
            int uploaded = 0;
            for (Attachment attachment : attachments) {
                // try-with-resources closes each stream even when its post fails. Example: with
                // three attachments and the second post answered with HTTP 500, the callback gets
                // success false, textSaved true, the event id, uploadedCount 1 and the message
                // "HTTP 500".
                try (InputStream input = context.getContentResolver().openInputStream(attachment.uri)) {
                    if (input == null) {
                        throw new IOException("Cannot read " + attachment.fileName);
                    }
                    // The whole file is read into memory and posted as the body, with its content
                    // type and its name sent as headers.
                    post(endpoint() + "/" + eventId + "/attachments", readAll(input),
                            attachment.contentType, attachment.fileName);
                    uploaded++;
                } catch (Exception e) {
                    callback.onResult(new FeedbackResult(false, true, eventId, uploaded, describe(e)));
                    return;
                }
            }
            // The callback runs on the network thread, so a caller that updates views must switch
            // to the main thread itself.
            callback.onResult(new FeedbackResult(true, true, eventId, uploaded, ""));
        });
    }

    private JSONObject event(String eventType, String severity, String message, JSONObject businessContext,
                             JSONObject diagnosticContext, String rawDeviceId) {
        JSONObject event = new JSONObject();
        // A failing put is ignored, so the event is still returned with the keys that were set
        // before it.
        try {
            event.put("event_type", eventType);
            event.put("severity", severity);
            event.put("message", message);
            event.put("app_id", BuildConfig.APPLICATION_ID);
            event.put("app_version", BuildConfig.VERSION_NAME);
            event.put("version_code", BuildConfig.VERSION_CODE);
            event.put("build_type", BuildConfig.BUILD_TYPE);
            event.put("language", languageCode);
            event.put("android_sdk", Build.VERSION.SDK_INT);
            event.put("device_model", Build.MODEL);
            // Null contexts become empty objects, so both keys are present even when the caller
            // passes null.
            event.put("business_context", businessContext == null ? new JSONObject() : businessContext);
            event.put("diagnostic_context", diagnosticContext == null ? new JSONObject() : diagnosticContext);
            event.put("device_id_hash", hashDeviceId(rawDeviceId));
            event.put("occurred_at", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        return event;
    }

    private static String endpoint() {
        // The property is read on every post, so setting it changes the target of all later posts
        // without a new reporter.
        return System.getProperty(ENDPOINT_PROPERTY, BuildConfig.DIAGNOSTICS_ENDPOINT);
    }

    private static String post(String url, byte[] body, String contentType, String fileName) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // URL-encoding keeps the header value ASCII. For example, "my photo.jpg" is sent as
            // my+photo.jpg.
            if (fileName != null) {
                connection.setRequestProperty("X-File-Name", URLEncoder.encode(fileName, "UTF-8"));
            }
            // The key header is added only when the build defines a non-empty key.
            if (!BuildConfig.DIAGNOSTICS_APP_KEY.isEmpty()) {
                connection.setRequestProperty("X-App-Key", BuildConfig.DIAGNOSTICS_APP_KEY);
            }
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299, such as 404, becomes IOException "HTTP 404", which
            // describe passes on as the feedback message.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream input = connection.getInputStream()) {
                // The whole reply is returned as UTF-8 text. submitUserFeedback parses it for the
                // event id, and report ignores it.
                return new String(readAll(input), StandardCharsets.UTF_8);
            }
        } finally {
            // disconnect runs even when writing the body or reading the reply throws.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Reads until the end of the stream, 8 KiB at a time, so the result holds the entire
        // content in memory.
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static String describe(Exception e) {
        // An exception without a message falls back to its simple class name, for example
        // FileNotFoundException.
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /**
     * Saves the crash synchronously on the crashing thread before delegating, because the previous
     * handler may end the process.
     */
    private static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        final Context context;
        final Thread.UncaughtExceptionHandler previous;

        CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
            this.context = context;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            try {
                StringWriter trace = new StringWriter();
                error.printStackTrace(new PrintWriter(trace));
                JSONObject crash = new JSONObject();
                crash.put("time", System.currentTimeMillis());
                crash.put("thread", thread.getName());
                crash.put("message", String.valueOf(error));
                crash.put("stack_trace", trace.toString());
                // The file is opened without append, so this replaces any earlier pending crash.
                try (FileOutputStream output = new FileOutputStream(new File(context.getFilesDir(), CRASH_FILE))) {
                    output.write(crash.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {
            }
            // A failure to save is swallowed, so the previous handler still runs. With no previous
            // handler, the error goes no further than this handler.
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        }
    }
}
