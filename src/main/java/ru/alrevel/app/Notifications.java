package ru.alrevel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Общие константы уведомлений и каналов. Два канала:
 *  - recording — статус записи встречи (показывается, пока идёт запись в фоне; тихий, IMPORTANCE_LOW);
 *  - uploads  — загрузка файлов в Варю (IMPORTANCE_DEFAULT).
 */
final class Notifications {
    static final String CH_RECORDING = "recording";
    static final String CH_UPLOADS = "uploads";

    /** Extra-ключ Intent'а: путь страницы, которую открыть при тапе по уведомлению. */
    static final String EXTRA_OPEN_PATH = "ru.alrevel.app.OPEN_PATH";

    private Notifications() {}

    /** Создать каналы (идемпотентно; безопасно вызывать из любого места). */
    static void ensureChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationChannel rec = new NotificationChannel(CH_RECORDING,
                "Запись встречи", NotificationManager.IMPORTANCE_LOW);
        rec.setDescription("Показывается, пока Варя записывает встречу в фоне");
        NotificationChannel up = new NotificationChannel(CH_UPLOADS,
                "Загрузка файлов", NotificationManager.IMPORTANCE_DEFAULT);
        up.setDescription("Файлы, отправленные в Варю через «Поделиться»");
        nm.createNotificationChannel(rec);
        nm.createNotificationChannel(up);
    }

    /** PendingIntent, открывающий MainActivity (singleTop), с опциональным путём страницы к открытию. */
    static PendingIntent openApp(Context ctx, String openPath, int requestCode) {
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (openPath != null) open.putExtra(EXTRA_OPEN_PATH, openPath);
        return PendingIntent.getActivity(ctx, requestCode, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
