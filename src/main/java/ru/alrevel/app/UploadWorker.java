/*
 * Uploads each queued recording to the server in parts and resumes from the last sent part after a
 * restart. doWork walks the entries from UploadQueue.pending and hands each one to process.
 * process runs five server steps in order: create the meeting, open an upload session, send the
 * parts, complete the upload, then start processing. After each step it records its result in the
 * job card and saves it with UploadQueue.save, so a rerun skips the finished steps. request sorts
 * HTTP replies into three outcomes: login needed, fatal rejection, or a transient error that can
 * be retried.
 */
package ru.alrevel.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Фоновая отгрузка файлов из очереди на сервер частями, с продолжением
 * с последней отправленной части после перезапуска.
 */
public class UploadWorker extends Worker {

    /**
     * One notification id is used for every progress update, so each update replaces the previous
     * one instead of stacking.
     */
    private static final int PROGRESS_ID = 4201;

    /**
     * Thrown when there is no session cookie or the server answers 401. doWork then stops the
     * whole run and leaves the entry in the queue.
     */
    static final class NeedLogin extends Exception {}

    /**
     * Thrown for a 4xx rejection that retrying cannot fix. The message is the server's error text,
     * which goes into the failure notification.
     */
    static final class Fatal extends Exception {
        Fatal(String msg) { super(msg); }
    }

    public UploadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        Notifications.ensureChannels(ctx);
        // Entries are handled one at a time. Only NeedLogin or a transient error ends the loop
        // early; a Fatal drops just the current entry.
        for (File dir : UploadQueue.pending(ctx)) {
            JSONObject job;
            try {
                job = UploadQueue.load(dir);
            } catch (Exception e) {
                UploadQueue.deleteDir(dir); // битая запись не должна блокировать очередь
                continue;
            }
            String name = job.optString("name", "запись");
            try {
                setForegroundAsync(progress(ctx, name, 0));
                String meeting = process(ctx, dir, job);
                UploadQueue.deleteDir(dir);
                // The notification id comes from the job id's hash, so the success and failure
                // notices for the same file replace each other.
                notifyDone(ctx, job.optString("id").hashCode(),
                    "Загружено: " + name,
                    job.optString("processNote", "Идёт расшифровка – пришлём, когда будет готово"),
                    "/app/meetings/" + meeting);
            } catch (NeedLogin e) {
                notifyDone(ctx, 4301, "Войдите в Варю",
                    "Файл «" + name + "» ждёт в очереди и загрузится после входа",
                    "/login");
                // Success rather than retry, so WorkManager does not keep retrying while the user
                // is logged out. This entry and all later ones stay on disk.
                return Result.success();
            } catch (Fatal e) {
                UploadQueue.deleteDir(dir);
                notifyDone(ctx, job.optString("id").hashCode(),
                    "Не удалось загрузить «" + name + "»", e.getMessage(), "/app");
            } catch (Exception e) {
                // Временная ошибка: прогресс сохранён в карточке задания,
                // повторный прогон продолжит с того же места.
                return Result.retry();
            }
        }
        // Reached only when every pending entry was either uploaded or dropped as broken or Fatal.
        return Result.success();
    }

    /** Полный цикл одной записи; возвращает id созвона */
    private String process(Context ctx, File dir, JSONObject job) throws Exception {
        String base = UploadQueue.baseUrl(ctx);
        String cookie = CookieManager.getInstance().getCookie(base);
        // The check runs before any network call, so a logged-out user gets the login notice
        // without a request being made.
        if (cookie == null || !cookie.contains("varya_session=")) {
            throw new NeedLogin();
        }
        String name = job.optString("name", "запись");
        File data = new File(dir, "data");
        long size = data.length();

        // 1) созвон; Idempotency-Key = id задания
        if (!job.has("meetingId")) {
            JSONObject body = new JSONObject();
            // Strips a trailing extension of one to five letters or digits, so "call.m4a" becomes
            // the title "call".
            body.put("title", name.replaceAll("\\.[A-Za-z0-9]{1,5}$", ""));
            body.put("language", "auto");
            body.put("artifacts", new JSONArray());
            JSONObject meeting = json(request(base + "/api/meetings", "POST", cookie,
                body, job.optString("id")));
            job.put("meetingId", meeting.getString("id"));
            // Saved at once, so a crash after this point never creates a second meeting. Before
            // this point, the job id sent as Idempotency-Key covers a repeated POST.
            UploadQueue.save(dir, job);
        }
        String meetingId = job.getString("meetingId");

        // 2) сессия загрузки – один раз на залив, потом только части
        if (!job.has("uploadId")) {
            JSONObject init = new JSONObject();
            init.put("filename", name);
            init.put("mime", job.optString("mime", "application/octet-stream"));
            init.put("bytes", size);
            JSONObject response = json(request(
                base + "/api/meetings/" + meetingId + "/uploads/init", "POST", cookie,
                init, null));
            job.put("uploadId", response.getString("uploadId"));
            job.put("partSize", response.getLong("partSize"));
            // partSize comes from the server and is kept in the card, so resumed runs slice the
            // file the same way the session was opened with.
            job.put("nextPart", 0);
            UploadQueue.save(dir, job);
        }
        String uploadId = job.getString("uploadId");
        long partSize = job.getLong("partSize");
        // Ceiling division with at least one part. For example, size 10 and partSize 4 give
        // (10+3)/4 = 3 parts. An empty file still gets one part, of zero bytes.
        int parts = (int) Math.max(1, (size + partSize - 1) / partSize);

        // 3) части по порядку; nextPart сохраняется после каждой отправленной части
        try (RandomAccessFile raf = new RandomAccessFile(data, "r")) {
            // Resumes at the saved nextPart. When all parts are already sent, the loop does not
            // run and only the later steps repeat.
            for (int i = job.optInt("nextPart", 0); i < parts; i++) {
                if (isStopped()) {
                    // A plain Exception, so doWork returns retry and a later run continues from
                    // nextPart.
                    throw new Exception("остановлено системой");
                }
                long offset = i * partSize;
                // The last part is shorter. With size 10 and partSize 4, offset 8 leaves 2 bytes.
                byte[] chunk = new byte[(int) Math.min(partSize, size - offset)];
                raf.seek(offset);
                raf.readFully(chunk);
                request(base + "/api/uploads/" + uploadId + "/parts/" + i,
                    "POST", cookie, chunk, null);
                job.put("nextPart", i + 1);
                // Saved only after the server accepted the part. A failure mid-part means that
                // part is sent again on the next run.
                UploadQueue.save(dir, job);
                // Integer percent of parts done. With 3 parts this gives 33, 66 and 100.
                setForegroundAsync(progress(ctx, name, (int) ((i + 1) * 100L / parts)));
            }
        }

        // 4) сборка частей
        if (!job.optBoolean("completed")) {
            JSONObject complete = new JSONObject();
            complete.put("totalParts", parts);
            request(base + "/api/uploads/" + uploadId + "/complete", "POST", cookie,
                complete, null);
            job.put("completed", true);
            UploadQueue.save(dir, job);
        }

        // 5) запуск расшифровки; отказ сервера не считается ошибкой загрузки,
        //    его текст уйдёт в уведомление
        try {
            // Fatal is caught here, but NeedLogin and transient errors still reach doWork. In that
            // case a rerun repeats only this request, because completed is already saved.
            request(base + "/api/meetings/" + meetingId + "/process", "POST", cookie,
                new JSONObject(), null);
        } catch (Fatal fatal) {
            // Not saved to disk. doWork reads the note from this same job object when it builds
            // the success notice.
            job.put("processNote", "Файл сохранён. " + fatal.getMessage());
        }
        return meetingId;
    }

    // ---------- HTTP ----------

    /** Один запрос; тело – JSONObject (json) или byte[] (octet-stream) */
    private static String request(String url, String method, String cookie, Object body,
                                  String idempotencyKey) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        con.setConnectTimeout(20000);
        con.setReadTimeout(120000);
        con.setRequestProperty("Cookie", cookie);
        con.setRequestProperty("Origin", url.substring(0, url.indexOf("/", 8)));
        if (idempotencyKey != null) {
            con.setRequestProperty("Idempotency-Key", idempotencyKey);
        }
        con.setDoOutput(true);
        byte[] payload;
        if (body instanceof byte[]) {
            payload = (byte[]) body;
            con.setRequestProperty("Content-Type", "application/octet-stream");
        } else {
            payload = body.toString().getBytes(StandardCharsets.UTF_8);
            con.setRequestProperty("Content-Type", "application/json");
        }
        // Fixed-length streaming sends the body without buffering it all a second time, which
        // matters for large parts.
        con.setFixedLengthStreamingMode(payload.length);
        int status;
        String text;
        try {
            try (OutputStream out = con.getOutputStream()) {
                out.write(payload);
            }
            status = con.getResponseCode();
            // For 4xx and 5xx responses the body comes from the error stream, because
            // getInputStream would throw. It is read before disconnect releases the connection.
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            text = read(in);
        } finally {
            con.disconnect();
        }
        if (status == 401) throw new NeedLogin();
        // 408 and 429 are treated like 5xx: they fall through to a plain Exception, which doWork
        // turns into a retry.
        if (status >= 400 && status < 500 && status != 408 && status != 429) {
            String message = "Сервер отклонил файл";
            try {
                // Expects a body shaped like {"error":{"message":...}}. Any other body keeps the
                // default message.
                message = new JSONObject(text).getJSONObject("error").getString("message");
            } catch (Exception ignored) {}
            throw new Fatal(message);
        }
        if (status >= 400) throw new Exception("HTTP " + status);
        return text;
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        // The stream is a resource here too, so it is closed together with the buffer. A null
        // stream (no body) returns an empty string earlier.
        try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    // ---------- уведомления ----------

    private static ForegroundInfo progress(Context ctx, String name, int percent) {
        Notification notification = new NotificationCompat.Builder(ctx, Notifications.CH_UPLOADS)
            .setSmallIcon(R.drawable.ic_stat_varya)
            .setContentTitle("Загрузка в Варю")
            .setContentText(name)
            .setProgress(100, percent, percent == 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build();
        // From Android 10 the foreground notice is tagged with the data-sync service type. Older
        // versions take no type, so 0 is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(PROGRESS_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        return new ForegroundInfo(PROGRESS_ID, notification, 0);
    }

    private static void notifyDone(Context ctx, int id, String title, String text, String target) {
        Notification notification = new NotificationCompat.Builder(ctx, Notifications.CH_UPLOADS)
            .setSmallIcon(R.drawable.ic_stat_varya)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(Notifications.openApp(ctx, target, id))
            .build();
        NotificationManager manager =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            manager.notify(id, notification);
        } catch (SecurityException ignored) {}
    }
}
