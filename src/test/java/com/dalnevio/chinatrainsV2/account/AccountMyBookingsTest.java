/*
 * Opens the bookings screen as it is reached after a booking result, with two tracking numbers
 * stored, and checks the page it loads and where back leads.
 */
package com.dalnevio.chinatrainsV2.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.activity.AccountMyBookings;
import com.dalnevio.chinatrainsV2.activity.MainUi;
import com.dalnevio.chinatrainsV2.utils.SPHelp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendHost;

@RunWith(RobolectricTestRunner.class)
public class AccountMyBookingsTest {

    @Before
    public void setUp() throws Exception {
        BackendHost.install();
    }

    @Test
    public void loadsTheStoredTrackingNumbersAndFromAResultBackGoesToSearch() throws Exception {
        // The numbers are kept as one comma-separated string and are passed on unchanged as the
        // tnos query value.
        SPHelp.set(RuntimeEnvironment.getApplication(), "myBookings", "CT1001,CT1002");
        Intent fromResult = new Intent(RuntimeEnvironment.getApplication(), AccountMyBookings.class)
                .putExtra("isFromResult", true);
        AccountMyBookings bookings = Robolectric.buildActivity(AccountMyBookings.class, fromResult).setup().get();
        WebView web = (WebView) bookings.findViewById(R.id.wv_account_my_bookings);
        // The web view's last loaded URL is parsed so its scheme, path and query can be checked
        // separately.
        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("https", loaded.getScheme());
        assertEquals("/booking/show.aspx", loaded.getPath());
        assertEquals("CT1001,CT1002", loaded.getQueryParameter("tnos"));

        // Only back leaves; a volume key does not.
        bookings.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(shadowOf(bookings).getNextStartedActivity());
        assertFalse(bookings.isFinishing());
        // Back from a result opens MainUi on its search tab and closes this screen.
        bookings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent next = shadowOf(bookings).getNextStartedActivity();
        assertEquals(MainUi.class.getName(), next.getComponent().getClassName());
        assertEquals("search", next.getStringExtra("MainUi"));
        assertTrue(bookings.isFinishing());
    }
}
