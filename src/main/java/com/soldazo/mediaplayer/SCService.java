package com.soldazo.mediaplayer;

/**
 * The SoundCloud API as a Retrofit 1 service; SoundCloud.getService() hands out its one proxy.
 */
public interface SCService {
}
