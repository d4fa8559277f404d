/*
 * Hosts two fragments in one layout, the music home screen and the podcasts, and switches between
 * them with two tab buttons by showing one container and hiding the other. The fragments are added
 * only on a first creation. After a re-creation the podcasts fragment is looked up again so that
 * the delete dialog can reach it. Dialog id 1 asks for confirmation and, on Yes, has the podcasts
 * fragment delete its selected podcast.
 */
package com.soldazo.mediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.soldazo.mediaplayer.podcast.PodcastMain;

/**
 * The launcher: the home screen (Music) and the podcasts (PodcastMain) as two tabs.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    private static final int DIALOG_DELETE_PODCAST = 1;

    private PodcastMain mPodcasts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Adding the fragments again on a restore would put second copies over the ones the
        // platform brought back.
        if (savedInstanceState == null) {
            mPodcasts = new PodcastMain();
            getFragmentManager().beginTransaction().add(R.id.music, new Music())
                    .add(R.id.podcasts, mPodcasts).commit();
        } else {
            // a re-creation: the platform has restored both fragments
            mPodcasts = (PodcastMain) getFragmentManager().findFragmentById(R.id.podcasts);
        }
        findViewById(R.id.tab_music).setOnClickListener(this);
        findViewById(R.id.tab_podcasts).setOnClickListener(this);
        // Starts on the music tab, so the music button is disabled and the podcasts container is
        // hidden.
        onClick(findViewById(R.id.tab_music));
    }

    /**
     * Shows the tab of the button; the button of the tab on show is disabled.
     */
    public void onClick(View tab) {
        // Any view other than the music tab button selects the podcasts.
        boolean music = tab.getId() == R.id.tab_music;
        findViewById(R.id.music).setVisibility(music ? View.VISIBLE : View.GONE);
        findViewById(R.id.podcasts).setVisibility(music ? View.GONE : View.VISIBLE);
        findViewById(R.id.tab_music).setEnabled(!music);
        findViewById(R.id.tab_podcasts).setEnabled(music);
    }

    /**
     * PodcastMain raises its delete dialog here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != DIALOG_DELETE_PODCAST) {
            return super.onCreateDialog(id);
        }
        return new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to delete this Podcast?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // mPodcasts is set on both paths of onCreate, fresh and restored, so the
                        // button can reach the fragment.
                        mPodcasts.deleteSelectedPodcast();
                    }
                })
                .setNegativeButton("No", null)
                .create();
    }
}
