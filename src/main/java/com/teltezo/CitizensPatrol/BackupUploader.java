/*
 * Posts a local file as a multipart/form-data request on a background thread and records when an
 * upload succeeded. doInBackground takes four positional strings (remote file name, URL, local
 * path, mode). It writes a text part carrying the mode and a file part carrying the file's bytes,
 * then returns true only for a 2xx status. onPostExecute runs on the main thread afterwards. It
 * stores the timestamp on success and shows a toast only in "Manual" mode, reading the mode that
 * doInBackground left in the field.
 */
package com.teltezo.CitizensPatrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Uploads the app database to the server (db_Backup.php) as a multipart/form-data POST, off the
 * main thread. Parameters by position: remote file name, upload URL, local database path, mode
 * ("Manual" from the settings screen, "Auto" for the weekly and the factory-reset backup). On
 * success the upload time goes to prefs "serverBackupDate" (dd-MMM-yy HH:mm:ss), which the weekly
 * check in sharedJobService / sharedForegroundService measures from.
 */
public class BackupUploader extends AsyncTask<String, Void, Boolean> {
    static String logTag = "BackupUploader";
    /**
     * Set in doInBackground and read in onPostExecute to decide whether the user gets a toast.
     */
    private String mode = "";

    @Override
    protected Boolean doInBackground(String... params) {
        AppUtils.addCrashKey(logTag + "_doInBackground", params[0] + "_" + params[1] + "_" + params[3], "string");
        String remoteName = params[0];
        String uploadUrl = params[1];
        File dbFile = new File(params[2]);
        mode = params[3];
        // The timestamp makes each request's boundary unique. The same string is used in the
        // Content-Type header and in every delimiter, so the server can split the parts.
        String boundary = "----CitizensPatrolBoundary" + System.currentTimeMillis();
        String lineEnd = "\r\n";
        HttpURLConnection connection = null;
        try {
            // Called before the connection opens, so an HTTPS URL already uses any downloaded
            // certificate chain.
            SslTrust.installChainCertificate();
            connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // text part: the backup mode
            out.writeBytes("--" + boundary + lineEnd);
            out.writeBytes("Content-Disposition: form-data; name=\"mode\"" + lineEnd + lineEnd);
            out.writeBytes(mode + lineEnd);
            // file part: the database file under its remote name
            out.writeBytes("--" + boundary + lineEnd);
            out.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + remoteName + "\"" + lineEnd);
            out.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);
            FileInputStream fileIn = new FileInputStream(dbFile);
            byte[] buffer = new byte[4096];
            int read;
            try {
                while ((read = fileIn.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                fileIn.close();
            }
            // The closing delimiter carries two trailing dashes. It marks the end of the last
            // part; without it the body is incomplete.
            out.writeBytes(lineEnd + "--" + boundary + "--" + lineEnd);
            out.flush();
            out.close();
            // getResponseCode sends the request if needed and waits for the status line, bounded
            // by the 30-second read timeout.
            int responseCode = connection.getResponseCode();
            // For statuses of 400 and above getInputStream throws, so the error stream is read
            // instead. That stream may be null when there is no body, hence the null check below.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (in != null) {
                while ((read = in.read(buffer)) > 0) {
                    reply.write(buffer, 0, read);
                }
                in.close();
            }
            Log.i(logTag, "db_Backup " + responseCode + ": " + reply.toString("UTF-8"));
            // For example, 200 or 201 return true, while 302 or 500 return false even though their
            // reply text is still logged.
            return responseCode >= 200 && responseCode < 300;
        } catch (Exception e) {
            AppUtils.recordException(e);
            return false;
        } finally {
            // Runs on both success and failure, so the connection is released either way.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean uploaded) {
        if (uploaded) {
            SharedPreferences prefs = AppUtils.getAppContext().getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
            prefs.edit().putString("serverBackupDate",
                    new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime())).apply();
        }
        if (mode.equals("Manual")) {
            AppUtils.showToast(uploaded ? "Server Backup of Data is completed!!" : "Server Backup failed!! Please try later.",
                    Toast.LENGTH_LONG);
        }
    }
}
