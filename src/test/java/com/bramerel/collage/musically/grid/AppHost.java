package com.bramerel.collage.musically.grid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.bramerel.collage.musically.grid.picartcollage.MainCollageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the device's part around the app: the media store, the storage permission a user
 * allowed, a gallery and a camera app that answer with the given photo, and the system's
 * starting, stacking and finishing of the app's own activities with their results.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Top is last; each entry pairs with the entry at the same index in startIntents.
     */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The intent each activity of the stack was started with by another; null when started here. */
    final List<Intent> startIntents = new ArrayList<>();
    /** What the gallery and camera apps answer with; null makes them cancel. */
    public File photo;

    public AppHost() {
        // Registered under the "media" authority so MediaStore inserts reach it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
        // With this on, starting an activity that no app takes throws, so the gallery and camera
        // are installed below.
        shadowOf(app).checkActivities(true);
        installApp(new Intent(Intent.ACTION_CHOOSER), "gallery");
        installApp(new Intent("android.media.action.IMAGE_CAPTURE"), "camera");
        // Async tasks run at once on the calling thread, so their results are in before settle
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Installs an app that takes the intent. */
    public void installApp(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Adds the file to the media store as a photo on the device; returns its uri. */
    public Uri addToMediaStore(File file) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("mime_type", "image/jpeg");
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Writes a w x h JPEG of one colour into the folder. */
    public static File writePhoto(File folder, String name, int w, int h, int color) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        stack.add(controller);
        // Started here, so finishing it delivers no result.
        startIntents.add(null);
        settle();
        return controller.get();
    }

    public MainCollageActivity startHome() {
        return start(MainCollageActivity.class, new Intent(app, MainCollageActivity.class));
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The window a tap reaches: a showing dialog, else the current activity. */
    public View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return current().getWindow().getDecorView();
    }

    /** Taps the n-th shown view with the id name. */
    public void tap(String name, int n) {
        View view = find(screen(), name, n);
        if (view == null) {
            throw new IllegalArgumentException("No view " + name + "#" + n + " on screen");
        }
        view.performClick();
        settle();
    }

    /** Finds the n-th shown view with the id name, the app's unless named as "android:name". */
    public View find(View root, String name, int n) {
        // The prefix is 8 characters long. An unknown name gives id 0, which a view without an id
        // (View.NO_ID, -1) doesn't match.
        int id = name.startsWith("android:")
                ? app.getResources().getIdentifier(name.substring(8), "id", "android")
                : app.getResources().getIdentifier(name, "id", app.getPackageName());
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        // n counts matches depth-first, each parent before its children.
        return n < found.size() ? found.get(n) : null;
    }

    private static void collect(View view, int id, List<View> found) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** Taps item k of the list or grid with the id name, as a finger on that cell would. */
    public void tapItem(String name, int k) {
        View list = find(screen(), name, 0);
        View cell;
        if (list instanceof RecyclerView) {
            cell = ((RecyclerView) list).getLayoutManager().findViewByPosition(k);
        } else {
            // Only visible rows have children, so k is taken relative to the first one shown.
            cell = ((AdapterView<?>) list).getChildAt(k - ((AdapterView<?>) list).getFirstVisiblePosition());
        }
        // A view in the cell with a click listener wins; only a cell without one gets an item
        // click.
        View clickable = clickable(cell);
        if (clickable != null) {
            clickable.performClick();
        } else {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            adapterView.performItemClick(cell, k, adapterView.getItemIdAtPosition(k));
        }
        settle();
    }

    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Recreates the current activity as the system does on a configuration change such as a turn. */
    public Activity recreate() {
        stack.get(stack.size() - 1).recreate();
        settle();
        return current();
    }

    /** Stops the current activity and brings it back, as when the user switches apps and returns. */
    public void leaveAndReturn() {
        stack.get(stack.size() - 1).pause().stop().restart().resume();
        settle();
    }

    public void back() {
        current().onBackPressed();
        settle();
    }

    /**
     * Lets a second pass on the main looper, then follows activity starts and finishes until
     * nothing is left.
     */
    public void settle() {
        boolean changed = true;
        // Runs posts due within one second, delayed ones included, before the loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Repeats until a pass neither starts nor finishes an activity, or until the stack is
        // empty.
        while (changed && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                follow(started);
                changed = true;
            }
            Activity top = current();
            if (top.isFinishing()) {
                finishTop();
                changed = true;
            }
        }
    }

    private void follow(Intent intent) {
        Activity caller = current();
        String action = intent.getAction();
        // Only the app's own activities are built. Of outside intents, only the gallery and camera
        // ones are answered; the rest are dropped.
        if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                // The bottom activity is kept even when it is not the target.
                while (stack.size() > 1 && !current().getClass().getName().equals(intent.getComponent().getClassName())) {
                    current().finish();
                    finishTop();
                }
                // Without FLAG_ACTIVITY_SINGLE_TOP, a standard activity found is finished and started anew.
                if (current().getClass().getName().equals(intent.getComponent().getClassName())) {
                    current().finish();
                    finishTop();
                }
            }
            if (!stack.isEmpty()) {
                // The caller pauses before the new activity comes up, as on a device.
                stack.get(stack.size() - 1).pause();
            }
            try {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(cls, intent).setup());
                startIntents.add(intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        } else if (Intent.ACTION_CHOOSER.equals(action) || "android.media.action.IMAGE_CAPTURE".equals(action)) {
            if (photo == null) {
                shadowOf(caller).receiveResult(intent, Activity.RESULT_CANCELED, null);
            } else if (Intent.ACTION_CHOOSER.equals(action)) {
                // The gallery answers with a media store uri to the photo.
                shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(addToMediaStore(photo)));
            } else {
                try {
                    // The camera writes the photo to the uri in the "output" extra and returns no
                    // data.
                    Uri output = intent.getParcelableExtra("output");
                    Files.copy(photo.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, null);
            }
        }
    }

    private void finishTop() {
        ActivityController<? extends Activity> child = stack.remove(stack.size() - 1);
        Intent intent = startIntents.remove(startIntents.size() - 1);
        child.pause().stop().destroy();
        // A result goes back only to an activity that started this one; that activity then
        // resumes.
        if (!stack.isEmpty() && intent != null) {
            shadowOf(current()).receiveResult(intent, shadowOf(child.get()).getResultCode(),
                    shadowOf(child.get()).getResultIntent());
            stack.get(stack.size() - 1).resume();
        }
    }

    /** Draws the current window into a PNG. */
    public void screenshot(File file) throws IOException {
        View root = screen().getRootView();
        // At least 1 px, since createBitmap throws on a zero size, as before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of the shown text views, in screen order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collectTexts(screen(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static Bitmap decode(String path) {
        // Gives null when the file cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }
}
