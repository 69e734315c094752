package resources;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the server's certificate chain into the app's files directory, off the main thread.
 * execute(remoteName, localName, baseUrl, unused) fetches baseUrl + remoteName and stores it as
 * files/localName. The caller fetches it again on a later start while the file is missing or
 * incomplete.
 */
public class CertificateDownloader {

    private static final String TAG = "CertificateDownloader";
    private final Context context;

    public CertificateDownloader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void execute(final String... params) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                download(params[0], params[1], params[2]);
            }
        }, TAG);
        // A hanging server must not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stores the body of baseUrl + remoteName as files/localName. Failures are logged only.
     */
    void download(String remoteName, String localName, String baseUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + remoteName).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "download failed: HTTP " + connection.getResponseCode());
                return;
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(context.getFilesDir(), localName))) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "download failed: " + e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
