/*
 * A Robolectric test that walks every launcher activity the package manager reports and builds
 * each one through its full setup lifecycle. For each screen it prints the visible text and the
 * named image views, and writes a 480x800 PNG. MainActivity is shown twice, once after clicking
 * each tab. The media content provider is registered under the "media" authority first, so screens
 * that query the media store find it.
 */
package com.soldazo.mediaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start: each launcher entry of the manifest (MainActivity with its two tabs, and the home
 * screen MediaPlayerActivity as "Music"), run in Robolectric (the app's host here) with the media
 * store stand-in from stubs/. It prints what each screen shows and saves a screenshot of each
 * under target/. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (ResolveInfo entry : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            // setup runs create, start, postCreate, resume and visible, so the activity already
            // has a window when it is shown.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class)).setup().get();
            // The label printed, and used in the file name, is the manifest label of the launcher
            // entry.
            String label = entry.loadLabel(pm).toString();
            if (activity instanceof MainActivity) {
                activity.findViewById(R.id.tab_music).performClick();
                show(activity, label + " - music");
                activity.findViewById(R.id.tab_podcasts).performClick();
                show(activity, label + " - podcasts");
            } else {
                show(activity, label);
            }
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        // This runs the main looper's pending tasks so that work posted after setup or a tab click
        // is reflected in the views.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        print(root);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Measuring and laying out at exactly 480x800 makes the drawing fill the bitmap, whatever
        // size the window was given.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(shot));
        // Spaces become underscores, so the label "Music" gives target/start-Music.png.
        // FileOutputStream does not create the target directory, so it must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start-" + name.replace(' ', '_') + ".png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // isShown is false if this view or any ancestor is not visible, so the subtree of a hidden
        // tab is skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // Text views print only non-empty text. Image views print only when they have an id, by
        // resource entry name in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView && view.getId() != View.NO_ID) {
            System.out.println("[" + view.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
