package ru.alrevel.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Foreground-сервис (тип «микрофон»), который держит процесс приложения вместе с его WebView
 * активным, пока идёт запись встречи, и показывает уведомление о записи.
 */
public class RecordingService extends Service {
    static final String EXTRA_TITLE = "title";
    private static final int NOTIFICATION_ID = 4101;

    private PowerManager.WakeLock wakeLock;

    /** Запустить (или обновить) foreground-сервис записи. */
    static void start(Context ctx, String title) {
        Intent i = new Intent(ctx, RecordingService.class).putExtra(EXTRA_TITLE, title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    /** Остановить foreground-сервис записи (снимает уведомление из панели). */
    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, RecordingService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notifications.ensureChannels(this);
        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;

        // Тап по уведомлению — вернуться в приложение.
        Notification n = new NotificationCompat.Builder(this, Notifications.CH_RECORDING)
                .setSmallIcon(R.drawable.ic_stat_varya)
                .setContentTitle("Варя записывает встречу")
                .setContentText(title == null || title.isEmpty() ? "Запись продолжается и в фоне" : title)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(Notifications.openApp(this, null, 1))
                .build();

        // Тип FOREGROUND_SERVICE_TYPE_MICROPHONE передаём только с Android 11 — на старых передаём 0.
        int fgsType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
        ServiceCompat.startForeground(this, NOTIFICATION_ID, n, fgsType);

        // Partial wake lock — не даёт CPU уснуть при выключенном экране во время записи.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "varya:recording");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(6 * 60 * 60 * 1000L);   // потолок 6 часов на случай, если сервис не остановили
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;       // не bound
    }
}
