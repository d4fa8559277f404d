/*
 * Browses the device's external storage as a list of visible folders and audio files, with folders
 * first and each group sorted by name ignoring case. Tapping a folder lists it through getDir, and
 * tapping a file plays its folder's audio from that track onward. Long-pressing a file offers
 * queueing, adding to a playlist or setting it as the ringtone. The options menu applies the same
 * playlist actions to every track under the current folder. Shared state ties these steps
 * together: currentDirPath, dirCount, the selected id, songsList and one reused EditText. The
 * playback service is bound in onCreate and unbound in onDestroy, and the change receiver is
 * registered only between onResume and onPause.
 */
package com.soldazo.mediaplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileSystemActivity extends ListActivity implements ServiceConnection, MusicUtils.defs {

	/**
	 * External storage path. Browsing starts here when there is no saved state, and the back
	 * button is hidden only when the shown path equals it exactly.
	 */
	private String rootPath;
	/**
	 * Directory shown now. getDir sets it, onSaveInstanceState keeps it across recreation, and the
	 * back button and the folder menu actions read it.
	 */
	private String currentDirPath;
	/**
	 * Number of folder rows at the head of the adapter list, reset by each getDir; onListItemClick
	 * subtracts it to turn a list position into a file index.
	 */
	private int dirCount;

	/**
	 * Cursor handed to playback; the previous one is closed before each new query in
	 * onListItemClick and onMenuItemSelected.
	 */
	Cursor songsCursor;
	/**
	 * Audio ids of the current folder and its subfolders, rebuilt before each options menu action
	 * and read later by the folder playlist dialog.
	 */
	private long[] songsList;

	private FileArrayAdapter adapter;

	private TextView title;
	/**
	 * Media id of the file last long-pressed, or -1 when getId found no row for it; the context
	 * actions and the single-track dialog use it.
	 */
	private long mSelectedId;
	private int mSelectedPosition;

	/**
	 * One EditText reused by both playlist-name dialogs, created once in onCreate.
	 */
	private EditText input;

	/**
	 * Ids 3 and 4 tell onCreateDialog which dialog to build, and 5 to 7 mark items of the folder
	 * submenu. The two zeros are the ids of the submenus themselves.
	 */
	private static final int DIALOG_NEWPLAYLIST = 3;
	private static final int MENUDIALOG_NEWPLAYLIST = 4;
	private static final int FOLDER_NEW_PLAYLIST = 5;
	private static final int FOLDER_PLAYLIST_SELECTED = 6;
	private static final int FOLDER_QUEUE = 7;
	private static final int MENU_ADDTOPLAYLIST = 0;
	private static final int ADD_TO_PLAYLIST = 0;

	private MusicUtils.ServiceToken mToken;
	private String newName;

	/**
	 * Lower-case suffixes; a file is listed only if its lowercased name ends with one of them.
	 */
	private String[] extension = { ".aac", ".mp3", ".wav", ".ogg", ".midi", ".3gp", ".m4a", ".amr", ".flac" };
	
	/**
	 * The first column is the track id, qualified with the audio table and renamed back to _ID;
	 * getId reads it as column 0.
	 */
	String[] mCursorCols = new String[] {
			"audio." + MediaStore.Audio.Media._ID + " AS " + MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.MIME_TYPE,
			MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media.ARTIST_ID
		};
	
	String[] mFilter;    

	/**
	 * Any metadata or queue change redraws the rows, so the playing indicator moves, and refreshes
	 * the now-playing bar.
	 */
	private BroadcastReceiver mTrackListListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getListView().invalidateViews();
			MusicUtils.updateNowPlaying(FileSystemActivity.this);
		}
	};

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);

		// The custom title feature has to be requested before setContentView, and setFeatureInt
		// below then fills it with the title bar layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		rootPath = Environment.getExternalStorageDirectory().getPath();

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (saveInstanceState != null) {
			currentDirPath = saveInstanceState.getString("dirPath");
		} else {
			currentDirPath = rootPath;
		}

		setContentView(R.layout.folder_listview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		title = (TextView) findViewById(R.id.titlebarTitle);
		

		// Runs after both layouts are set, because getDir looks up the back button and the
		// directory label by id.
		getDir(currentDirPath);

		// The token is kept for unbinding in onDestroy. The connection callbacks do nothing, and
		// rows read MusicUtils.sService directly.
		mToken = MusicUtils.bindToService(this, this);
		
		mFilter = extension;

		input = new EditText(this);

		ListView listView = getListView();

		// Long-presses on rows are routed to onCreateContextMenu.
		listView.setOnCreateContextMenuListener(this);
        listView.setTextFilterEnabled(true);
        
        title.setText("Folders");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("dirPath", currentDirPath);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter f = new IntentFilter();
		f.addAction("com.soldazo.mediaplayer.metachanged");
		f.addAction("com.soldazo.mediaplayer.queuechanged");
		registerReceiver(mTrackListListener, f);
		// Called once by hand so rows and the now-playing bar match the current state after a
		// pause; the receiver ignores both arguments, so nulls are fine.
		mTrackListListener.onReceive(null, null);
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume.
		unregisterReceiver(mTrackListListener);
		super.onPause();
	}

	public void onServiceConnected(ComponentName name, IBinder binder) {
	}

	public void onServiceDisconnected(ComponentName name) {
	}
	
	/**
	 * Keeps visible directories and visible files with a listed extension, and hidden entries
	 * never pass. For example "Song.MP3" lowercases to "song.mp3" and matches ".mp3".
	 */
	private final FileFilter mFileFilter = new FileFilter() {
		public boolean accept(File file) {
			if (file.isDirectory() && !file.isHidden()) {
				return true; 
			} else {
				for (String extn : extension) {

					if (file.getName().toLowerCase().endsWith(extn)
							&& !file.isHidden()) {
						return true; 
					}
				}

				return false;
			}
		}
	};

	/**
	 * Lists dirPath and builds a new adapter with sorted folders followed by sorted files. It also
	 * sets the directory label and shows or hides the back button.
	 */
	private void getDir(String dirPath) {
		File f = new File(dirPath);
		File[] files = null;

		// Set before listing, so the back button and the menu use the new directory even if the
		// listing fails.
		currentDirPath = dirPath;

		files = f.listFiles(mFileFilter);

		ArrayList<Option> dir = new ArrayList<Option>();
		ArrayList<Option> fls = new ArrayList<Option>();

		// listFiles returns null for a missing or unreadable directory. Iterating over null
		// throws, the exception is caught here, and the list stays empty.
		try {
			for (File file : files) {
				if (file.isDirectory())
					dir.add(new Option(file.getName(), "Folder", file.getAbsolutePath()));
				else
					fls.add(new Option(file.getName(), "File", file.getAbsolutePath()));

			}
		} catch (Exception e) { }

		Collections.sort(dir);
		Collections.sort(fls);

		dirCount = dir.size(); // How many folders we have

		dir.addAll(fls); // dir now contain folders and files

		ImageView ib = (ImageView) findViewById(R.id.back_button);
		TextView currentDir = (TextView) findViewById(R.id.currentDir);

		currentDir.setText(f.getName());

		if (!currentDirPath.equals(rootPath)) {
			// The current directory is not the root directory, activate back
			// button
			ib.setImageResource(R.drawable.back_icon_64x64);
			ib.setVisibility(View.VISIBLE);
		} else {
			// The current directory is the root directory, hide the back button
			ib.setVisibility(View.GONE);
		}

		// Set up the onclick listener
		ib.setOnClickListener(new View.OnClickListener() {

			// Reads currentDirPath at click time, so each press goes one level up from the
			// directory shown then.
			public void onClick(View v) {
				File f = new File(currentDirPath);
				getDir(f.getParent());
			}
		});

		adapter = new FileArrayAdapter(this, this, R.layout.fileview, dir);

		setListAdapter(adapter);
	}
	
	/**
	 * The path is a file, and the query covers its parent folder. For /sdcard/Music/a.mp3 the
	 * arguments are "/sdcard/Music/%" and "/sdcard/Music/%/%", so /sdcard/Music/b.mp3 matches
	 * while /sdcard/Music/Live/c.mp3 does not.
	 */
	private Cursor getSongsCursor(String path) {
		ContentResolver resolver = getContentResolver();
		File f = new File(path);
		String path_arg = f.getParent();
		// Only the audio of that folder itself, ordered by name without case as the list is, so
		// that a file's index in the list is its row in the cursor.
		String[] selectionArgs = new String[] { path_arg + "/%", path_arg + "/%/%" };

		return resolver.query(
				MediaStore.Audio.Media
						.getContentUriForPath(f.getParent()),
				mCursorCols, "_data like ? AND _data not like ? ",
				selectionArgs, MediaStore.Audio.Media.DATA
						+ " COLLATE NOCASE ASC");
	}

	/**
	 * For /sdcard/Music the pattern "/sdcard/Music/%" also matches /sdcard/Music/Live/c.mp3, so
	 * the options menu actions take in the whole subtree.
	 */
	private Cursor getCursorForFolder(String path) {
		ContentResolver resolver = getContentResolver();
		// Matches every audio row in this folder, including subfolders, ordered by path.
		String path_arg = path + "/%";
		String[] selectionArgs = new String[] { path_arg };

		return resolver.query(
				MediaStore.Audio.Media.getContentUriForPath(path),
				mCursorCols, "_data like ? ",
				selectionArgs, MediaStore.Audio.Media.DATA
						+ " ASC");
	}
	
	/**
	 * Looks up a file's media-store id by exact path, returning -1 when the query gives no cursor
	 * or no row. The context menu uses it, and so does every file row drawn in getView.
	 */
	private long getId(String fn) {

        ContentResolver resolver = getContentResolver();
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(fn);
        String selection = MediaStore.MediaColumns.DATA;
        String[] selectionArgs = { fn };
        Cursor cursor = resolver.query(uri, mCursorCols, selection + "=?",
                selectionArgs, null);
        
        if (cursor != null) {
            
            if (cursor.getCount() != 0) {
                cursor.moveToNext();
                long id = cursor.getLong(0);
                cursor.close();
                return id;
            } else {
                cursor.close();
            }
        }
        
        return -1;
    }
	
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Option o = adapter.getItem(position);
		String path = o.getPath();

		// Folder rows open the folder, and any other row starts playback.
		if (o.getData().equalsIgnoreCase("folder") || o.getData().equalsIgnoreCase("parent directory")) {
			getDir(path);
		} else {
			if (songsCursor != null) songsCursor.close();
			songsCursor = getSongsCursor(path);
			if (songsCursor != null && songsCursor.getCount() != 0) {
				// Folders come first in the adapter, so subtracting dirCount turns a list position
				// into a file index: with 3 folders, a tap at position 5 gives index 2. The cursor
				// holds the parent folder's audio in the list's order.
				MusicUtils.playAll(this, songsCursor, position - dirCount, false);
			}
		}
	}
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        mSelectedPosition =  mi.position;
        Option o = adapter.getItem(mSelectedPosition);
		String path = o.getPath();
		
		// Only file rows get menu items, so a long-press on a folder adds nothing.
		if (!o.getData().equalsIgnoreCase("folder") && !o.getData().equalsIgnoreCase("parent directory")) {
	        SubMenu sub = menu.addSubMenu(0, ADD_TO_PLAYLIST, 0, R.string.add_to_playlist);
	        MusicUtils.makePlaylistMenu(getContentResolver(), sub);
	        // Item id 131 is the one matched by the ringtone case in onContextItemSelected.
	        menu.add(0, 131, 0, R.string.ringtone_menu);
	        // The id is resolved now, so the chosen action uses the track that was pressed.
	        mSelectedId = getId(path);
		}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // QUEUE, NEW_PLAYLIST and PLAYLIST_SELECTED come from MusicUtils.defs.
        switch (item.getItemId()) {
          
            // add to the current play queue
            case QUEUE: {
                MusicUtils.addToCurrentPlaylist(this, new long [] { mSelectedId });
                return true;
            }
            
            // new playlist
            case NEW_PLAYLIST: {
            	newName = MusicUtils.makePlaylistName(getContentResolver());
            	// Same shared EditText as the folder dialog; its text is set before each showing,
            	// and the dialog is built anew around it.
            	input.setText(newName);
                removeDialog(DIALOG_NEWPLAYLIST);
                showDialog(DIALOG_NEWPLAYLIST);
                return true;
            }
            
            // existing playlist chosen
            case PLAYLIST_SELECTED: {
                Intent i = item.getIntent();
                // Each playlist item carries its playlist id in the "playlist" extra; 0 is used if
                // the extra is absent.
                long id = i.getLongExtra("playlist", 0);
                MusicUtils.addToPlaylist(getContentResolver(), id, mSelectedId);
                return true;
            }
            
            // ringtone
            case 131: {
                // Without permission to write settings, this opens the system screen for this
                // package and returns without setting anything. The user must choose the item
                // again after granting it.
                if (!Settings.System.canWrite(this)) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())));
                    return true;
                }
                // The ringtone becomes the external audio content URI with the selected id
                // appended, for example id 42 gives that URI followed by "/42".
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE,
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mSelectedId));
                Toast.makeText(this, R.string.ringtone_set, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }    
    // Create Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	// Filled by onPrepareOptionsMenu, which runs before each showing.
    	menu.addSubMenu(0, MENU_ADDTOPLAYLIST, 0, "Add folder to playlist");
    	return true;
    }

    // The platform creates the menu once; the submenu is rebuilt each time it opens.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // findItem works because onCreateOptionsMenu added the submenu under MENU_ADDTOPLAYLIST.
        makeSubMenu(getContentResolver(), menu.findItem(MENU_ADDTOPLAYLIST).getSubMenu());
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Clears the submenu and refills it with queue, new playlist and one item per named playlist
     * sorted by name. Each playlist item carries an Intent holding that playlist's id.
     */
    private void makeSubMenu(ContentResolver resolver, SubMenu menu) {
        Cursor cursor;

        String[] cols = new String[] { MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME };
        
        if (resolver == null) {
            System.out.println("resolver = null");
        } else {
            // Playlists with an empty name are left out.
            String whereclause = MediaStore.Audio.Playlists.NAME + " != ''";
            cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    cols, whereclause, null,
                    MediaStore.Audio.Playlists.NAME);
            // Clearing first keeps repeated openings from stacking duplicate items.
            menu.clear();
            menu.add(1, FOLDER_QUEUE, Menu.NONE, R.string.queue);
            menu.add(1, FOLDER_NEW_PLAYLIST, Menu.NONE, R.string.new_playlist);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (! cursor.isAfterLast()) {
                    Intent intent = new Intent();
                    intent.putExtra("playlist", cursor.getLong(0));
                    menu.add(1, FOLDER_PLAYLIST_SELECTED, Menu.NONE, cursor.getString(1)).setIntent(intent);
                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The folder's track list is rebuilt on every selection, before the item id is checked, so
        // songsList is current when the dialog's OK button runs.
        if (songsCursor != null) songsCursor.close();
        songsCursor = getCursorForFolder(currentDirPath);
		songsList = MusicUtils.getSongListForCursor(songsCursor);
        
        switch (id) {
            case FOLDER_QUEUE: {
                MusicUtils.addToCurrentPlaylist(this, songsList);
            	return true;
            }
            
            case FOLDER_NEW_PLAYLIST: {
            	newName = MusicUtils.makePlaylistName(getContentResolver());
            	input.setText(newName);
                // removeDialog drops the cached dialog, so showDialog calls onCreateDialog again.
                removeDialog(MENUDIALOG_NEWPLAYLIST);
                showDialog(MENUDIALOG_NEWPLAYLIST);
                return true;
            }
                        
            case FOLDER_PLAYLIST_SELECTED: {
                Intent i = item.getIntent();
                long pid = i.getLongExtra("playlist", 0);
                MusicUtils.addToPlaylist(getContentResolver(), pid, songsList);
                return true;
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
     // The shared EditText can stand in one dialog at a time.
     if (input.getParent() != null) ((ViewGroup) input.getParent()).removeView(input);
     switch (id) {
     // OK creates a playlist with the typed name and adds the one long-pressed track; Cancel only
     // closes the dialog.
     case DIALOG_NEWPLAYLIST:
     AlertDialog.Builder builder = new AlertDialog.Builder(this);
     builder.setMessage("Playlist name");
     builder.setView(input);
     builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
     public void onClick(DialogInterface dialog, int whichButton) {
    	String value = input.getText().toString();    	
    	MusicUtils.createPlaylist(getContentResolver(), value);
		MusicUtils.addToPlaylist(getContentResolver(), value, mSelectedId);
     }
     });
     builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
     public void onClick(DialogInterface dialog, int whichButton) {
     dialog.cancel();
     }
     });
     dialog = builder.create();
     break;
     // Same as above, but OK adds the folder's songsList as captured when the menu item was
     // chosen.
     case MENUDIALOG_NEWPLAYLIST:
         AlertDialog.Builder anotherBuilder = new AlertDialog.Builder(this);
         anotherBuilder.setMessage("Playlist name");
         anotherBuilder.setView(input);
         anotherBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
        	String value = input.getText().toString();
        	MusicUtils.createPlaylist(getContentResolver(), value);
        	MusicUtils.addToPlaylist(getContentResolver(), value, songsList);
         }
         });
         anotherBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
         dialog.cancel();
         }
         });
         dialog = anotherBuilder.create();
         break;
     }
    	return dialog;
     }
    
    @Override
    protected void onDestroy() {
        // Pairs with the bind in onCreate.
        MusicUtils.unbindFromService(mToken);
        super.onDestroy();
    }

	/**
	 * One list row: the display name, a kind of "Folder" or "File" as set by getDir, and the
	 * absolute path.
	 */
	static class Option implements Comparable<Option> {
		private String name;
		private String data;
		private String path;

		public Option(String n, String d, String p) {
			name = n;
			data = d;
			path = p;
		}

		public String getName() {
			return name;
		}

		public String getData() {
			return data;
		}

		public String getPath() {
			return path;
		}

		/**
		 * Compares lowercased names, so "beta" sorts after "Alpha". A null name on this side
		 * throws IllegalArgumentException.
		 */
		public int compareTo(Option o) {
			if (this.name != null)
				return this.name.toLowerCase().compareTo(
						o.getName().toLowerCase());
			else
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Keeps its own reference to the row list and reads rows from it.
	 */
	static class FileArrayAdapter extends ArrayAdapter<Option> {

		private Context context;
		private int id;
		private List<Option> items;
		private Drawable micon;
		FileSystemActivity mActivity;

		public FileArrayAdapter(Context context, FileSystemActivity activity, 
								int textViewResourceId, List<Option> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			id = textViewResourceId;
			items = objects;
			mActivity = activity;
		}

		@Override
		public Option getItem(int i) {
			return items.get(i);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Resources res = context.getResources();
			// The folder icon is loaded on each call and replaced below for the other kinds.
			micon = res.getDrawable(R.drawable.folder_64x64);

			// Inflates only when the list offers no recycled view to reuse.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(id, null);
			}

			final Option option = items.get(position);
			if (option != null) {
				TextView t1 = (TextView) convertView.findViewById(R.id.line1);

				ImageView mIcon = (ImageView) convertView
						.findViewById(R.id.icon);
				mIcon.setPadding(0, 0, 1, 0);
				
				ImageView mPlayIndicator = (ImageView) convertView
						.findViewById(R.id.play_indicator);

				if (t1 != null)
					t1.setText(option.getName());

				if (mIcon != null) {
					// Only the file row of the playing track shows the indicator.
					mPlayIndicator.setVisibility(View.GONE);
					if (option.getData() == "Folder") {
						mIcon.setImageDrawable(micon);
					} else if (option.getData().equalsIgnoreCase("parent directory")) {
						micon = res.getDrawable(R.drawable.back_icon_64x64);
						mIcon.setImageDrawable(micon);
					} else if (option.getData() == "File") {
						micon = res.getDrawable(R.drawable.audio_file_64x64);
						mIcon.setImageDrawable(micon);

						// Starts at -2, so when the service is unbound or the call fails no row
						// matches, because getId returns -1 for unknown files.
						long playing = -2;
						if (MusicUtils.sService != null) {
							try {
								playing = MusicUtils.sService.getAudioId();
							} catch (RemoteException ex) {

							}

						}
						// Runs one media query per file row each time the row is drawn.
						if (mActivity.getId(option.getPath()) == playing) {
							mPlayIndicator.setImageResource(R.drawable.indicator_ic_mp_playing_list);
							mPlayIndicator.setVisibility(View.VISIBLE);
						} else {
							mPlayIndicator.setVisibility(View.GONE);
						}
					}

				}
			}
			return convertView;
		}
	}
}
