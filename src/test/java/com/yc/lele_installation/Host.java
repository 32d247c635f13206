/*
 * Plays the Android host around MainActivity in tests. A test first wipes the state a real process
 * would not share: the InstallFileManager singleton, FileProvider's static root cache and the OBB
 * folder. It then builds the activity against a chosen free-space figure, replies to its
 * permission request, and drives the main looper until the background copy threads end. screen
 * renders what the user would see as text.
 */
package com.yc.lele_installation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.install.util.InstallFileManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** What the Android host does around the app: starts it, answers its permission request, runs its looper. */
final class Host {
    /** Where the shipped config.json puts the OBB. */
    static final File OBB_DIR = new File("/tmp/Android/obb/com.example.sample");

    /**
     * A new process: no shared InstallFileManager, no FileProvider roots of an earlier test's
     * storage, and no OBB folder.
     */
    static void freshInstall() throws ReflectiveOperationException {
        InstallFileManager.instance = null;
        // sCache is a static field, hence get(null); roots cached while an earlier test ran would
        // still point at that test's storage paths.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // listFiles gives null when the folder is missing or is a plain file. Only direct children
        // are deleted, so the folder delete fails if one of them is a non-empty folder.
        File[] files = OBB_DIR.listFiles();
        if (files != null) for (File file : files) file.delete();
        OBB_DIR.delete();
    }

    /** Starts MainActivity as the launcher does, on a device whose storage has the free space of this machine's disk. */
    static MainActivity start() {
        return start(Environment.getExternalStorageDirectory().getUsableSpace());
    }

    static MainActivity start(long freeBytes) {
        File storage = Environment.getExternalStorageDirectory();
        // ShadowStatFs counts 4096-byte blocks: start(4096) registers exactly one free block. The
        // int cast wraps above about 8 TiB.
        int freeBlocks = (int) (freeBytes / 4096);
        // Free and available blocks are given the same count, so usable space equals freeBytes
        // rounded down to whole blocks.
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / 4096), freeBlocks, freeBlocks);
        // setup runs the activity through its creation, start and resume callbacks before get
        // returns it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The user's answer to the storage-permission request. */
    static void answer(MainActivity activity, boolean allow) {
        // Needs a request the activity has already made; with none, getLastRequestedPermission
        // gives null and the next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] permissions = request.requestedPermissions;
        // A new int array holds zeros, which equal PERMISSION_GRANTED, so only the deny path has
        // to fill it. Granting on the application also makes later permission checks pass.
        int[] results = new int[permissions.length];
        if (allow) shadowOf(activity.getApplication()).grantPermissions(permissions);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, permissions, results);
    }

    /** Runs the main looper until the copy threads (the app's unnamed ones) have ended and their messages are handled. */
    static void waitForCopies() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 1000 rounds, each advancing the looper 500 ms of simulated time and sleeping 10
        // ms of real time.
        for (int i = 0; i < 1000; i++) {
            boolean copying = false;
            // Unnamed Java threads get default names starting with "Thread-", so any thread of
            // that kind that is still alive counts as a copy in progress.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.isAlive() && thread.getName().startsWith("Thread-")) copying = true;
            // The looper is idled before the check returns, so messages a thread posted just
            // before it ended are handled too.
            looper.idleFor(Duration.ofMillis(500));
            if (!copying) return;
            Thread.sleep(10);
        }
        throw new AssertionError("copy threads still running");
    }

    /** What the screen shows: each TextView, the dialog, the toast, and the intents started, in order. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getTextOfLatestToast() != null) out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        Deque<Intent> started = new ArrayDeque<>();
        // Each retrieved intent is pushed onto the deque's head, so the loop below prints them in
        // the reverse of the order getNextStartedActivity gave them. Draining also empties the
        // queue for any later assertion.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) started.push(intent);
        for (Intent intent : started) out.append("started: ").append(intent).append(" data=").append(intent.getData()).append('\n');
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            // Views without an id print an empty id before their text.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            out.append("  ").append(id).append(" \"").append(((TextView) view).getText()).append("\" ")
                    .append(view.isShown() ? "visible" : "hidden").append('\n');
        }
        // Children are visited depth first, in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    private Host() {}
}
