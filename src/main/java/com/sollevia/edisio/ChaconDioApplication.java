/*
 * Sets up process-wide state at start-up. It stores the application instance for static access,
 * turns debug logging off and builds one OkHttp client that both data providers share. That client
 * retries unsuccessful responses and keeps cookies in SharedPreferences, so cookies outlast the
 * process.
 */
package com.sollevia.edisio;

import android.app.Application;
import android.content.SharedPreferences;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.sollevia.common.util.DebugLog;
import com.sollevia.edisio.cloud.PersistentCookieStore;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class ChaconDioApplication extends Application {

    private static ChaconDioApplication sApplication;

    @Override
    public void onCreate() {
        super.onCreate();

        sApplication = this;
        DebugLog.setEnabled(false);

        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Allows up to three attempts. The loop stops at the first successful response;
                // otherwise the third unsuccessful response is returned. An IOException from
                // proceed is not caught and ends the attempts.
                int tryCount = 3;
                Request request = chain.request();
                Response response = null;
                while(tryCount != 0) {
                    tryCount--;
                    // Closes the body of the previous unsuccessful response before proceeding
                    // again.
                    if(response != null) response.body().close();
                    response = chain.proceed(request);
                    if(response.isSuccessful()) break;
                }
                return response;
            }
        });

        SharedPreferences sp = getSharedPreferences("cookies", MODE_PRIVATE);
        CookieManager cookieManager = new CookieManager(new PersistentCookieStore(sp), CookiePolicy.ACCEPT_ALL);
        client.setCookieHandler(cookieManager);

        com.sollevia.edisio.cloud.DataProvider.init(this, client);
        com.sollevia.chacondio.api.provider.DataProvider.init(client);
    }

    public static ChaconDioApplication getApplication() {
        return sApplication;
    }

}
