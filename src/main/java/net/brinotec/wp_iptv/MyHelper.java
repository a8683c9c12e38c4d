package net.brinotec.wp_iptv;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyHelper {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Middleware service at baseUrl. Replies are delivered on the main thread, since every
     * callback touches views.
     */
    public static RetrofitInterface mRetrofitInterface(String baseUrl) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RetrofitInterface.class);
    }
}
