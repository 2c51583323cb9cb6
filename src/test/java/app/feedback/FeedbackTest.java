/*
 * Checks the feedback form end to end on the signed-in main activity. A submit with no ratings
 * puts the answer-all warning on the top bar. A submit with three ratings posts one appeal to the
 * server whose text carries each rating, and the send must also set preferences i18 and l19 above
 * zero. A freshly shown FeedbackFragment must then come up with its submit button disabled while
 * the server still holds just one appeal.
 */
package app.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RatingBar;
import android.widget.TextView;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.MainFragment;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.gson.JsonArray;
import com.saptco.android.afct.MainScreens;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prefs.Prefs;
import stub.server.StubServer;
import android.view.View;

import org.robolectric.shadows.ShadowLooper;


/** The feedback screen (SHARE_OPINION): all three ratings are required (the warning shows on the top bar), the form is sent once, and then it stays closed for the month. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void ratingsAreSentOnceAndTheFormStaysClosedForTheMonth() throws Exception {
        StubServer server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        ActivityMain activity = MainScreens.signedIn(server).get();
        MainFragment main = MainScreens.mainFragment(activity);
        // The call uses false as its second argument, and idle then lets the fragment transaction
        // finish so that screen(main) returns the form.
        main.navigateToItem(ItemType.SHARE_OPINION, false);
        MainScreens.idle();
        View form = MainScreens.screen(main).requireView();

        form.findViewById(R.id.f_feedback_btn_submit).performClick();
        TextView top = activity.findViewById(R.id.top_message_bar);
        // This first submit happens with all three ratings still at zero, and it must show the
        // warning on the top bar.
        assertEquals(activity.getString(R.string.warning_answer_all_questions), top.getText().toString());
        assertEquals(View.VISIBLE, top.getVisibility());

        ((RatingBar) form.findViewById(R.id.f_feedback_rating1)).setRating(4);
        ((RatingBar) form.findViewById(R.id.f_feedback_rating2)).setRating(5);
        ((RatingBar) form.findViewById(R.id.f_feedback_rating3)).setRating(3);
        form.findViewById(R.id.f_feedback_btn_submit).performClick();
        TextView bottom = activity.findViewById(R.id.bottom_message_bar);
        // Sending is asynchronous, and the sent message on the bottom bar marks its end.
        TestSupport.waitFor(() -> activity.getString(R.string.msg_feedback_sent).equals(bottom.getText().toString()));
        JsonArray appeals = server.state.list("appeals");
        assertEquals(1, appeals.size());
        String text = appeals.get(0).getAsJsonObject().get("text").getAsString();
        // Ratings 4, 5 and 3 are distinct digits, so each contains check shows that its rating
        // reached the appeal text; the text is also the failure message.
        assertTrue(text, text.contains("4") && text.contains("5") && text.contains("3"));
        assertTrue(Prefs.getInt("i18") > 0 && Prefs.getLong("l19") > 0);

        View again = ScreenHost.showing(FeedbackFragment.newInstance()).requireView();
        // The reopened form asks the server for newer trips; none came since the send, so it stays closed.
        for (int i = 0; i < 50; i++) {
            // Fifty rounds of idling plus a 10 ms sleep give the reopened form about half a second
            // for its background request to finish and post back to the main thread.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertFalse(again.findViewById(R.id.f_feedback_btn_submit).isEnabled());
        // A count that is still one shows the reopened form sent nothing.
        assertEquals(1, server.state.list("appeals").size());
    }
}
