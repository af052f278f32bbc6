/*
 * Runs on a worker thread. It first asks a product web service which packages belong to the
 * bundle's "productid". If none of them is installed, it streams
 * PushNotificationManager.downloadUrl into "tmp.bin" under downloadDir. The file is kept only when
 * the byte count matches the reported content length. In that case a copy of the bundle, with
 * "url" pointing at the file, goes to showNotification.
 */
package com.solsatra.android.GAND.GloftTCMP.PushNotification;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.solsatra.android.wrapper.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads the package of a pushed product unless one of its packages is already installed.
 */
final class PackageDownloadTask implements Runnable {
    private Bundle bundle;
    private Context context;

    PackageDownloadTask(Bundle bundle, Context context) {
        this.bundle = bundle;
        this.context = context;
    }

    @Override
    public final void run() {
        // Skip the download if one of the product's packages is already installed;
        // if the check itself fails, download anyway
        boolean download = true;
        String str = null;
        // Any exception in this check leaves download true, so a network failure still leads to
        // the download.
        try {
            // Stripping quotes and square brackets turns a reply such as ["a.b","c.d"] into
            // a.b,c.d, which the split below breaks on commas.
            str = Utils.httpGet("http://iap.vendor.example/android/products/" + bundle.getString("productid") + "/packages")
                    .replaceAll("\"", "").replaceAll("\\[", "").replaceAll("\\]", "");
            // A reply that contains "404" anywhere in its text cancels the download.
            if (str.indexOf("404") < 0) {
                String lsPackages[] = str.split(",");
                for (int i = 0; i < lsPackages.length; i++)
                    if (PushNotificationManager.isPackageInstalled(context, lsPackages[i])) {
                        download = false;
                        break;
                    }
            } else {
                download = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (download) {
            InputStream is = null;
            FileOutputStream os = null;
            HttpURLConnection connection = null;
            File outputFile = null;
            try {
                URL url = new URL(PushNotificationManager.downloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "GL_EMU_001");
                // download the file
                connection.setConnectTimeout(60000); // 60 seconds
                connection.setReadTimeout(60000);
                HttpURLConnection.setFollowRedirects(true);
                connection.setInstanceFollowRedirects(true);
                // Keep-alive is turned off per request on API levels above 13. On older levels it
                // is turned off through the process-wide http.keepAlive property.
                if (Build.VERSION.SDK_INT > 13) {
                    connection.setRequestProperty("Connection", "close");
                } else {
                    System.setProperty("http.keepAlive", "false");
                }
                connection.setDoOutput(false);
                connection.connect();
                // This is -1 when the server sends no length, and then the check after the loop
                // never passes.
                int totalLength = connection.getContentLength();
                File root = new File(PushNotificationManager.downloadDir);
                if (!root.exists()) {
                    root.mkdirs();
                }
                File tmpfile = new File(PushNotificationManager.downloadDir + "tmp.bin");
                if (tmpfile.exists())
                    tmpfile.delete();
                Thread.sleep(10);
                outputFile = new File(root, "tmp.bin");
                // The output file is created or truncated before the response code is read, so a
                // non-200 reply deletes it again.
                os = new FileOutputStream(outputFile, false);
                if (connection.getResponseCode() != 200) { //check for OK response code
                    outputFile.delete();
                } else {
                    is = new BufferedInputStream(connection.getInputStream());
                    byte data[] = new byte[1024];
                    int total = 0;
                    int length;
                    int count = 0;
                    boolean writeError = false;
                    while ((length = is.read(data)) > 0) {
                        total += length;
                        // count is tested before it is incremented, so the 1 ms pause falls on
                        // chunks 0, 10, 20 and so on.
                        if (count++ % 10 == 0)
                            try {
                                Thread.sleep(1);
                            } catch (final InterruptedException ex) {
                            }
                        try {
                            os.write(data, 0, length);
                        } catch (final IOException ex) {
                            // On a failed write the stream is closed and the partial file removed
                            // at once. The flag then ends the loop.
                            writeError = true;
                            os.close();
                            outputFile.delete();
                            ex.printStackTrace();
                        }
                        if (writeError)
                            break;
                    }
                    if (writeError) {
                        os.flush();
                        os.close();
                        outputFile.delete();
                    }
                    is.close();
                    if (!writeError) {
                        // A file is announced only when the bytes read equal the content length.
                        // Otherwise it is deleted. For example, 5000 bytes read against a length
                        // of 5120 deletes the file.
                        if (totalLength == total) {
                            Thread.sleep(10);
                            String productFilePath = root + "/tmp.bin";
                            // Copied so that adding "url" leaves the task's own bundle unchanged.
                            Bundle downloadBundle = new Bundle(bundle);
                            downloadBundle.putString("url", "file://" + productFilePath);
                            PushNotificationManager.showNotification(context, downloadBundle, "5", "0", true, 0);
                        } else {
                            outputFile.delete();
                        }
                    }
                }
            } catch (final SocketTimeoutException e) {
                e.printStackTrace();
                if (outputFile != null)
                    outputFile.delete();
            } catch (final IOException e) {
                e.printStackTrace();
                if (outputFile != null)
                    outputFile.delete();
            } catch (final Exception e) {
                e.printStackTrace();
                if (outputFile != null)
                    outputFile.delete();
            } finally {
                // Streams are closed again here on every path, including after an exception. Any
                // close error is printed and ignored.
                try {
                    if (is != null)
                        is.close();
                    if (os != null)
                        os.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
                if (connection != null)
                    connection.disconnect();
            }
        }
    }
}
