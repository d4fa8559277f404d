/*
 * Copies the first URL given to execute into the out file on a background thread. As bytes arrive,
 * it updates the shared DownloadProgress with that URL and a 0 to 100 percentage. The copy loop
 * checks isCancelled before each read, so a cancel stops it at the next buffer. A cancelled or
 * failed copy then deletes whatever part of the file was written. onPostExecute, on the UI thread,
 * tells the progress object the task has ended, whatever the result.
 */
package com.soldazo.mediaplayer.podcast;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;

/**
 * Downloads one URL to the out file, keeping the progress in percent; when it ends the download
 * service's queue moves on. A cancelled download leaves no file behind.
 */
public class PodcastDownloadTask extends AsyncTask<String, Integer, Boolean> {
    private final String outfile;
    private final PodcastDownloadService.DownloadProgress progress;

    public PodcastDownloadTask(String outfile, PodcastDownloadService.DownloadProgress progress) {
        this.outfile = outfile;
        this.progress = progress;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        progress.setUrl(urls[0]);
        progress.setProgress(0);
        boolean done = false;
        try {
            URLConnection connection = new URL(urls[0]).openConnection();
            // This is -1 when the server sends no length. The total > 0 check below then leaves
            // progress at 0 for the whole download.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(outfile)) {
                byte[] buffer = new byte[8192];
                long read = 0;
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    read += n;
                    if (total > 0) {
                        // Multiplying before dividing keeps the percentage exact in long
                        // arithmetic. For example, 4096 of 16384 bytes gives 409600 / 16384 = 25.
                        progress.setProgress((int) (100 * read / total));
                    }
                }
            }
            // This is reached only when the streams close without an IOException. done stays false
            // if the loop ended through a cancel, so a partial file is never reported as done.
            done = !isCancelled();
        } catch (IOException e) {
            Log.e("PodcastDownloadTask", "Cannot download " + urls[0], e);
        }
        if (!done) {
            new File(outfile).delete();
        }
        return done;
    }

    @Override
    protected void onPostExecute(Boolean done) {
        // This is called with true or false alike, so a failed download still lets the progress
        // owner go on to the next one.
        progress.onDownloadComplete();
    }
}
