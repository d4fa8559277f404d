/*
 * Shared static helpers for binding screens to MediaPlayerService with one binder proxy for all of
 * them, filling the now-playing bar, turning cursors into id lists for the queue, and reading and
 * writing media store playlists. A screen calls bindToService in onCreate and hands the token back
 * to unbindFromService in onDestroy. sService is set once a connection comes up and cleared when
 * the last binding goes or the service disconnects, so callers check it for null. Playlists are
 * found by name, created on demand, and extended after their last play order.
 */
package com.soldazo.mediaplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class MusicUtils {

    /**
     * Menu item ids that makePlaylistMenu gives to the queue item, the new-playlist item and every
     * playlist item.
     */
    public interface defs {
        int QUEUE = 128;
        int NEW_PLAYLIST = 129;
        int PLAYLIST_SELECTED = 130;
    }

    /**
     * The proxy of the running service, shared by every bound screen. It is null until the first
     * connection and again after the last unbind or a disconnect.
     */
    public static IMediaPlayerService sService = null;
    /**
     * One ServiceBinder for each bound context wrapper, so that each token can unbind its own
     * connection.
     */
    private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

    /**
     * bindToService returns this token and unbindFromService takes it back; its wrapper is the key
     * into the connection map.
     */
    public static class ServiceToken {
        ContextWrapper mWrappedContext;

        ServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    /**
     * Starting the service as well as binding it keeps it running after its last screen unbinds.
     * If binding fails, nothing is recorded and the method returns null, which unbindFromService
     * accepts.
     */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        // A fresh wrapper for each call gives every binding its own map key, even two bindings
        // made from one activity.
        ContextWrapper cw = new ContextWrapper(context);
        cw.startService(new Intent(cw, MediaPlayerService.class));
        ServiceBinder sb = new ServiceBinder(callback);
        if (cw.bindService(new Intent(cw, MediaPlayerService.class), sb, Context.BIND_AUTO_CREATE)) {
            sConnectionMap.put(cw, sb);
            return new ServiceToken(cw);
        }
        Log.e("MusicUtils", "Failed to bind to service");
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        // A token that is unknown or already used finds no binder and is ignored.
        ServiceBinder sb = sConnectionMap.remove(token.mWrappedContext);
        if (sb == null) {
            return;
        }
        token.mWrappedContext.unbindService(sb);
        // The shared proxy is dropped only when no screen is bound any more.
        if (sConnectionMap.isEmpty()) {
            sService = null;
        }
    }

    private static class ServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        /**
         * The shared proxy is set before the screen's own callback runs, so that callback can
         * already use sService.
         */
        public void onServiceConnected(ComponentName className, IBinder service) {
            sService = IMediaPlayerService.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            sService = null;
        }
    }

    /**
     * Fills the now-playing bar of the screen with the current track, or hides it while nothing is
     * loaded. A screen whose bar is not attached yet is left alone.
     */
    public static void updateNowPlaying(Activity a) {
        View nowPlaying = a.findViewById(R.id.nowplaying);
        if (nowPlaying == null) {
            return;
        }
        try {
            // The service reports -1 until its queue has played something.
            if (sService != null && sService.getAudioId() != -1) {
                ((TextView) nowPlaying.findViewById(R.id.title)).setText(sService.getTrackName());
                ((TextView) nowPlaying.findViewById(R.id.artist)).setText(sService.getArtistName());
                nowPlaying.setVisibility(View.VISIBLE);
                return;
            }
        } catch (RemoteException ex) {
        }
        // A missing service, an unloaded track and a failed remote call all end here and hide the
        // bar.
        nowPlaying.setVisibility(View.GONE);
    }

    public static long[] getSongListForCursor(Cursor cursor) {
        if (cursor == null) {
            return new long[0];
        }
        // members of a playlist or genre carry the track in audio_id, the media table in _id
        int column = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        // If neither column exists, getColumnIndexOrThrow throws.
        if (column < 0) {
            column = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        }
        long[] list = new long[cursor.getCount()];
        // Rewinding to before the first row reads every row, wherever the cursor was left. One
        // slot is filled for each row, so the array is exactly getCount long.
        cursor.moveToPosition(-1);
        for (int i = 0; cursor.moveToNext(); i++) {
            list[i] = cursor.getLong(column);
        }
        return list;
    }

    /**
     * Replaces the queue with the cursor's tracks and starts at position, or at a random index
     * when force_shuffle is set; for example, 10 tracks give nextInt(10), a value from 0 to 9. An
     * empty list, or no bound service, does nothing.
     */
    public static void playAll(Context context, Cursor cursor, int position, boolean force_shuffle) {
        long[] list = getSongListForCursor(cursor);
        if (list.length == 0 || sService == null) {
            return;
        }
        try {
            sService.open(list, force_shuffle ? new Random().nextInt(list.length) : position);
        } catch (RemoteException ex) {
        }
    }

    /**
     * Appends to the play queue; the service starts the first added track if nothing has played
     * yet. Without a bound service nothing happens.
     */
    public static void addToCurrentPlaylist(Context context, long[] list) {
        if (sService == null) {
            return;
        }
        try {
            sService.enqueue(list);
        } catch (RemoteException ex) {
        }
    }

    /**
     * Every playlist with a non-empty name, sorted by name, with the id in column 0 and the name
     * in column 1.
     */
    private static Cursor queryPlaylists(ContentResolver resolver) {
        return resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME },
                MediaStore.Audio.Playlists.NAME + " != ''", null, MediaStore.Audio.Playlists.NAME);
    }

    /**
     * The queue, a new playlist, then one item a playlist, its id in the intent extra "playlist".
     */
    public static void makePlaylistMenu(ContentResolver resolver, SubMenu sub) {
        // Clearing first stops a rebuilt menu from adding its items twice.
        sub.clear();
        sub.add(1, defs.QUEUE, 0, R.string.queue);
        sub.add(1, defs.NEW_PLAYLIST, 0, R.string.new_playlist);
        Cursor c = queryPlaylists(resolver);
        while (c != null && c.moveToNext()) {
            Intent intent = new Intent();
            intent.putExtra("playlist", c.getLong(0));
            // Every playlist item shares one item id; the intent's extra tells them apart.
            sub.add(1, defs.PLAYLIST_SELECTED, 0, c.getString(1)).setIntent(intent);
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * "New playlist N" with the lowest N that no playlist has yet.
     */
    public static String makePlaylistName(ContentResolver resolver) {
        Set<String> names = new HashSet<String>();
        Cursor c = queryPlaylists(resolver);
        while (c != null && c.moveToNext()) {
            names.add(c.getString(1));
        }
        if (c != null) {
            c.close();
        }
        String name;
        // Example: if "New playlist 1" and "New playlist 3" exist, n=1 is taken and n=2 is free,
        // so the result is "New playlist 2".
        for (int n = 1; names.contains(name = "New playlist " + n); n++) {
        }
        return name;
    }

    /**
     * Id of the first playlist with exactly this name, or -1 when none matches or the query gives
     * no cursor.
     */
    private static long getPlaylistId(ContentResolver resolver, String name) {
        Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Playlists._ID },
                MediaStore.Audio.Playlists.NAME + "=?", new String[] { name }, null);
        long id = -1;
        if (c != null) {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
            c.close();
        }
        return id;
    }

    /**
     * Returns the id of the playlist of that name, made if there is none yet.
     */
    public static long createPlaylist(ContentResolver resolver, String name) {
        long id = getPlaylistId(resolver, name);
        if (id < 0) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, name);
            Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            // The URI of the new row ends with its id.
            id = Long.parseLong(uri.getLastPathSegment());
        }
        return id;
    }

    /**
     * The name overloads look the playlist up first. An unknown name gives -1, which the array
     * overload then ignores.
     */
    public static void addToPlaylist(ContentResolver resolver, String name, long audioId) {
        addToPlaylist(resolver, getPlaylistId(resolver, name), new long[] { audioId });
    }

    public static void addToPlaylist(ContentResolver resolver, String name, long[] ids) {
        addToPlaylist(resolver, getPlaylistId(resolver, name), ids);
    }

    public static void addToPlaylist(ContentResolver resolver, long playlistId, long audioId) {
        addToPlaylist(resolver, playlistId, new long[] { audioId });
    }

    /**
     * Appends the tracks after the playlist's last member.
     */
    public static void addToPlaylist(ContentResolver resolver, long playlistId, long[] ids) {
        // A null list or a playlist id of -1 adds nothing.
        if (ids == null || playlistId < 0) {
            return;
        }
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor c = resolver.query(uri, new String[] { MediaStore.Audio.Playlists.Members._ID }, null, null, null);
        // The current member count becomes the first new play order. Example: a playlist with 4
        // members and 2 new ids gives play orders 4 and 5.
        int base = c != null ? c.getCount() : 0;
        if (c != null) {
            c.close();
        }
        ContentValues[] values = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
        }
        // All new members go in through a single bulk insert.
        resolver.bulkInsert(uri, values);
    }

    /**
     * m:ss, and h:mm:ss from an hour on.
     */
    public static String makeTimeString(Context context, long secs) {
        // Example: 75 s gives "1:15", and 3725 s gives "1:02:05" (3725 / 3600 = 1, 3725 / 60 = 62,
        // 62 % 60 = 2, and 3725 % 60 = 5). Locale.US keeps the digits ASCII.
        if (secs < 3600) {
            return String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
        }
        return String.format(Locale.US, "%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    }
}
