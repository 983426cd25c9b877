/*
 * Builds the Retrofit client behind ApiService once, lazily, and hands it out through a
 * process-wide singleton. getService assembles an OkHttp client. Its first interceptor can move
 * each request to another scheme, host and port and then adds authorization, cache-control and
 * user-agent headers. A logging interceptor and a 50 MB disk cache follow. Moshi, with two custom
 * adapter factories in lenient mode, parses the responses. The logging setup, cache and user agent
 * all read the AlertableApp singleton, so that application must exist before getService or
 * getUserAgentString is first called.
 */
package com.zalvovo.alertable.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.zalvovo.alertable.AlertableApp;
import com.squareup.moshi.Moshi;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class ApiManager {

    private static ApiManager instance;
    private ApiService apiService;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * caller shares one cached ApiService.
     */
    public static ApiManager getInstance() {
        if(instance == null) {
            instance = new ApiManager();
        }
        return  instance;
    }

    /**
     * Builds the client only while the cached field is null, so settings read here, such as the
     * debuggable flag and cache directory, are fixed at first use; the server property, by
     * contrast, is read again on every request.
     */
    public ApiService getService() {

        if (apiService == null) {

            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // Only a debuggable build logs requests; a release build writes no headers or bodies
            // to the device log.
            boolean debuggable = (AlertableApp.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            interceptor.setLevel(debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

            // Application interceptors run in the order added, so the logger sees the redirected
            // URL and the added headers.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request original = chain.request();
                            // Setting "alertable.server" (a base URL) sends every request to that server.
                            String server = System.getProperty("alertable.server");
                            // Only the scheme, host and port are swapped while the path and query
                            // stay, so any path in the property value is ignored; HttpUrl.get
                            // throws IllegalArgumentException if the value is not a well-formed
                            // http or https URL.
                            if (server != null) {
                                HttpUrl to = HttpUrl.get(server);
                                original = original.newBuilder().url(original.url().newBuilder()
                                        .scheme(to.scheme()).host(to.host()).port(to.port()).build()).build();
                            }

                            // Request customization: add request headers
                            Request.Builder requestBuilder = original.newBuilder()
                                    .addHeader("Authorization", "key=prod:YOUR_API_KEY")
                                    .addHeader("Cache-Control", "max-age=0")
                                    .addHeader("User-Agent", ApiManager.getUserAgentString());

                            Request request = requestBuilder.build();
                            return chain.proceed(request);
                        }
                    }).addInterceptor(interceptor)
                    .cache(getCache())
                    .build();

            // Factories added here are consulted before Moshi's built-in adapters, so they take
            // precedence for the types they handle.
            Moshi moshi = new Moshi.Builder()
                    .add(new PolygonStringArrayFactory())
                    .add(SingleToArray.Adapter.FACTORY)
                    .build();

            // Relative paths in ApiService resolve against this base URL; it ends in a slash so
            // that a path like register/ is appended after v2/ rather than replacing it, while
            // absolute paths and @Url arguments bypass it.
            Retrofit retrofit = new Retrofit.Builder()
                    .client(client)
                    // Callbacks run on the main thread, as Retrofit does on a device, also off one.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .baseUrl("https://mobile.warnhub.example/api/v2/")
                    .addConverterFactory(MoshiConverterFactory.create(moshi).asLenient())
                    .build();

            apiService = retrofit.create(ApiService.class);
        }

        return apiService;
    }

    public static String getUserAgentString() {
        // Gives Alertable_Android/ followed by the version name, e.g. Alertable_Android/3.2 for
        // version 3.2; a failed lookup leaves the string ending in the slash, and a null
        // versionName is concatenated as the text null.
        return "Alertable_Android/" + getVersionName();
    }

    public static String getVersionName() {
        final PackageManager manager = AlertableApp.getInstance().getPackageManager();
        // Looks up this app's own package; a NameNotFoundException is printed and turned into an
        // empty string instead of being thrown.
        try {
            final PackageInfo info = manager.getPackageInfo(AlertableApp.getInstance().getPackageName(), 0);
            return info.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Uses a private app directory named alertable_cache; OkHttp evicts entries once the stored
     * size passes 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    private Cache getCache() {
        // Set up HTTP cache
        File httpCacheDirectory = AlertableApp.getInstance().getDir("alertable_cache", Context.MODE_PRIVATE);
        int cacheSize = 50 * 1024 * 1024; // 50 Mb
        return new Cache(httpCacheDirectory, cacheSize);
    }

}
