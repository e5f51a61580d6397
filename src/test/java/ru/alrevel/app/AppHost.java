package ru.alrevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in its host here: MainActivity under Robolectric, with what a device provides.
 * Not a test (surefire's default patterns skip it); the README's start command runs it, with
 * -Dshare=FILE to share a file into the app and -Dsession=ID for the web part's login cookie.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** What a device has and Robolectric lacks: a WebView, a network, the manifest's providers. */
    static void prepareDevice() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication()
            .getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        Robolectric.setupContentProvider(InitializationProvider.class, "ru.alrevel.app.androidx-startup");
    }

    @Test
    public void start() throws Exception {
        String session = System.getProperty("session");
        if (session != null) App.logIn(session);
        String share = System.getProperty("share");
        Intent intent = share == null ? null : new Intent(Intent.ACTION_SEND).setType("audio/*")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share)));
        MainActivity activity = App.start(intent).get();
        System.out.println("WebView: " + activity.getBridge().getWebView().getUrl());
        // Ten seconds of the main loop, for the upload queue and the update check.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }
}
