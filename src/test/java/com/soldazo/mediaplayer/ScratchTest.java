package com.soldazo.mediaplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void t() throws Exception {
        ShadowLog.stream = System.out;
        TestApp.media();
        System.out.println("prop " + System.getProperty("robolectric.bindRealServices"));
        MediaPlayerActivity a = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        TestApp.idle();
        System.out.println("service " + MusicUtils.sService);
    }
}
