/*
 * Downloads the poster image for one video and decodes it into an Android Bitmap. The video type
 * and id given to the constructor become the request's type and id parameters. doNetworkAction
 * sends the getimage call through the WebAPI chosen for the host, port and scheme, and decodes the
 * response stream directly without reading it into a string.
 */
package com.zalvono.dsvideo.net.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvono.dsvideo.MainFragmentPagerActivity;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPI;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FetchPosterTask extends NetworkTask<Void, Void, Bitmap> {
    private static final String API_METHOD = "getimage";
    private static final int API_VERSION = 1;

    private WebAPI webapi;

    private MainFragmentPagerActivity.VideoType mVideoType;

    private int mId;

    public FetchPosterTask(String ip, int port, MainFragmentPagerActivity.VideoType videoType, int id) {
        // Defaults to plain HTTP.
        this(ip, port, false, videoType, id);
    }

    public FetchPosterTask(String ip, int port, boolean isHttps, MainFragmentPagerActivity.VideoType videoType, int id) {
        this.webapi = WebAPI.getInstance(ip, port, isHttps);
        this.mVideoType = videoType;
        this.mId = id;
    }

    @Override
    public Bitmap doNetworkAction() throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The type is sent as the enum's toString text, so renaming a VideoType constant changes
        // the value the server receives.
        params.add(new BasicNameValuePair("type", mVideoType.toString()));
        params.add(new BasicNameValuePair("id", Integer.toString(mId)));
        HttpResponse resp = webapi.doRequest("SYNO.VideoStation.Poster", API_METHOD, API_VERSION, params);
        InputStream is = resp.getEntity().getContent();
        try {
            // BitmapFactory returns null rather than throwing when the bytes cannot be decoded, so
            // callers must handle a null bitmap.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            return bitmap;
        } finally {
            // Closing in finally releases the response stream even when decoding throws.
            is.close();
        }
    }
}
