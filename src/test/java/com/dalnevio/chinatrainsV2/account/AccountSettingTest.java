/*
 * Checks the settings screen: the shown version, the version check against the backend that
 * reveals the update button, the store and contact links, and how often a failed check is retried.
 */
package com.dalnevio.chinatrainsV2.account;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.activity.AccountSetting;
import com.dalnevio.chinatrainsV2.activity.AccountSettingContactUs;
import com.dalnevio.chinatrainsV2.utils.Urls;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendHost;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingTest {

    @Before
    public void setUp() throws Exception {
        BackendHost.install();
    }

    @Test
    public void showsVersionAndNewVersionAndOpensStoreAndContactUs() throws Exception {
        AccountSetting setting = Robolectric.buildActivity(AccountSetting.class).setup().get();
        TextView version = (TextView) setting.findViewById(R.id.tv_version);
        // The stand-in's answer may already have landed during setup.
        assertTrue(version.getText().toString().startsWith("Version: 2.0"));
        View update = setting.findViewById(R.id.bt_update_app);
        // Waits up to ten seconds, 200 rounds of 50 ms, for the check to show the update button.
        for (int i = 0; i < 200 && update.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        String newName = new JSONObject(BackendServer.data("version.json")).getString("versionName");
        // The new version name from version.json is appended to the current version text.
        assertEquals("Version: 2.0 (New Version:" + newName + ")", version.getText().toString());

        update.performClick();
        Intent store = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link carries the package name as its id query.
        assertEquals("id=com.dalnevio.chinatrainsV2", store.getData().getQuery());
        setting.findViewById(R.id.tv_rate).performClick();
        // Rate opens the same store address as update.
        assertEquals(store.getData(), shadowOf(setting).getNextStartedActivity().getData());

        setting.findViewById(R.id.tv_contact_us).performClick();
        Intent contact = shadowOf(setting).getNextStartedActivity();
        assertEquals(AccountSettingContactUs.class.getName(), contact.getComponent().getClassName());
        AccountSettingContactUs contactUs = Robolectric.buildActivity(AccountSettingContactUs.class, contact).setup().get();
        WebView web = (WebView) contactUs.findViewById(R.id.wv_search_bookingform_policy);
        // The contact screen loads the ABOUT_US address into its web view.
        assertEquals(Urls.ABOUT_US, shadowOf(web).getLastLoadedUrl());
        assertEquals("Contact Us", ((TextView) contactUs.findViewById(R.id.tv_title_content)).getText().toString());
    }

    @Test
    public void aFailedVersionCheckIsTriedThreeTimesMore() throws Exception {
        // answerAll makes each request fail with 503 and returns a counter of the requests made.
        AtomicInteger requests = BackendHost.answerAll(503, "");
        Robolectric.buildActivity(AccountSetting.class).setup();
        // About two seconds, 100 rounds of 20 ms, for the retries to run.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // Four requests: the first check and three retries.
        assertEquals(4, requests.get());
    }
}
