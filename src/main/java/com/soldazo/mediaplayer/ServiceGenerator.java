package com.soldazo.mediaplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;

/**
 * Builds the Retrofit services of the playlist server, whose base URL is the system property
 * "playlist.server" (this machine by default). Callbacks run on the main thread.
 */
public class ServiceGenerator {
    public static <S> S createService(Class<S> serviceClass) {
        final Handler main = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("playlist.server", "http://127.0.0.1:8000/"))
                .callbackExecutor(new Executor() {
                    public void execute(Runnable command) {
                        main.post(command);
                    }
                })
                .build();
        return retrofit.create(serviceClass);
    }
}
