/*
 * Opens the about fragment and the asset image fragment through ScreenHost and checks what they
 * show. The about text must appear in some TextView of the view tree. The image page, created with
 * a null argument, must end up with a bitmap of nonzero width, and its host's shown list must stay
 * empty. The main looper is run for a while before the image is read.
 */
package app.dashboard;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowLooper;

/** The about page and the asset image page show their content. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutPageShowsTheAppTextAndTheAssetPageShowsTheRouteMap() {
        ScreenHost about = ScreenHost.showing(AboutFragment.newInstance());
        String aboutText = about.getString(R.string.about_text);
        assertTrue(containsText(about.requireView(), aboutText));

        ScreenHost image = ScreenHost.showing(AssetImageFragment.newInstance(null));
        // Runs posted main-thread work for 300 ms so the image has been set before the drawable is
        // checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ImageView map = image.requireView().findViewById(R.id.d_coach_image);
        assertTrue(String.valueOf(map.getDrawable()), map.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth() > 0);
        // The list's contents are the failure message.
        assertTrue(image.shown.toString(), image.shown.isEmpty());
    }

    /**
     * Searches the tree depth first and stops at the first match. contentEquals lets styled
     * CharSequence text match the plain string.
     */
    private static boolean containsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (containsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
