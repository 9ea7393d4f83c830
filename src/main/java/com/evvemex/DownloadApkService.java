/*
 * Each start command reads the URL and hands it to a new thread, so the network and file work stay
 * off the main thread. That thread calls download, passes the saved file to install, and then
 * stops the service for its own start id. download returns only after the whole body is written,
 * and any IOException on the way skips install.
 */
package com.evvemex;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.evvemex.bean.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK named by the extra "apkUrl" into the folder Constants.folderPath of the app's
 * external files, then opens the package installer on it. A failed download opens nothing.
 */
public class DownloadApkService extends Service {
    private static final String TAG = "DownloadApkService";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String apkUrl = intent.getStringExtra("apkUrl");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    install(download(apkUrl));
                } catch (IOException e) {
                    Log.e(TAG, "下载失败 " + apkUrl, e);
                }
                // stopSelf(startId) ends the service only if no later start has arrived, so a
                // second download still running keeps it alive until its own thread stops it.
                stopSelf(startId);
            }
        }).start();
        // If the process dies mid-download, the system does not restart the service with a null
        // intent.
        return START_NOT_STICKY;
    }

    private File download(String apkUrl) throws IOException {
        // The file name is the URL's last path segment, so .../app.apk is saved as app.apk in the
        // folder; an existing file of that name is overwritten.
        File apk = new File(getExternalFilesDir(Constants.folderPath), Uri.parse(apkUrl).getLastPathSegment());
        HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
        try {
            // A non-200 answer throws before the file is opened, so a 404 leaves no file behind.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A broken transfer removes the partial file before rethrowing.
                apk.delete();
                throw e;
            }
        } finally {
            connection.disconnect();
        }
        return apk;
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", apk),
                "application/vnd.android.package-archive");
        // NEW_TASK is needed to start an activity from a service context; the read grant lets the
        // installer open the provider URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
