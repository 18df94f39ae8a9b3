/*
 * Drives the contact form screen under Robolectric, with the country list from countries.json
 * stored in preferences before each test. The tests fill the fields, pick a nationality from the
 * popup lists, tap save, and read back the toast, the finishing state and the JSON kept under
 * contactInfo. A second screen opened afterwards must show the saved values again.
 */
package com.dalnevio.chinatrainsV2.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.activity.AccountAddTraveler;
import com.dalnevio.chinatrainsV2.activity.AccountContactInformation;
import com.dalnevio.chinatrainsV2.utils.SPHelp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendHost;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountContactInformationTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        BackendHost.install();
        app = RuntimeEnvironment.getApplication();
        // The nationality lists are built from this stored JSON, so each test starts with both
        // lists filled.
        SPHelp.set(app, "country_list", BackendServer.data("countries.json"));
    }

    @Test
    public void fullFormIsStoredAndShownAgain() throws Exception {
        AccountContactInformation contact = Robolectric.buildActivity(AccountContactInformation.class).setup().get();
        text(contact, R.id.et_contactinfo_name, "Anna Smith");
        contact.findViewById(R.id.tv_nationality).performClick();
        ListView more = (ListView) contact.findViewById(R.id.lv_more);
        // Row 3 of the lv_more list is picked, so the expected country is element 3 of the More
        // Nationality array.
        more.getAdapter().getView(3, null, more).performClick();
        text(contact, R.id.et_contactinfo_email, "anna.smith@mail.example.com");
        text(contact, R.id.et_contactinfo_phone, "+1 555 0100");
        text(contact, R.id.et_contactinfo_remark, "Window seats");
        contact.findViewById(R.id.bt_contactinfo_save).performClick();
        // A complete form closes the screen on save.
        assertTrue(contact.isFinishing());
        String nationality = new JSONObject(BackendServer.data("countries.json"))
                .getJSONArray("More Nationality").getString(3);
        // The nationality is stored under country as the text of the picked row.
        assertEquals(nationality, new JSONObject((String) SPHelp.get(app, "contactInfo", "")).getString("country"));

        // A new screen reads contactInfo back into its fields.
        contact = Robolectric.buildActivity(AccountContactInformation.class).setup().get();
        assertEquals("Anna Smith", shown(contact, R.id.et_contactinfo_name));
        assertEquals(nationality, shown(contact, R.id.tv_nationality));
        assertEquals("anna.smith@mail.example.com", shown(contact, R.id.et_contactinfo_email));
        assertEquals("+1 555 0100", shown(contact, R.id.et_contactinfo_phone));
        assertEquals("Window seats", shown(contact, R.id.et_contactinfo_remark));
    }

    @Test
    public void eachMissingFieldAndABadEmailGiveTheirToasts() throws Exception {
        AccountContactInformation contact = Robolectric.buildActivity(AccountContactInformation.class).setup().get();
        List<String> toasts = new ArrayList<String>();
        // Each save here is refused at the first field still missing, so the toasts follow the
        // form's order.
        toasts.add(save(contact));
        text(contact, R.id.et_contactinfo_name, "Anna Smith");
        toasts.add(save(contact));
        contact.findViewById(R.id.tv_nationality).performClick();
        ListView top = (ListView) contact.findViewById(R.id.lv_top);
        top.getAdapter().getView(0, null, top).performClick();
        toasts.add(save(contact));
        // This email gets the same toast as no email at all, while the next one passes.
        text(contact, R.id.et_contactinfo_email, "anna.smith@mail");
        toasts.add(save(contact));
        text(contact, R.id.et_contactinfo_email, "anna@mail.example.com");
        toasts.add(save(contact));
        assertEquals(Arrays.asList("Please fill in the contact name.",
                "Please fill in the contact person's nationality.", "Please fill in the contact email.",
                "Please fill in the contact email.", "Please fill in the contact phone number."), toasts);
        assertFalse(contact.isFinishing());
        // Nothing was stored, as contactInfo is still the empty default.
        assertEquals("", SPHelp.get(app, "contactInfo", ""));
    }

    @Test
    public void withNoCountryListStoredTheNationalityListsAreEmpty() throws Exception {
        // With no country list stored, both screens show empty lists instead of failing.
        SPHelp.remove(app, "country_list");
        AccountContactInformation contact = Robolectric.buildActivity(AccountContactInformation.class).setup().get();
        // The lv_top list of the contact screen and the lv_more list of the traveler screen each
        // have zero rows.
        assertEquals(0, ((ListView) contact.findViewById(R.id.lv_top)).getCount());
        AccountAddTraveler add = Robolectric.buildActivity(AccountAddTraveler.class).setup().get();
        assertEquals(0, ((ListView) add.findViewById(R.id.lv_more)).getCount());
    }

    private String save(AccountContactInformation contact) {
        // Cleared first, so a save that shows no toast returns null instead of an older text.
        ShadowToast.reset();
        contact.findViewById(R.id.bt_contactinfo_save).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private void text(AccountContactInformation contact, int id, String value) {
        ((TextView) contact.findViewById(id)).setText(value);
    }

    private String shown(AccountContactInformation contact, int id) {
        return ((TextView) contact.findViewById(id)).getText().toString();
    }
}
