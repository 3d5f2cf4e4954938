/*
 * Reports download progress for an OkHttp body. source() wraps the inner source in a
 * ForwardingSource that adds each chunk's size to a running total. It then passes that total, the
 * current contentLength() and an end-of-stream flag to the listener. The buffered source is built
 * once and cached, so every read shares one counter.
 */
package com.zalvono.sylib.syhttp.responseBody;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * This class is a wrapper over the ResponseBody.
 */

public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody responseBody;
    private final ProgressListener progressListener;
    private BufferedSource bufferedSource;
    /**
     * A value of -1 means unknown; the three-argument constructor lets a caller supply a length
     * for bodies that report none.
     */
    private long expectedContentLength = -1;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        this.responseBody = responseBody;
        this.progressListener = progressListener;
    }

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener, long expectedContentLength) {
        this.responseBody = responseBody;
        this.progressListener = progressListener;
        this.expectedContentLength = expectedContentLength;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {

        // A positive length from the wrapped body replaces the supplied one. A length of 0 or -1
        // keeps the fallback, so a reported -1 with 5000 supplied gives 5000.
        if(responseBody.contentLength() > 0) {
            expectedContentLength = responseBody.contentLength();
        }

        return expectedContentLength;
    }

    @Override
    public BufferedSource source() {
        // Built lazily and only once; wrapping again would start a second counter at zero.
        if(bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);

                // End of stream returns -1, which must not be added to the total. That final read
                // reports done=true with the total unchanged.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                progressListener.onUpdate(totalBytesRead, contentLength(), bytesRead == -1);

                return bytesRead;
            }
        };
    }
}
