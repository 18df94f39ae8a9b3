/*
 * Robolectric tests that drive the guide screens (QGActivity, CPActivity, FAQsActivity,
 * QAActivity, QADetail and QAAsk) through clicks, touches and typed text, then check their views,
 * the activities they start and the toasts they show. setUp calls BackendHost.install before every
 * test, and some tests then switch BackendHost with unreachable or answerAll. Requests answer off
 * the main thread, so the load, ask and settle helpers alternate short sleeps with main-looper
 * idles until the screen reaches the state being tested. next takes the intent a screen started,
 * checks its target class and builds that activity from it, so chained screens run with the
 * intents the app built. touch fakes a finger drag, which the question list tests use for
 * pull-down refresh and load-more.
 */
package com.dalnevio.chinatrainsV2.guide;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.activity.CPActivity;
import com.dalnevio.chinatrainsV2.activity.FAQsActivity;
import com.dalnevio.chinatrainsV2.activity.FAQsDetail;
import com.dalnevio.chinatrainsV2.activity.FAQsMore;
import com.dalnevio.chinatrainsV2.activity.QAActivity;
import com.dalnevio.chinatrainsV2.activity.QAAsk;
import com.dalnevio.chinatrainsV2.activity.QADetail;
import com.dalnevio.chinatrainsV2.activity.QGActivity;
import com.dalnevio.chinatrainsV2.activity.QGDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendHost;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the tests that need failing requests change BackendHost later
        // with unreachable or answerAll.
        BackendHost.install();
    }

    /** Idles the main looper while the stand-in answers, until the screen's loading view is gone. */
    private void load(Activity activity) throws Exception {
        View loading = activity.findViewById(R.id.loading);
        // The i == 0 term forces at least one sleep and idle even when the loading view is not yet
        // visible. The wait is capped at 100 rounds of 50 ms, about 5 seconds, and ends without
        // failing, so a screen that never loads is caught by the test's own assertions.
        for (int i = 0; i < 100 && (i == 0 || loading.getVisibility() == View.VISIBLE); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Touches the view at x, y and, moving by dy, lifts the finger there. */
    private void touch(View view, float x, float y, float dy) {
        // Every event shares the down time t; moves step 100 ms apart and the lift comes at t +
        // 1200. With dy = 1500 from y = 10, the moves go 160, 310 … 1510 and the finger lifts at
        // 1510; dy = 0 makes a plain tap at x, y.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Runs whatever the touch handlers posted, such as a refresh or a tab switch.
        shadowOf(getMainLooper()).idle();
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so the next call sees the activity
        // started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the new activity through create, start and resume, as a real launch of that
        // intent would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void quickGuideListsTheEntriesAndOpensOne() throws Exception {
        QGActivity qg = Robolectric.buildActivity(QGActivity.class).setup().get();
        load(qg);
        RecyclerView rv = qg.findViewById(R.id.rv_qg);
        // Six guide entries; child 1 is the second row laid out.
        assertEquals(6, rv.getAdapter().getItemCount());
        View row = rv.getChildAt(1);
        assertEquals("Train types: G, D, Z, T and K", text(row, R.id.tv_qg_list_name));
        row.performClick();
        WebView web = next(qg, QGDetail.class).findViewById(R.id.wv_search_bookingform_policy);
        assertEquals("https://www.railqa.example/guide/train-types.html", shadowOf(web).getLastLoadedUrl());

        // From here every request fails, so a fresh QGActivity ends its load with the failure
        // toast.
        BackendHost.unreachable();
        load(Robolectric.buildActivity(QGActivity.class).setup().get());
        assertEquals("Network requests failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phraseRowPlaysItsClip() throws Exception {
        // Gives every clip a 300 ms duration and no preparation delay, so idling 400 ms later runs
        // the player past its end.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(300, 0);
            }
        });
        // The controller is kept so the activity can be destroyed at the end of the test.
        ActivityController<CPActivity> controller = Robolectric.buildActivity(CPActivity.class).setup();
        CPActivity cp = controller.get();
        shadowOf(getMainLooper()).idle();
        // Each of the five lists holds five rows.
        for (int id : new int[]{R.id.lv_one, R.id.lv_two, R.id.lv_three, R.id.lv_four, R.id.lv_five}) {
            assertEquals(5, ((ListView) cp.findViewById(id)).getCount());
        }
        View row = ((ListView) cp.findViewById(R.id.lv_two)).getChildAt(1);
        assertEquals("I want to collect my ticket.", text(row, R.id.tv_title));
        assertEquals("我要取票。(Wǒ yào qǔ piào.)", text(row, R.id.tv_content));
        ImageButton play = row.findViewById(R.id.ib_video);
        play.performClick();
        // The button's drawable is identified by the resource it was created from: use_open while
        // playing, use_over after the clip ends.
        assertEquals(R.mipmap.use_open, shadowOf(play.getDrawable()).getCreatedFromResId());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(R.mipmap.use_over, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Reads the private player field so its state can be checked after destroy; END means the
        // player was released.
        MediaPlayer player = ReflectionHelpers.getField(cp, "mMp");
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /** Opens the FAQ row at the flat list position, then its answer's link; returns the page FAQsMore loads. */
    private String faqLink(FAQsActivity faqs, int position, String question) {
        // The position is a child index among laid-out views, so group header rows count. Child 4
        // is the row whose id text is "4".
        View row = ((ExpandableListView) faqs.findViewById(R.id.elv_faq_index)).getChildAt(position);
        assertEquals(question, text(row, R.id.tv_faq_list_list_content));
        row.performClick();
        FAQsDetail detail = next(faqs, FAQsDetail.class);
        assertEquals(question, text(detail.getWindow().getDecorView(), R.id.tv_faqs_detail_question));
        TextView answer = detail.findViewById(R.id.tv_faqs_detail_answer);
        Spanned spanned = (Spanned) answer.getText();
        // Invokes the first link span in the answer directly, as a tap on that link would, which
        // starts FAQsMore.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(answer);
        return shadowOf((WebView) next(detail, FAQsMore.class).findViewById(R.id.wv_search_bookingform_policy)).getLastLoadedUrl();
    }

    @Test
    public void faqQuestionOpensItsAnswerAndItsLinks() throws Exception {
        FAQsActivity faqs = Robolectric.buildActivity(FAQsActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        ExpandableListView elv = faqs.findViewById(R.id.elv_faq_index);
        // After one idle, all three groups are open, so the children at positions 4 and 6 are
        // question rows.
        for (int g = 0; g < 3; g++) {
            assertTrue(elv.isGroupExpanded(g));
        }
        assertEquals("4", text(elv.getChildAt(4), R.id.tv_faq_list_list_id));
        // One answer links to an outside web page and another to a page bundled in the app's
        // assets.
        assertEquals("https://en.wikipedia.org/wiki/Rail_transport_in_China",
                faqLink(faqs, 4, "Which seat class should I choose?"));
        assertEquals("file:///android_asset/TrainDetailHTML/collect.html",
                faqLink(faqs, 6, "Where do I collect my tickets?"));
    }

    @Test
    public void questionTakesAnAnswerAndAnAskedQuestionIsListedAsMine() throws Exception {
        QAActivity qa = Robolectric.buildActivity(QAActivity.class).setup().get();
        load(qa);
        ListView lv = qa.findViewById(R.id.lv_qa_index);
        assertEquals("Can I bring food onto the train?", text(lv.getChildAt(1), R.id.tv_qa_list_content));
        // Child 0 is the list's refresh header, so the first question row is child 1 at position
        // 1.
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        QADetail detail = next(qa, QADetail.class);
        ListView answers = detail.findViewById(R.id.lv_qa_detail);
        assertEquals("Yes, and there is hot water in every car.", text(answers.getChildAt(0), R.id.tv_qa_detaillist_content));
        // The answer icon has to be tapped before the answer field is filled and sent.
        detail.findViewById(R.id.iv_qa_detail_answer).performClick();
        ((TextView) detail.findViewById(R.id.et_qa_detail_answer)).setText("Yes, kiosks on the platform sell snacks.");
        detail.findViewById(R.id.bt_qa_detail_done).performClick();
        load(detail);
        // One answer already shown plus the new one gives a count of 2, and the new answer is the
        // second row.
        assertEquals("Answers: 2", text(detail.getWindow().getDecorView(), R.id.tv_qa_detail_count));
        assertEquals("Yes, kiosks on the platform sell snacks.", text(answers.getChildAt(1), R.id.tv_qa_detaillist_content));

        qa = Robolectric.buildActivity(QAActivity.class).setup().get();
        load(qa);
        View tabs = qa.findViewById(R.id.iv_qa_index_allQuestions);
        // A tap near the right edge of the tabs image switches to the list of the user's own
        // questions, which starts out empty.
        touch(tabs, tabs.getWidth() - 1, 1, 0);
        assertEquals(View.VISIBLE, qa.findViewById(R.id.tv_empty).getVisibility());
        ask("Is there a left-luggage office at Guilin?");
        ask("Do sleeper cars have sockets?");
        touch(tabs, tabs.getWidth() - 1, 1, 0);
        load(qa);
        lv = qa.findViewById(R.id.lv_qa_index);
        // Two asked questions plus the header and footer.
        assertEquals(2 + 2, lv.getCount());
        assertEquals(View.GONE, qa.findViewById(R.id.tv_empty).getVisibility());
        // The first question asked is the second row, so the later one is listed above it.
        assertEquals("Is there a left-luggage office at Guilin?", text(lv.getChildAt(2), R.id.tv_qa_list_content));
        // Shown again from its cached list, a pull-down asks for the ids stored now.
        ask("Can I change my seat on board?");
        // After the third question, the tab is tapped again and the list is pulled down from y =
        // 10 by 1500 to refresh, which brings the count to three questions plus header and footer.
        touch(tabs, tabs.getWidth() - 1, 1, 0);
        touch(lv, 100, 10, 1500);
        load(qa);
        assertEquals(3 + 2, lv.getCount());
    }

    /** Asks a question on QAAsk and waits until the screen closes. */
    private void ask(String question) throws Exception {
        // Fills question, name and country, because submit refuses to send while any of the three
        // is empty (see emptyFieldsGiveTheirToasts).
        QAAsk ask = Robolectric.buildActivity(QAAsk.class).setup().get();
        ((TextView) ask.findViewById(R.id.et_qa_ask_questions)).setText(question);
        ((TextView) ask.findViewById(R.id.et_qa_ask_name)).setText("Ola");
        ((TextView) ask.findViewById(R.id.et_qa_ask_country)).setText("Norway");
        ask.findViewById(R.id.bt_qa_ask_submit).performClick();
        // Waits up to 100 rounds of 50 ms for the screen to finish after its request succeeds.
        for (int i = 0; i < 100 && !ask.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(ask.isFinishing());
    }

    @Test
    public void allQuestionsLoadMoreAndRefreshAndMyQuestionsEmpty() throws Exception {
        QAActivity qa = Robolectric.buildActivity(QAActivity.class).setup().get();
        load(qa);
        ListView lv = qa.findViewById(R.id.lv_qa_index);
        // Rows plus the refresh header and the load-more footer.
        assertEquals(5 + 2, lv.getCount());
        // An upward drag from y = 350 by 1000 reaches the load-more footer, which adds two rows (5
        // → 7).
        touch(lv, 100, 350, -1000);
        load(qa);
        assertEquals(7 + 2, lv.getCount());
        // A pull-down from the top refreshes the list, which goes back to the first five rows with
        // the same first question.
        touch(lv, 100, 10, 1500);
        load(qa);
        assertEquals(5 + 2, lv.getCount());
        assertEquals("Can I bring food onto the train?", text(lv.getChildAt(1), R.id.tv_qa_list_content));

        View tabs = qa.findViewById(R.id.iv_qa_index_allQuestions);
        // The own-questions tab holds only the header and footer, with the empty view shown, and a
        // refresh does not change that.
        touch(tabs, tabs.getWidth() - 1, 1, 0);
        assertEquals(View.VISIBLE, qa.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(2, lv.getCount());
        touch(lv, 100, 10, 1500);
        load(qa);
        assertEquals(View.VISIBLE, qa.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(2, lv.getCount());
    }

    @Test
    public void failedRequestsAreTriedThreeTimesMoreThenShown() throws Exception {
        // Every request now gets a 503 with an empty body, and the returned counter counts the
        // requests made.
        AtomicInteger requests = BackendHost.answerAll(503, "");
        QAActivity qa = Robolectric.buildActivity(QAActivity.class).setup().get();
        settle();
        // Four requests for one load: the first try and three retries, after which the loading
        // view is hidden and the toast is shown.
        assertEquals(4, requests.get());
        assertEquals(View.GONE, qa.findViewById(R.id.loading).getVisibility());
        assertEquals("Network requests failed.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        QAAsk ask = Robolectric.buildActivity(QAAsk.class).setup().get();
        ((TextView) ask.findViewById(R.id.et_qa_ask_questions)).setText("Is there Wi-Fi on board?");
        ((TextView) ask.findViewById(R.id.et_qa_ask_name)).setText("Ola");
        ((TextView) ask.findViewById(R.id.et_qa_ask_country)).setText("Norway");
        ask.findViewById(R.id.bt_qa_ask_submit).performClick();
        settle();
        // Submitting a question adds another four requests (4 → 8).
        assertEquals(8, requests.get());
        assertEquals("Network requests failed.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // The question extra has id "2" and an empty answer list held as a string in "r".
        QADetail detail = Robolectric.buildActivity(QADetail.class,
                new Intent().putExtra("jsonStr", "{\"id\":\"2\",\"r\":\"[]\"}")).setup().get();
        detail.findViewById(R.id.iv_qa_detail_answer).performClick();
        ((TextView) detail.findViewById(R.id.et_qa_detail_answer)).setText("Yes, in the first cars.");
        detail.findViewById(R.id.bt_qa_detail_done).performClick();
        settle();
        // Sending an answer adds the third group of four (8 → 12).
        assertEquals(12, requests.get());
        assertEquals("Network requests failed.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Waits a fixed 100 rounds of 20 ms, about 2 seconds, with no early exit, so every retry can
     * run whatever the screen shows meanwhile.
     */
    private void settle() throws Exception {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void emptyFieldsGiveTheirToasts() throws Exception {
        QAAsk ask = Robolectric.buildActivity(QAAsk.class).setup().get();
        int[] fields = {R.id.et_qa_ask_questions, R.id.et_qa_ask_name, R.id.et_qa_ask_country};
        String[] toasts = {"question", "name", "nationality"};
        // Each submit names the first empty field, and that field is filled after its toast. With
        // all three empty the toast asks for the question, then for the name, then for the
        // nationality.
        for (int i = 0; i < 3; i++) {
            ask.findViewById(R.id.bt_qa_ask_submit).performClick();
            assertEquals("Please fill in your " + toasts[i] + ".", ShadowToast.getTextOfLatestToast());
            ((TextView) ask.findViewById(fields[i])).setText("x");
        }
        QADetail detail = Robolectric.buildActivity(QADetail.class,
                new Intent().putExtra("jsonStr", "{\"id\":\"2\",\"r\":\"[]\"}")).setup().get();
        detail.findViewById(R.id.iv_qa_detail_answer).performClick();
        // Done with the answer field left empty is refused with its own toast.
        detail.findViewById(R.id.bt_qa_detail_done).performClick();
        assertEquals("Please fill in your answer.", ShadowToast.getTextOfLatestToast());
    }
}
