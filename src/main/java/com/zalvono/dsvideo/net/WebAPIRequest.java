/*
 * Builds one POST call to the web API step by step and runs it. Setters append parameters and file
 * parts. doRequest checks the version set with setApiVersion against the known API entry's range.
 * It then picks the internal or the relay-rewritten external URL, optionally downgrades it to
 * HTTP, and adds _sid for external calls. The body is multipart when any file was added and a form
 * otherwise, and the method returns the response body stream.
 */
package com.zalvono.dsvideo.net;

import android.util.Pair;

import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.sylib.syhttp3.requestBody.SyFormEncodingBuilder;
import com.zalvono.sylib.syhttp3.requestBody.SyMultipartBuilder;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;
import com.zalvono.sylibx.synofile.SynoFile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WebAPIRequest {

    /**
     * The first setter that needs this list creates it. Parameters keep their insertion order, and
     * a key added twice is sent twice.
     */
    private List<BasicKeyValuePair> mParams;
    private List<Pair<String, SynoFile>> mFiles;
    private boolean mIsTryUseHTTP = false;
    /**
     * Stays zero until setApiVersion is called, and zero is then checked against the API's version
     * range like any other value.
     */
    private int mVersion;

    private final WebAPI mWebapi = WebAPI.getInstance();

    public WebAPIRequest setApiName(final String api) {
        if (mParams == null) mParams = new ArrayList<>();
        mParams.add(new BasicKeyValuePair(WebAPI.API, api));
        return this;
    }

    public WebAPIRequest setApiMethod(final String method) {
        if (mParams == null) mParams = new ArrayList<>();
        mParams.add(new BasicKeyValuePair(WebAPI.METHOD, method));
        return this;
    }

    public WebAPIRequest setApiVersion(final int version) {
        mVersion = version;
        if (mParams == null) mParams = new ArrayList<>();
        mParams.add(new BasicKeyValuePair(WebAPI.VERSION, Integer.toString(version)));
        return this;
    }

    /**
     * Some APIs need the sid passed as a JSON string.
     */
    public WebAPIRequest setSessionId(boolean isUrlEncode) {
        if (mParams == null) mParams = new ArrayList<>();
        String sid = WebAPI.getInstance().getSessionId();
        String value = isUrlEncode ? Utils.getJsonString(sid) : sid;
        mParams.add(new BasicKeyValuePair("_sid", value));
        return this;
    }

    public WebAPIRequest tryUseHTTPProtocol() {
        mIsTryUseHTTP = true;
        return this;
    }

    public WebAPIRequest putParams(List<BasicKeyValuePair> params) {
        if (mParams == null) mParams = new ArrayList<>();
        mParams.addAll(params);
        return this;
    }

    /**
     * Returns the live list, or null before any parameter was added.
     */
    public List<BasicKeyValuePair> getParams() {
        return mParams;
    }

    /**
     * The key becomes the file name of the multipart part, not its field name.
     */
    public WebAPIRequest putParam(String key, SynoFile file) {
        if (mFiles == null) mFiles = new ArrayList<>();
        mFiles.add(new Pair<>(key, file));
        return this;
    }

    public InputStream doRequest(final String api) throws IOException {
        return doRequest(api, false);
    }

    public InputStream doRequest(final String api, boolean isRequestingExternal) throws IOException {
        API service = mWebapi.getKnownAPI(api);

        // Both bounds are inclusive: with a range of 1 to 2, versions 1 and 2 pass while 0 or 3
        // throw.
        if (mVersion > service.getMaxVersion() || mVersion < service.getMinVersion()) {
            throw new IOException("Unsupported API version: " + mVersion);
        }

        return connect(api, service, isRequestingExternal);
    }

    private InputStream connect(final String api, API service, boolean isRequestingExternal) throws IOException {
        URL url = isRequestingExternal ? mWebapi.getExternalConnectURL(service) : mWebapi.getConnectURL(service);

        if (mIsTryUseHTTP) {
            url = Utils.tryGetHttpUrl(url);
        }

        // Appends _sid to mParams, so calling doRequest again on the same object sends it twice;
        // v2 names get the JSON form.
        if (isRequestingExternal) {
            // add _sid param to external requests
            setSessionId(VideoStationAPI2.isV2Api(api));
        }

        RequestBody requestBody;
        if (mFiles != null && mFiles.size() > 0) {
            SyMultipartBuilder builder = new SyMultipartBuilder();
            builder.type(SyMultipartBuilder.FORM);
            if (mParams != null) {
                // Each parameter becomes its own form-data part with no content type.
                for (Pair<String, String> param : mParams) {
                    String name = param.first;
                    String val = param.second;
                    builder.addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"" + name + "\""),
                            RequestBody.create(null, val));
                }
            }

            for (Pair<String, SynoFile> file : mFiles) {

                String name = file.first;
                SynoFile uploadFile = file.second;

                // the hashCode of the file name is used as the field name
                String tag = Integer.toString(uploadFile.getName().hashCode());
                builder.addFormDataPart(tag, name, RequestBody.create(MediaType.parse("application/octet-stream"), uploadFile));

            }
            requestBody = builder.build();
        } else {
            // Without files, the parameters are sent url-encoded.
            SyFormEncodingBuilder builder = new SyFormEncodingBuilder();
            if (mParams != null) {
                builder.addAll(mParams);
            }
            requestBody = builder.build();
        }


        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        // execute blocks the calling thread, and the status is not checked, so an error page comes
        // back like any other body. The caller owns the returned stream and must close it to
        // release the connection.
        Response response = mWebapi.getHttpClient().newCall(request).execute();
        return response.body().byteStream();
    }
}
