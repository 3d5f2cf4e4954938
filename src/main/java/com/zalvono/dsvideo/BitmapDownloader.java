/*
 * Fetches a bitmap for a key, first from the shared ImageCache and otherwise over HTTP. A
 * downloaded body is written to a temp file named by the MD5 hash of the key, then decoded from
 * that file, and the result is added to the cache. The method returns null on a non-200 status, a
 * missing entity or any exception.
 */
package com.zalvono.dsvideo;

import android.graphics.Bitmap;

import com.zalvono.dsvideo.net.video.ImageDownloader;
import com.zalvono.lib.util.Utilities;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class BitmapDownloader {
    /**
     * Passed as both size arguments to decodeFile.
     */
    private static final int WIDTH = 800;

    public static Bitmap downloadBitmap(String key, String url) {
        final ImageCache cache = ImageCache.getInstance();
        Bitmap bmp = cache.getBitmap(key);
        // A recycled cached bitmap can no longer be drawn, so it is treated like a cache miss and
        // downloaded again.
        if (bmp == null || bmp.isRecycled()) {
            final HttpClient client = new DefaultHttpClient();
            // Uses the platform's http.agent system property as the User-Agent header.
            client.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
            final HttpUriRequest request = new HttpGet(url);
            try {
                final HttpResponse response = client.execute(request);
                // For any status other than 200, the body is consumed so the connection is
                // released before returning null.
                if (response.getStatusLine().getStatusCode() != 200) {
                    if (response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                    return null;
                }
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream in = null;
                    try {
                        in = entity.getContent();
                        // The path depends only on the key, so downloading the same key again
                        // overwrites the same temp file.
                        final String filename = getImageFilePathByKey(key);
                        ImageDownloader.writeImageToFile(filename, new ImageDownloader.FlushedInputStream(in));
                        bmp = ImageDownloader.decodeFile(filename, WIDTH, WIDTH);
                        cache.addBitmap(key, bmp);
                    } finally {

                        if (in != null) {
                            in.close();
                        }
                        // Runs even when writing or decoding throws; that exception then reaches
                        // the outer catch and the method returns null.
                        entity.consumeContent();
                    }
                    return bmp;

                }
            } catch (final Exception e) {

                // Any failure aborts the request and falls through to the final return null.
                request.abort();

            } finally {
                // Each call creates its own client, so its connection manager is shut down on
                // every path, including the early returns.
                client.getConnectionManager().shutdown();
            }
        } else {
            return bmp;
        }

        // Reached when the response had no entity or an exception was caught.
        return null;

    }

    /**
     * @return the path of the saved image file
     */
    public static String getImageFilePathByKey(String key) {
        // For example, a key "k" gives "<tempdir>/<md5 of k>.temp"; hashing gives a fixed-length
        // name for any key, including a long URL.
        String filesDir = Common.getTempDirectoryPath();
        String md5 = Utilities.getMd5Hash(key);

        String file = filesDir + "/" + md5 + ".temp";
        return file;
    }
}
