package ru.alrevel.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // До super — зарегистрировать нативный плагин моста, чтобы он попал в бридж.
        registerPlugin(VaryaNativePlugin.class);
        super.onCreate(savedInstanceState);

        // Каналы уведомлений — сразу (к ним ссылается, в частности, foreground-сервис записи).
        Notifications.ensureChannels(this);
        // Запоминаем адрес сервера для очереди загрузки.
        UploadQueue.rememberBaseUrl(this, getBridge().getServerUrl());

        // Держим рендерер WebView в приоритете IMPORTANT, в том числе когда он не виден (Android 8+).
        WebView wv = getBridge().getWebView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        // Если приложение открыли из «Поделиться» — обработать файлы; если из уведомления
        // (EXTRA_OPEN_PATH) — сразу открыть нужную страницу в WebView.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // При каждом возврате в приложение — разобрать очередь загрузки.
        UploadQueue.kick(this);
        // Продолжить отложенное обновление и проверить наличие нового.
        Updater.resumePending(this);
        Updater.check(this, UploadQueue.baseUrl(this), false);
    }

    /** Принять файлы из системного «Поделиться» либо открыть страницу, переданную в EXTRA_OPEN_PATH. */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            receiveShared(intent);
            // Снять действие, чтобы при пересоздании Activity файлы не добавлялись повторно.
            intent.setAction(Intent.ACTION_MAIN);
            return;
        }
        // Открытие из уведомления: загрузить путь в уже существующий WebView. base берём из очереди.
        String path = intent.getStringExtra(Notifications.EXTRA_OPEN_PATH);
        if (path != null && path.startsWith("/")) {
            intent.removeExtra(Notifications.EXTRA_OPEN_PATH);
            getBridge().getWebView().post(() ->
                getBridge().getWebView().loadUrl(UploadQueue.baseUrl(this) + path));
        }
    }

    private void receiveShared(Intent intent) {
        // Собираем полученные потоки (поддерживает одиночный и множественный share).
        List<Uri> streams = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri s = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (s != null) streams.add(s);
        } else {
            ArrayList<Uri> s = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (s != null) streams.addAll(s);
        }

        if (streams.isEmpty()) {
            Toast.makeText(this, "Варя принимает аудио- и видеофайлы", Toast.LENGTH_LONG).show();
            return;
        }

        String mime = intent.getType();
        int count = 0;
        String lastName = null;
        for (Uri u : streams) {
            String name = UploadQueue.add(this, u, mime);   // имя добавленного файла или null
            if (name == null) continue;
            count++;
            lastName = name;
        }
        if (count == 0) {
            Toast.makeText(this, "Не удалось прочитать файл", Toast.LENGTH_LONG).show();
            return;
        }

        // На Android 13+ нужно разрешение на уведомления — иначе не увидим прогресс/результат загрузки.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 7702);
        }

        String msg = count == 1 ? "«" + lastName + "» загружается в Варю"
                                : "Файлов в очереди: " + count;
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

        // Запустить разбор очереди загрузки.
        UploadQueue.kick(this);
    }
}
