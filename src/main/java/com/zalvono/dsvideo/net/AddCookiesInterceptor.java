/*
 * Adds a single Cookie header to each outgoing OkHttp request, built from the cookies WebAPI's
 * cookie store holds for the request URI and joined with "; ". Requests with no matching cookies
 * are passed on unchanged.
 */
package com.zalvono.dsvideo.net;

import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AddCookiesInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        List<HttpCookie> cookies = WebAPI.getInstance().getCookieStore().get(chain.request().url().uri());
        if(cookies.size() > 0) {
            List<String> cookieStrList = new ArrayList<>();
            for (HttpCookie cookie : cookies) {
                cookieStrList.add(cookie.toString());
            }
            builder.addHeader("Cookie", TextUtils.join("; ", cookieStrList));
        }
        return chain.proceed(builder.build());
    }

}
