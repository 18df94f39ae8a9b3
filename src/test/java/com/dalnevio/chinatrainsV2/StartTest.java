/*
 * Runs the splash screen and the main tab screen under Robolectric, with BackendHost installed
 * before each test. startSplash steps the main looper until the splash starts another activity or
 * finishes. The tests then check the data the start stores, the tabs and back handling of MainUi,
 * and the two ways a start can end: with no network, or with a backend that fails or answers with
 * something other than JSON.
 */
package com.dalnevio.chinatrainsV2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.activity.MainUi;
import com.dalnevio.chinatrainsV2.activity.SplashActivity;
import com.dalnevio.chinatrainsV2.utils.SPHelp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        BackendHost.install();
        context = RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the splash either opens a screen or finishes. */
    private Intent startSplash(SplashActivity splash) throws Exception {
        Intent next = null;
        // Up to 200 rounds of 50 ms, about ten seconds; the loop ends early once an activity is
        // started or the splash is finishing.
        for (int i = 0; i < 200 && next == null && !splash.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) {
            // A start made through the activity instead of the application is read from the
            // splash's own shadow.
            next = shadowOf(splash).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void startStoresTheDownloadsAndOpensTheSearchTab() throws Exception {
        // Seeded at 4 so the later check for 5 shows that the start added one to it.
        SPHelp.set(context, "number", "4");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = startSplash(splash);
        assertEquals(MainUi.class.getName(), next.getComponent().getClassName());
        // Let the two other downloads land as well.
        for (int i = 0; i < 40 && SPHelp.get(context, "spical_time", "").equals(""); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // The station table is stored by name, so Beijing reads back as its code BJP.
        assertEquals("BJP", SPHelp.getTrainStation(context, "Beijing", ""));
        assertTrue(new JSONObject((String) SPHelp.get(context, "country_list", "")).has("Top Nationality"));
        assertTrue(new JSONObject((String) SPHelp.get(context, "spical_time", "")).has("BookingResult"));
        assertEquals("5", SPHelp.get(context, "number", "0"));

        ActivityController<MainUi> controller = Robolectric.buildActivity(MainUi.class, next).setup();
        MainUi main = controller.get();
        shadowOf(getMainLooper()).idle();
        assertEquals("China Train Booking", title(main, "search"));
        main.findViewById(R.id.rb_account).performClick();
        shadowOf(getMainLooper()).idle();
        // The account tab shows, while the search and guide tabs are hidden or not added.
        assertTrue(shown(main, "account") && !shown(main, "search") && !shown(main, "trainguide"));
        main.findViewById(R.id.rb_train_guide).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Train Guide", title(main, "trainguide"));
        assertTrue(shown(main, "trainguide") && !shown(main, "account"));

        // A new intent with the MainUi extra selects the tab whose tag it names.
        controller.newIntent(new Intent().putExtra("MainUi", "account"));
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(main, "account") && !shown(main, "trainguide"));
        // Recreated, as after a rotation, it has its three tabs once each.
        main = controller.recreate().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());
        // Keys other than back keep their default handling.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        // The first back press only shows a toast; a second one right after finishes the screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Click twice to quit.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void startWithoutNetworkAsksForItAndCancelCloses() throws Exception {
        // Every known network is marked disconnected, so the splash finds no connection during
        // setup.
        for (NetworkInfo info : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network needed", shadowOf(dialog).getTitle().toString());
        // Cancel on the dialog closes the splash.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void startWithTheBackendUnreachableTellsAndCloses() throws Exception {
        BackendHost.unreachable();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With the backend unreachable, no activity is started.
        assertEquals(null, startSplash(splash));
        assertEquals("Network requests failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());

        // A station table that is no JSON is refused the same way, and the stored one stays.
        context.getSharedPreferences("trainStation", Context.MODE_PRIVATE).edit().putString("Beijing", "BJP").commit();
        ShadowToast.reset();
        // Every request now gets status 200 with an HTML body.
        BackendHost.answerAll(200, "<html>Service busy</html>");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(null, startSplash(splash));
        assertEquals("Network requests failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertEquals("BJP", SPHelp.getTrainStation(context, "Beijing", ""));
    }

    private boolean shown(MainUi main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        // Throws if no fragment has the tag, since findFragmentByTag then returns null.
        return fragment.isAdded() && !fragment.isHidden();
    }

    private String title(MainUi main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        // Reads the title bar text inside the fragment's own view.
        return ((TextView) fragment.getView().findViewById(R.id.tv_title_content)).getText().toString();
    }
}
