package com.soldazo.mediaplayer;

interface IMediaPlayerService {
    void open(in long[] list, int position);
    void enqueue(in long[] list);
    long getAudioId();
    String getTrackName();
    String getArtistName();
    int getAudioSessionId();

    int getNumberOfBands();
    int getBandLevel(int band);
    void setBandLevel(int band, int level);
    int getMinEQLevel();
    int getMaxEQLevel();
    int getCenterFreq(int band);
    int getNumberOfPresets();
    String getPresetName(int preset);
    int getCurrentPreset();
    void usePreset(int preset);
    int getRvPreset();
    void setRvPreset(int preset);
    boolean getEqEnabled();
    void setEqEnabled(boolean enabled);
    boolean getBsEnabled();
    void setBsEnabled(boolean enabled);
    boolean getVrEnabled();
    void setVrEnabled(boolean enabled);
    boolean getRvEnabled();
    void setRvEnabled(boolean enabled);
    int getStrength();
    void setStrength(int strength);
    int getVirtual();
    void setVirtual(int strength);
}
