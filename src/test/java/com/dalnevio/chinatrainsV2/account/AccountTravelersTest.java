/*
 * Covers the traveler screens under Robolectric: the add and edit form; the list that selects,
 * edits, deletes and returns travelers; and the passport photo flow from gallery or camera through
 * upload, preview and delete. Travelers are read back from the JSON array kept in preferences
 * under travelerInfos, and results from the list's result intent. The helpers open a form, fill
 * every field through the real widgets and dialogs, tap save and return its toast, grant
 * permissions, find views in popup windows and wait for the upload spinner to go away.
 */
package com.dalnevio.chinatrainsV2.account;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.activity.AccountAddTraveler;
import com.dalnevio.chinatrainsV2.activity.AccountTravelerInformation;
import com.dalnevio.chinatrainsV2.activity.PassportDetail;
import com.dalnevio.chinatrainsV2.utils.SPHelp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import backend.BackendHost;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTravelersTest {

    private Context app;
    private JSONObject countries;

    @Before
    public void setUp() throws Exception {
        BackendHost.install();
        app = RuntimeEnvironment.getApplication();
        // Stored so the nationality lists have rows; the parsed copy gives the expected names.
        SPHelp.set(app, "country_list", BackendServer.data("countries.json"));
        countries = new JSONObject(BackendServer.data("countries.json"));
    }

    @Test
    public void addSelectEditDeleteAndReturnTravelers() throws Exception {
        // A requestCode extra opens an empty form to add a traveler; a who extra opens the
        // traveler at that index for editing.
        AccountAddTraveler add = open(new Intent().putExtra("requestCode", 100));
        // The child button makes the saved traveler travellerType 1.
        add.findViewById(R.id.btn_child).performClick();
        fill(add, "WANG", "LEI", "C1");
        save(add);
        assertTrue(add.isFinishing());
        add = open(new Intent().putExtra("requestCode", 100));
        fill(add, "SMITH", "JOHN", "A1");
        save(add);
        // The newer traveler comes first: A1, saved second, is at index 0 and C1 at index 1.
        JSONArray stored = stored();
        assertEquals("A1", stored.getJSONObject(0).getString("passport"));
        assertEquals("C1", stored.getJSONObject(1).getString("passport"));
        assertEquals(1, stored.getJSONObject(1).getInt("travellerType"));
        assertEquals(countries.getJSONArray("Top Nationality").getString(0),
                stored.getJSONObject(1).getString("nationality"));

        ActivityController<AccountTravelerInformation> controller =
                Robolectric.buildActivity(AccountTravelerInformation.class).setup();
        AccountTravelerInformation list = controller.get();
        ListView lv = (ListView) list.findViewById(R.id.lv_search_bookingform_traveler);
        // Idling lets the list lay out its rows so getChildAt returns them.
        shadowOf(getMainLooper()).idle();
        assertEquals("A1", text(lv.getChildAt(0), R.id.tv_passport_no));
        lv.getChildAt(0).findViewById(R.id.iv_select).performClick();
        lv.getChildAt(1).findViewById(R.id.iv_select).performClick();
        // Row 0 is tapped twice and row 1 once, so only row 1 ends up selected, and each tap is in
        // preferences right away.
        lv.getChildAt(0).findViewById(R.id.iv_select).performClick();
        assertFalse(stored().getJSONObject(0).getBoolean("isSelected"));
        assertTrue(stored().getJSONObject(1).getBoolean("isSelected"));

        // A row click starts the edit form with that row's traveler in the intent.
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        AccountAddTraveler edit = open(shadowOf(list).getNextStartedActivity());
        // The list is paused and stopped as it would be behind the edit form, then restarted and
        // resumed after the save.
        controller.pause().stop();
        assertEquals("LEI", text(edit.getWindow().getDecorView(), R.id.et_account_addtraveler_givenName));
        ((TextView) edit.findViewById(R.id.et_account_addtraveler_givenName)).setText("LEILEI");
        save(edit);
        assertEquals("LEILEI", stored().getJSONObject(1).getString("givenName"));
        controller.restart().resume();
        shadowOf(getMainLooper()).idle();

        // A long press asks for confirmation; the positive button deletes row 0, which leaves the
        // edited child.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, stored().length());
        assertEquals(1, lv.getAdapter().getCount());
        // Done closes the list and returns the stored travelers as JSON in the travelerInfo extra.
        list.findViewById(R.id.btn_done_traveler).performClick();
        assertTrue(list.isFinishing());
        assertEquals("C1", returned(list).getJSONObject(0).getString("passport"));

        list = Robolectric.buildActivity(AccountTravelerInformation.class).setup().get();
        // Back returns the list in the same way as done.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("LEILEI", returned(list).getJSONObject(0).getString("givenName"));
    }

    @Test
    public void eachMissingFieldGivesItsToastInOrder() throws Exception {
        AccountAddTraveler add = open(new Intent().putExtra("requestCode", 100));
        List<String> toasts = new ArrayList<String>();
        // The first save has every field empty.
        toasts.add(save(add));
        ((TextView) add.findViewById(R.id.et_account_addtraveler_surname)).setText("LI");
        toasts.add(save(add));
        ((TextView) add.findViewById(R.id.et_account_addtraveler_givenName)).setText("MEI");
        toasts.add(save(add));
        ((Spinner) add.findViewById(R.id.sp_account_addtraveler_gender)).setSelection(2);
        // Gender entry 2 is Female, as a later stored value shows; idling lets the spinner report
        // the choice.
        shadowOf(getMainLooper()).idle();
        toasts.add(save(add));
        ((TextView) add.findViewById(R.id.et_account_addtraveler_passport)).setText("E1");
        toasts.add(save(add));
        add.findViewById(R.id.tv_nationality).performClick();
        ListView more = (ListView) add.findViewById(R.id.lv_more);
        more.getAdapter().getView(1, null, more).performClick();
        toasts.add(save(add));
        // Birth is set before issue, matching the check order; the expiry date is never set, so
        // the last save fails on it.
        date(add, R.id.ll_account_addtraveler_birth, 1990);
        toasts.add(save(add));
        date(add, R.id.ll_account_addtraveler_issue, 2020);
        toasts.add(save(add));
        assertEquals(Arrays.asList("Please fill in the traveler's surname.",
                "Please fill in the traveler's given name.", "Please fill in the gender.",
                "Please fill in the passport no.", "Please fill in the nationality.",
                "Please fill in the birth date.", "Please fill in the passport issue date.",
                "Please fill in the passport expiry date."), toasts);
        // The picked nationality stays on screen after a refused save.
        assertEquals(countries.getJSONArray("More Nationality").getString(1),
                text(add.getWindow().getDecorView(), R.id.tv_nationality));
        // No refused save stored a traveler.
        assertEquals(0, stored().length());
    }

    @Test
    public void pickedDatesAreTheDaysShownAndStoredAtAnyTimeOfDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Fixed to UTC so the hours set below are the same instants on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // The two hours put the calendars late and early in the day; both must still give May
            // 17.
            for (int hour : new int[]{20, 8}) {
                AccountAddTraveler add = open(new Intent().putExtra("requestCode", 100));
                // The clock of the screen's calendars: China is on the next day at 20:00 UTC.
                for (String field : new String[]{"calendar_birthday", "calendar_issueday", "calendar_expiryday"}) {
                    ((Calendar) ReflectionHelpers.getField(add, field)).set(Calendar.HOUR_OF_DAY, hour);
                }
                fill(add, "LI", "MEI", "D" + hour);
                assertEquals("May. 17, 1990 Thursday", text(add.getWindow().getDecorView(), R.id.tv_account_addtraveler_birthday));
                save(add);
                JSONObject traveler = stored().getJSONObject(0);
                // The stored date is the same text as the one shown.
                assertEquals("May. 17, 1990 Thursday", traveler.getString("birthday"));
                assertEquals("May. 17, 2020 Sunday May. 17, 2040 Thursday",
                        traveler.getString("issueday") + " " + traveler.getString("expiryday"));
                // Cleared so the next round's traveler is again at index 0.
                SPHelp.remove(app, "travelerInfos");
            }
        } finally {
            // The default zone is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void duplicatedPassportIsRefusedAndDeleteRemoves() throws Exception {
        // Two travelers, A1 and A2, seeded straight into preferences.
        SPHelp.set(app, "travelerInfos", "[" + traveler("A1", 0) + "," + traveler("A2", 0) + "]");
        AccountAddTraveler add = open(new Intent().putExtra("requestCode", 100));
        // A2 is taken, so adding it shows a toast and the form stays open.
        fill(add, "DOE", "JANE", "A2");
        assertEquals("Duplicated traveler information.", save(add));
        assertFalse(add.isFinishing());
        AccountAddTraveler edit = open(new Intent().putExtra("who", 0));
        ((TextView) edit.findViewById(R.id.et_account_addtraveler_passport)).setText("A2");
        // Editing traveler 0 to A2 is refused too, since another traveler already has it.
        assertEquals("Duplicated traveler information.", save(edit));
        assertEquals(2, stored().length());
        edit = open(new Intent().putExtra("who", 0));
        // Delete removes the edited traveler, so A2 moves to index 0.
        edit.findViewById(R.id.bt_account_delete).performClick();
        assertEquals("A2", stored().getJSONObject(0).getString("passport"));
        assertEquals(1, stored().length());

        // A child may have no passport number: a second such child is no duplicate.
        SPHelp.set(app, "travelerInfos", "[" + traveler("A2", 0) + "," + traveler("", 1) + "]");
        add = open(new Intent().putExtra("requestCode", 100));
        add.findViewById(R.id.btn_child).performClick();
        fill(add, "DOE", "TOM", "");
        // No toast, so null, means the save went through.
        assertEquals(null, save(add));
        assertTrue(add.isFinishing());
        assertEquals(3, stored().length());
    }

    @Test
    public void galleryPhotoIsSavedUploadedPreviewedAndDeleted() throws Exception {
        AccountAddTraveler add = open(new Intent().putExtra("requestCode", 100));
        fill(add, "SMITH", "ANNA", "P123");
        menu(add);
        // Picking from the gallery starts an ACTION_PICK for a result.
        popupView(add, R.id.tv_pop_upload_pick).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File jpeg = new File(app.getCacheDir(), "gallery.jpg");
        // The JPEG is written through the content resolver to a cache file, and its file URI is
        // returned as the pick result.
        writeJpeg(app.getContentResolver().openOutputStream(Uri.fromFile(jpeg)));
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        // The spinner shows as soon as the photo arrives, before the upload ends.
        assertEquals(View.VISIBLE, add.findViewById(R.id.loading).getVisibility());
        File saved = new File(stored().getJSONObject(0).getString("passportFile"));
        // The photo is copied into a folder named passport.
        assertEquals("passport", saved.getParentFile().getName());
        assertTrue(stored().getJSONObject(0).getBoolean("isPhotoGot"));
        // Byte 1 of a JPEG is 0xD8, part of the FF D8 start marker, so the saved file is a JPEG.
        assertEquals((byte) 0xD8, Files.readAllBytes(saved.toPath())[1]);
        // The size label is the file length in whole KB by integer division: 45,000 bytes gives
        // 43KB.
        assertEquals(saved.length() / 1024 + "KB", text(add.getWindow().getDecorView(), R.id.tv_account_addtraveler_picName));
        waitUpload(add);
        // No toast means the upload did not fail.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // Saving after the photo stores the whole form with the photo.
        save(add);
        assertTrue(add.isFinishing());
        assertEquals(1, stored().length());
        assertEquals("Female", stored().getJSONObject(0).getString("gender"));
        assertTrue(stored().getJSONObject(0).getBoolean("isPhotoGot"));

        AccountAddTraveler edit = open(new Intent().putExtra("who", 0));
        // With a photo stored, the passport row is shown.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ll_account_addtraveler_passport).getVisibility());
        edit.findViewById(R.id.iv_account_addtraveler_passport).performClick();
        popupView(edit, R.id.tv_pop_passport_preview).performClick();
        Intent preview = shadowOf(edit).getNextStartedActivity();
        // The preview gets the saved file's path in its path extra.
        assertEquals(saved.getPath(), preview.getStringExtra("path"));
        PassportDetail detail = Robolectric.buildActivity(PassportDetail.class, preview).setup().get();
        ImageView photo = (ImageView) detail.findViewById(R.id.iv_passport_detail);
        // The detail screen's bitmap was decoded from that same path.
        assertEquals(saved.getPath(), shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getCreatedFromPath());
        detail.findViewById(R.id.ib_back).performClick();
        assertTrue(detail.isFinishing());

        edit.findViewById(R.id.iv_account_addtraveler_passport).performClick();
        popupView(edit, R.id.tv_pop_passport_delete).performClick();
        // Delete clears isPhotoGot and hides the row, and the upload menu can pick a photo again.
        assertFalse(stored().getJSONObject(0).getBoolean("isPhotoGot"));
        assertEquals(View.GONE, edit.findViewById(R.id.ll_account_addtraveler_passport).getVisibility());
        menu(edit);
        popupView(edit, R.id.tv_pop_upload_pick).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(edit).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void cameraGetsAFileProviderUriAndAFailedUploadIsShown() throws Exception {
        AccountAddTraveler add = open(new Intent().putExtra("requestCode", 100));
        fill(add, "SMITH", "ANNA", "P456");
        menu(add);
        popupView(add, R.id.tv_pop_upload_take).performClick();
        // Taking a photo asks for CAMERA first; the capture starts only once it is granted.
        grant(add, Manifest.permission.CAMERA);
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content URI from the app's file provider, not a file URI.
        assertEquals("com.dalnevio.chinatrainsV2.Provider.GenericFileProvider", output.getAuthority());
        writeJpeg(app.getContentResolver().openOutputStream(output));
        // The backend is made unreachable only now, after the photo is written, so only the upload
        // fails.
        BackendHost.unreachable();
        // The camera wrote the file and came back with an empty intent.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // isPhotoGot and the KB label come from the file at the output URI.
        assertTrue(stored().getJSONObject(0).getBoolean("isPhotoGot"));
        assertEquals(new File(stored().getJSONObject(0).getString("passportFile")).length() / 1024 + "KB",
                text(add.getWindow().getDecorView(), R.id.tv_account_addtraveler_picName));
        waitUpload(add);
        // The failed upload ends with an Upload failed toast once the spinner is gone.
        assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
    }

    private AccountAddTraveler open(Intent intent) {
        // The class is set here, so callers pass only the extras.
        intent.setClass(app, AccountAddTraveler.class);
        AccountAddTraveler add = Robolectric.buildActivity(AccountAddTraveler.class, intent).setup().get();
        // Idled so the form's posted work is done before it is used.
        shadowOf(getMainLooper()).idle();
        return add;
    }

    /** Names, passport, gender (Female), first top nationality and the three dates. */
    private void fill(AccountAddTraveler add, String surname, String givenName, String passport) {
        ((TextView) add.findViewById(R.id.et_account_addtraveler_surname)).setText(surname);
        ((TextView) add.findViewById(R.id.et_account_addtraveler_givenName)).setText(givenName);
        ((TextView) add.findViewById(R.id.et_account_addtraveler_passport)).setText(passport);
        ((Spinner) add.findViewById(R.id.sp_account_addtraveler_gender)).setSelection(2);
        // The nationality text opens a popup with top and more lists; row 0 of the top list is
        // picked.
        add.findViewById(R.id.tv_nationality).performClick();
        ListView top = (ListView) add.findViewById(R.id.lv_top);
        top.getAdapter().getView(0, null, top).performClick();
        date(add, R.id.ll_account_addtraveler_birth, 1990);
        date(add, R.id.ll_account_addtraveler_issue, 2020);
        date(add, R.id.ll_account_addtraveler_expiry, 2040);
    }

    private void date(AccountAddTraveler add, int row, int year) {
        add.findViewById(row).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 4 is May, since DatePicker months count from 0, so every date here is May 17.
        dialog.updateDate(year, 4, 17);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String save(AccountAddTraveler add) {
        // Cleared first, so null means save showed no toast.
        ShadowToast.reset();
        add.findViewById(R.id.bt_account_addtraveler_save).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps upload, granting the storage permission when it is asked for, to open the menu. */
    private void menu(AccountAddTraveler add) {
        add.findViewById(R.id.tv_account_addtraveler_upload).performClick();
        // The storage permission is granted only when the screen asked for one.
        if (shadowOf(add).getLastRequestedPermission() != null) {
            grant(add, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        shadowOf(getMainLooper()).idle();
    }

    private void grant(AccountAddTraveler add, String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(add).getLastRequestedPermission();
        // The permission asked for must be the expected one; the result callback is then called
        // directly as granted.
        assertEquals(permission, request.requestedPermissions[0]);
        shadowOf(add).grantPermissions(permission);
        add.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private View popupView(Activity activity, int id) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        View found = null;
        // All windows of the activity are searched and the last shown one holding the id wins; the
        // result is null if none does.
        for (View view : windows.getViews()) {
            if (view.findViewById(id) != null && view.isShown()) {
                found = view.findViewById(id);
            }
        }
        return found;
    }

    /** A 300x200 noisy JPEG, as a camera or the gallery would give. */
    private void writeJpeg(OutputStream out) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[300 * 200];
        // Seed 1 gives the same pixels, and so the same file, on every run.
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            // Full alpha over random RGB; random noise compresses poorly, so the file comes out
            // well over one KB.
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        bmp.setPixels(pixels, 0, 300, 0, 0, 300, 200);
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private void waitUpload(AccountAddTraveler add) throws Exception {
        // Waits up to ten seconds for the loading view to leave VISIBLE; the check after it then
        // needs GONE, not INVISIBLE.
        for (int i = 0; i < 200 && add.findViewById(R.id.loading).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(View.GONE, add.findViewById(R.id.loading).getVisibility());
    }

    private String traveler(String passport, int type) throws Exception {
        // A complete traveler JSON in the stored shape; travellerType 1 marks a child, as the
        // child button sets it.
        return new JSONObject().put("title", "").put("surname", "DOE").put("givenName", "JOHN")
                .put("passport", passport).put("travellerType", type).put("isSelected", false)
                .put("isPhotoGot", false).put("passportType", "Passport").put("gender", "Male")
                .put("nationality", "Canada").put("birthday", "May. 17, 1990 Thursday")
                .put("issueday", "May. 17, 2020 Sunday").put("expiryday", "May. 17, 2040 Thursday")
                .toString();
    }

    private JSONArray stored() throws Exception {
        // An empty array when nothing is stored.
        return new JSONArray((String) SPHelp.get(app, "travelerInfos", "[]"));
    }

    private JSONArray returned(Activity list) throws Exception {
        // The travelers handed back in the travelerInfo extra of the list's result.
        return new JSONArray(shadowOf(list).getResultIntent().getStringExtra("travelerInfo"));
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
