package ru.alrevel.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import backend.Backend;

/** Test helpers: the app's start as AppHost does it, the bridge as the web part calls it. */
final class App {
    private static int callbacks;

    private App() {}

    static ActivityController<MainActivity> start(Intent intent) throws Exception {
        // A device starts each app in a process of its own; these tests share one, so the state that
        // libraries keep for the process goes: FileProvider's roots, androidx.startup and WorkManager.
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        field(AppInitializer.class, "sInstance").set(null, null);
        field(WorkManagerImpl.class, "sDelegatedInstance").set(null, null);
        field(WorkManagerImpl.class, "sDefaultInstance").set(null, null);
        AppHost.prepareDevice();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The backend's stand-in on the port of capacitor.config.json's server URL. */
    static Backend backend(long partSize, Path apk, int versionCode) throws Exception {
        return new Backend(java.net.URI.create(serverUrl()).getPort(), partSize, apk, versionCode, "1.4");
    }

    /** The session cookie that the web part's login leaves; the bridge drops session-only ones. */
    static void logIn(String session) throws Exception {
        CookieManager.getInstance().setCookie(serverUrl(),
            "varya_session=" + session + "; Expires=Fri, 31 Dec 2100 23:59:59 GMT");
    }

    static String serverUrl() throws Exception {
        String config = Files.readString(Path.of("src/main/assets/capacitor.config.json"));
        return new JSONObject(config).getJSONObject("server").getString("url");
    }

    static File file(String name, byte[] bytes) throws Exception {
        File file = new File(Files.createTempDirectory("share").toFile(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Sends a message as the web part does and waits for the answer the bridge posts back. */
    static JSONObject call(MainActivity activity, String method, JSONObject options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView web = shadowOf(webView);
        String id = "call" + (++callbacks);
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("type", "message").put("callbackId", id).put("pluginId", "VaryaNative")
            .put("methodName", method).put("options", options).toString());
        String marker = "\"callbackId\":\"" + id + "\"";
        waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains(marker));
        String js = web.getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Runs the main looper until the condition holds, as background work posts back to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
