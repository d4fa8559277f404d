/*
 * Builds one Retrofit REST adapter for the SoundCloud API when the class loads and hands out the
 * single SCService proxy it creates.
 */
package com.soldazo.mediaplayer;

import retrofit.RestAdapter;

public class SoundCloud {
    private static final RestAdapter REST_ADAPTER;

    private static final SCService SERVICE;

    static {
        REST_ADAPTER = new RestAdapter.Builder()
                .setEndpoint("https://api.soundcloud.com")
                .build();

        SERVICE = SoundCloud.REST_ADAPTER.create(SCService.class);
    }



    public static SCService getService() {
        return SERVICE;
    }


}
