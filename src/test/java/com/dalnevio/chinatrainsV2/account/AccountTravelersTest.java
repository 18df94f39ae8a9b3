package com.dalnevio.chinatrainsV2.account;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.activity.AccountAddTraveler;
import com.dalnevio.chinatrainsV2.utils.SPHelp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendHost;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTravelersTest {

    @Before
    public void setUp() throws Exception {
        BackendHost.install();
        SPHelp.set(RuntimeEnvironment.getApplication(), "country_list", BackendServer.data("countries.json"));
    }

    private View popupView(Activity activity, int id) {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        for (View view : wm.getViews()) {
            if (view.findViewById(id) != null) {
                return view.findViewById(id);
            }
        }
        return null;
    }

    @Test
    public void galleryPhoto() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AccountAddTraveler.class).putExtra("requestCode", 100);
        AccountAddTraveler add = Robolectric.buildActivity(AccountAddTraveler.class, start).setup().get();
        ((EditText) add.findViewById(R.id.et_account_addtraveler_surname)).setText("SMITH");
        ((EditText) add.findViewById(R.id.et_account_addtraveler_givenName)).setText("ANNA");
        ((EditText) add.findViewById(R.id.et_account_addtraveler_passport)).setText("P123");
        add.findViewById(R.id.tv_account_addtraveler_upload).performClick();
        System.out.println("perm " + shadowOf(add).getLastRequestedPermission());
        shadowOf(add).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        add.findViewById(R.id.tv_account_addtraveler_upload).performClick();
        shadowOf(getMainLooper()).idle();
        popupView(add, R.id.tv_pop_upload_pick).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        System.out.println("pick " + pick);
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg");
        Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(jpeg);
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        System.out.println("jpeg len " + jpeg.length());
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        System.out.println("stored " + SPHelp.get(add, "travelerInfos", ""));
        System.out.println("size " + ((TextView) add.findViewById(R.id.tv_account_addtraveler_picName)).getText());
        System.out.println("loading " + add.findViewById(R.id.loading).getVisibility());
        for (int i = 0; i < 100 && add.findViewById(R.id.loading).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        System.out.println("loading " + add.findViewById(R.id.loading).getVisibility() + " toast " + ShadowToast.getTextOfLatestToast());
    }
}
