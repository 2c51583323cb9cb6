/*
 * Shows NewsFragment in a ScreenHost for a signed-in Riyadh user and waits for the server's three
 * news items, all unread and each with a non-blank title. Calling onItemRead for item 103 opens a
 * NewsDetailDialog whose title loads from the server. Once the dialog's read timer has run, the
 * item counts as read, the unread count drops from 3 to 2, and the host has shown no message.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** The news screen: the city's news list, opening an item, and its read mark. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Test
    public void cityNewsListsAndAnOpenedItemIsMarkedReadSoTheUnreadCountDrops() throws Exception {
        TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(TestSupport.server().state.issueTokens(TestSupport.USER)[0]);
        NewsFragment news = NewsFragment.newInstance();
        ScreenHost host = ScreenHost.showing(news);
        ListView list = news.requireView().findViewById(R.id.f_news_list);

        // advance() always returns true, so placing it first in the condition idles the looper on
        // every poll without changing the result.
        TestSupport.waitFor(() -> advance() && list.getAdapter().getCount() == 3);
        assertEquals(3, unread(list));
        // Every item shows its title (the server sends each as a map of languages).
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            assertFalse("item " + i, row.getText().toString().trim().isEmpty());
        }
        assertFalse(news.isItemRead(103));

        // onItemRead is called directly with id 103, one of the three listed items, and the dialog
        // for that item must appear after idling.
        news.onItemRead(103);
        ShadowLooper.idleMainLooper();
        NewsDetailDialog dialog = (NewsDetailDialog) news.getChildFragmentManager()
                .findFragmentByTag(NewsDetailDialog.class.getCanonicalName());
        assertNotNull(dialog);
        TextView title = dialog.requireView().findViewById(R.id.title_dark);
        TestSupport.waitFor(() -> advance() && "Card top-up in the app".equals(title.getText().toString()));

        // The read mark only comes after the dialog's timer fires, so the wait keeps moving the
        // clock on.
        TestSupport.waitFor(() -> advance() && news.isItemRead(103));
        assertEquals(2, unread(list));
        // An empty shown list means no message reached the host during the whole flow.
        assertTrue(host.shown.isEmpty());
    }

    /** Lets the main looper's clock run on, for the screen's delayed refresh and the dialog's read timer. */
    private static boolean advance() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return true;
    }

    /**
     * Counts the items whose read flag is false, reading the adapter's items at the time of the
     * call.
     */
    private static int unread(ListView list) {
        int count = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            count += ((NewsItem) list.getAdapter().getItem(i)).read ? 0 : 1;
        }
        return count;
    }
}
