package com.soldazo.mediaplayer.podcast;

interface IPodcastDownloadService {
    void add(String url);
    void start();
    void cancel(String url);
    int getProgress();
    String getDownloadingUrl();
    int getStatus(String url);
    void setDownloadPath(String path);
}
