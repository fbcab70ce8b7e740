/*
 * Sends one HTTP POST to the given URL with the JSON as a UTF-8 body. When a package name is
 * given, the app's installed APK file bytes follow directly after the JSON, under the same JSON
 * content type. It then reads the whole reply and parses it as a JSON object. Any failure is
 * printed and leaves the result null, so a caller must join the thread and then check getResult
 * for null.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.content.pm.PackageManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** POSTs a JSON report (and with a package, the APK after it) to the report server; the reply is getResult(). */
final class ReportUploadThread extends Thread {
    private final String url, json, packageName;
    private final PackageManager packageManager;
    private JSONObject result;

    ReportUploadThread(String url, String json) {
        // Without a package name, only the JSON is sent.
        this(url, json, null, null);
    }

    ReportUploadThread(String url, String json, String packageName, PackageManager packageManager) {
        this.url = url;
        this.json = json;
        this.packageName = packageName;
        this.packageManager = packageManager;
    }

    @Override
    public void run() {
        try {
            // The cast holds for http and https URLs. Any other scheme throws ClassCastException,
            // which the outer catch prints.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(json.getBytes("UTF-8"));
                    if (packageName != null) {
                        // publicSourceDir is the path of the installed APK. An unknown package
                        // throws NameNotFoundException before any APK bytes are sent.
                        InputStream in = new FileInputStream(packageManager.getApplicationInfo(packageName, 0).publicSourceDir);
                        try {
                            copy(in, os);
                        } finally {
                            in.close();
                        }
                    }
                } finally {
                    // The request body is closed before the reply is read. With HttpURLConnection
                    // the request is only complete once the output stream is closed.
                    os.close();
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // On an HTTP error status getInputStream throws, so no reply body is parsed and
                // result stays null.
                InputStream in = conn.getInputStream();
                try {
                    copy(in, body);
                } finally {
                    in.close();
                }
                result = new JSONObject(body.toString("UTF-8"));
            } finally {
                // disconnect runs even when parsing fails, releasing the connection.
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1 at end of stream. A 20 000-byte input is written
     * as 8192, 8192 and 3616.
     */
    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    /**
     * Null until run has finished with a reply that parsed as JSON. Reading it before join may see
     * null or a stale value.
     */
    JSONObject getResult() {
        return result;
    }
}
