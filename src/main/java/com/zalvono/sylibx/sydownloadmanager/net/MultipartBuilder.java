/*
 * Builds a multipart/form-data request body from an ordered list of parts and sends it over a
 * URLConnection. Text fields come from putKeyValuePair; file fields come from setContent, which
 * reads the bytes at a local URI's path, gunzipping them when possible and otherwise reading raw
 * bytes capped at 1 MiB. write sets the Connection and Content-Type headers, renders every part
 * into memory through writeData, then sends the bytes in one write. The boundary is fixed at
 * construction, so the header and the body always agree.
 */
package com.zalvono.sylibx.sydownloadmanager.net;

import android.net.Uri;
import android.util.Log;

import com.zalvono.sylibx.synofile.SynoFile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.zip.GZIPInputStream;

public class MultipartBuilder implements Builder {
    /**
     * Insertion order is kept, and writeData emits one body section per entry in this order.
     */
    private final List<Part> parts = new ArrayList<Part>();
    /**
     * Delimits the sections in the body and is repeated in the Content-Type header, so it must not
     * occur inside any part's content.
     */
    private final String boundary;

    private static final String TWO_HYPHENS = "--";
    private static final String LINE_END = "\r\n";
    /**
     * Sixty-four characters, each drawn with equal chance for every boundary position.
     */
    private static final char[] MULTIPART_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final String TAG = "MultipartBuilder";

    public MultipartBuilder() {
        // Random 30-character boundary.
        final StringBuffer buffer = new StringBuffer();
        final Random rand = new Random();
        // Thirty draws from 64 characters give 64^30 possible boundaries.
        for (int i = 0; i < 30; i++) {
            buffer.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
        }

        boundary = buffer.toString();
    }

    /**
     * Used verbatim with no validation, so the caller must keep it out of every part's content.
     */
    public MultipartBuilder(String boundary) {
        this.boundary = boundary;
    }

    @Override
    public MultipartBuilder putKeyValuePair(String key, String value) {
        Part part = new Part(key);
        part.setContent(value.getBytes());
        parts.add(part);
        return this;
    }

    /**
     * Both the form name and the filename come from name. On IOException the error is only logged,
     * no part is added and the builder is returned unchanged.
     */
    public MultipartBuilder setContent(String key, String name, Uri localUri) {
        try {
            Part part = new Part(name);
            part.addExtra("filename", name);
            part.setContentType("application/octet-stream");
            part.setContent(StreamFactory.getStream(localUri));
            parts.add(part);
        } catch (IOException exception) {
            Log.e(TAG, "Error while setContent", exception);
        }
        return this;
    }

    /**
     * For a part "a" with value "1" and boundary B this writes "--B\r\nContent-Disposition:
     * form-data; name=\"a\"\r\n\r\n1\r\n" and ends with "--B--\r\n". writeBytes keeps only the low
     * eight bits of each char.
     */
    public void writeData(OutputStream outputStream) {
        final DataOutputStream out = new DataOutputStream(outputStream);

        try {
            for (Part part : parts) {
                out.writeBytes(TWO_HYPHENS + boundary + LINE_END);
                out.writeBytes("Content-Disposition: form-data; name=\"" + part.getName() + "\"");
                Properties extras = part.getExtras();
                // Extras are appended as ; key="value" in Properties enumeration order, which is
                // not insertion order.
                Enumeration<Object> enumeration = extras.keys();
                while(enumeration.hasMoreElements()) {
                    String key = (String) enumeration.nextElement();
                    out.writeBytes("; " + key + "=\"" + extras.getProperty(key) + "\"");
                }
                out.writeBytes(LINE_END);
                // The Content-Type line is written only for a non-empty type, such as the
                // octet-stream set by setContent.
                if (part.getContentType() != null && part.getContentType().length() > 0) {
                    out.writeBytes("Content-Type: " + part.getContentType() + LINE_END);
                }
                // The blank line separates this part's headers from its raw content.
                out.writeBytes(LINE_END);
                out.write(part.getContent());
                out.writeBytes(LINE_END);
            }
            out.writeBytes(TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
            out.flush();
            // Closing the wrapper also closes the stream that was passed in. An IOException is
            // logged and not rethrown, so the caller may get a partial body.
            out.close();
        } catch (IOException exception) {
            Log.e(TAG, "Error while write multipart", exception);
        }
    }

    public String getBoundary() {
        return boundary;
    }

    @Override
    public void write(URLConnection connection) throws IOException {
        if (null == connection) {
            return;
        }
        connection.setRequestProperty(WebConnection.PROP_CONNECTION, WebConnection.KEEP_ALIVE);
        connection.setRequestProperty(WebConnection.PROP_CONTENT_TYPE,
                WebConnection.MULTIPART_BOUNDARY + getBoundary());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeData(body);
        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(body.toByteArray());
        outputStream.flush();
        outputStream.close();
    }

    private static class StreamFactory {

        /**
         * Any exception from the gzip attempt, such as a file without a gzip header, falls back to
         * a raw read. The raw buffer is min(available(), 1048576) bytes, so a 3,000,000-byte file
         * yields 1,048,576 bytes.
         */
        public static byte[] getStream(Uri uri) throws IOException {
            try {
                return decompressStream(uri);
            } catch (final Exception exception) {
                String mUri = uri.getPath();
                int bufferSize = 1024 * 1024; // Upload for max in 1M bytes array.
                SynoFile file = new SynoFile(mUri);
                FileInputStream filein = new FileInputStream(file);
                bufferSize = Math.min(filein.available(), bufferSize);
                byte[] buffer = new byte[bufferSize];
                filein.read(buffer, 0, bufferSize);
                filein.close();
                return buffer;
            }
        }

        /**
         * Inflates the whole file into memory in 16 KiB reads with no size limit. The finally
         * block closes the file even when the GZIPInputStream constructor throws on a non-gzip
         * header.
         */
        private static byte[] decompressStream(Uri uri) throws Exception {
            String path = uri.getPath();
            File file = new File(path);
            FileInputStream filein = new FileInputStream(file);
            try {
                GZIPInputStream gzipis = new GZIPInputStream(filein);
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                byte[] buf = new byte[1024 * 16];
                int rLen = 0;

                while((rLen = gzipis.read(buf, 0, buf.length)) != -1) {
                    os.write(buf, 0, rLen);
                }
                os.flush();
                gzipis.close();
                return os.toByteArray();
            } finally {
                filein.close();
            }
        }
    }

    /**
     * One body section: a form name, optional extra disposition parameters, a content type that
     * stays null until set, and the content bytes.
     */
    private static class Part {
        private final String name;
        private final Properties extras = new Properties();
        private String contentType;
        private byte[] data;

        public Part(String name) {
            this.contentType = null;
            this.name = name;
        }

        public Part addExtra(String key, String value) {
            extras.put(key, value);
            return this;
        }

        public Part setContent(byte[] data) {
            this.data = data;
            return this;
        }

        public String getName() {
            return name;
        }

        public Properties getExtras() {
            return extras;
        }

        public byte[] getContent() {
            return data;
        }

        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }
    }
}
