/*
 * Runs the whole flow once and prints the screen instead of asserting. The permission is answered
 * only when the activity actually asked, since an already granted permission skips the request.
 */
package com.yc.lele_installation;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README: mvn -B -q test -Dtest=Start): opens MainActivity as the launcher does, allows
 * the storage permission when the app asks, waits for the copies and prints what the screen shows.
 * Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        MainActivity activity = Host.start();
        if (shadowOf(activity).getLastRequestedPermission() != null) Host.answer(activity, true);
        Host.waitForCopies();
        System.out.println(Host.screen(activity));
    }
}
