/*
 * Boots the app inside Robolectric with native graphics, against a local feed host serving
 * stubs/feedhost/files. It picks a launcher activity from the package manager's answer to a
 * MAIN/LAUNCHER query and drives it to resumed. It waits for background work through ServiceHost,
 * then walks the decor view to standard output and renders it into target/.
 */
package com.mivorio.dev459376.app648814;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import feedhost.FeedHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: launches one of the manifest's launcher activities the way Android does (create,
 * start, resume), with its services and the feed host running, then prints what the screen shows
 * and writes a PNG of it. Run it with the README's start command; -Dactivity=Name picks another
 * launcher activity. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The feed host starts before anything else and is stopped in the finally block, so it
        // shuts down even when launching, printing or writing the PNG throws.
        FeedHost feedHost = FeedHost.start(new File("stubs/feedhost/files"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            ServiceHost host = new ServiceHost(app);
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // Only activities of this package are returned, because the intent carries setPackage.
            // With no launcher activity at all, get(0) below throws IndexOutOfBoundsException.
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
            String wanted = System.getProperty("activity", "");
            String name = launchers.get(0).activityInfo.name;
            for (ResolveInfo info : launchers) {
                System.out.println("launcher activity: " + info.activityInfo.name);
                // Matching is by suffix after a dot. With -Dactivity=Main, "x.y.Main" matches and
                // "x.y.OtherMain" does not. If several match, the last one listed wins. If none
                // match, the first launcher is kept. Every launcher name is printed either way.
                if (!wanted.isEmpty() && info.activityInfo.name.endsWith("." + wanted)) {
                    name = info.activityInfo.name;
                }
            }
            // asSubclass throws ClassCastException when the manifest names a class that is not an
            // Activity.
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type,
                    new Intent(main).setClassName(app, name)).setup().get();
            // Long.getLong reads -Dsettle in milliseconds and falls back to 4000 when it is absent
            // or not a number.
            host.settle(Long.getLong("settle", 4000));

            System.out.println("== " + name);
            System.out.println("title: " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "");
            Menu menu = new RoboMenu(activity);
            // The callbacks are called directly on a fresh RoboMenu, create before prepare as the
            // framework does. Items that onPrepareOptionsMenu hides are then skipped by the
            // isVisible check.
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    System.out.println("menu: " + item.getTitle());
                }
            }
            View root = activity.getWindow().getDecorView();
            // Bitmap.createBitmap throws for a zero width or height, so an unmeasured decor view
            // still gives a 1×1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
                    Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory and named after the activity, so each
            // run overwrites the previous PNG for that activity.
            File png = new File("target/" + type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        } finally {
            feedHost.stop();
        }
    }

    /**
     * Prints one line at most per view: TextView text, else a WebView's URL, else the content
     * description. Children go two spaces deeper each level.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            // Returning here also skips every child, so nothing under an INVISIBLE or GONE view is
            // printed.
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            }
        } else if (view instanceof WebView) {
            System.out.println(indent + "WebView: " + ((WebView) view).getUrl());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
