// Stand-in replacing the device the app runs on, because none can be had here: the start
// command of the README. Opens SplashActivity under Robolectric against BackendServer, follows it
// to MainUi and prints what that shows.
package backend;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.activity.MainUi;
import com.dalnevio.chinatrainsV2.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Before
    public void setUp() throws Exception {
        BackendHost.install();
    }

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The answers arrive on OkHttp's threads and are posted to the main looper.
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(splash).getNextStartedActivity();
            }
            Thread.sleep(next == null ? 50 : 0);
        }
        assertNotNull("Splash did not open MainUi; last toast: " + ShadowToast.getTextOfLatestToast(), next);

        MainUi main = Robolectric.buildActivity(MainUi.class, next).setup().get();
        shadowOf(getMainLooper()).idle();
        // The tabs share one container; the last shown fragment added is the one on top.
        Fragment shown = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isAdded() && !fragment.isHidden()) {
                shown = fragment;
            }
        }
        assertNotNull("MainUi shows no tab", shown);
        TextView title = (TextView) shown.getView().findViewById(R.id.tv_title_content);
        System.out.println("Title: " + title.getText());
        System.out.println("Tabs: " + ((RadioButton) main.findViewById(R.id.rb_search)).getText()
                + " | " + ((RadioButton) main.findViewById(R.id.rb_account)).getText()
                + " | " + ((RadioButton) main.findViewById(R.id.rb_train_guide)).getText());
        System.out.println("Stations stored: " + main.getSharedPreferences("trainStation",
                Context.MODE_PRIVATE).getAll().size());
    }
}
