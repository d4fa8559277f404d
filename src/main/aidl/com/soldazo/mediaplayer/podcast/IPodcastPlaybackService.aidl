package com.soldazo.mediaplayer.podcast;

interface IPodcastPlaybackService {
    void openFile(String path);
    void play();
    void pause();
    boolean isPlaying();
    long position();
    long duration();
    void seek(long position);
    String getPath();
    void setpodcast(long episode, long podcast);
    long getEpisodeId();
    void setpodcastTitle(String showTitle, String podcastTitle);
}
