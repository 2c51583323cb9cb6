/*
 * Robolectric tests of the profile dialog's photo and name handling, each against a fresh stub
 * server and with an access token issued for the test user. The first test goes the full route
 * through the signed-in activity: settings, the profile link, a gallery pick answered with a
 * registered content URI, the cropper, then the save. It then checks the settings link, the drawer
 * and the server's stored profile. The second hosts the dialog alone in the Host fragment, which
 * records each saved profile through the listener, and checks the required first name and that a
 * cleared photo is not stored.
 */
package com.garratro.billet.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.clientv2.tiles.CropImageDialog;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.HostActivity;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.gson.JsonObject;
import com.saptco.android.afct.MainScreens;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.server.StubServer;

/**
 * The profile photo (UserProfileDialog, opened from the settings screen): a picked gallery picture is cropped
 * (CropImageDialog), saved with the profile and shown in the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {

    /**
     * A new stub server is created before every test.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        // The first issued token becomes the app's access token, so requests from both tests are
        // made as the test user.
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
    }

    @Test
    public void aPicturePickedInTheProfileFromSettingsIsCroppedSavedAndShownInTheDrawer() throws Exception {
        // The permission is granted up front, so the test never has to answer a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri picked = Uri.parse("content://media/external/images/media/12");
        // A 400 by 240 picture: wider than tall, so cropping to a square shows in its size.
        Bitmap picture = Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The supplier creates a new stream from the PNG bytes on each call, so the picture can be
        // opened more than once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));

        // SETTINGS in the main menu, then the profile link.
        ActivityMain activity = MainScreens.signedIn(server).get();
        MainFragment main = MainScreens.mainFragment(activity);
        ImageView avatar = main.requireView().findViewById(R.id.nav_panel_avatar);
        // Before any photo is saved, the avatar's drawable holds no bitmap.
        assertNull(((BitmapDrawable) avatar.getDrawable()).getBitmap());
        main.navigateToItem(ItemType.SETTINGS, false);
        MainScreens.idle();
        SettingsFragment settings = (SettingsFragment) MainScreens.screen(main);
        settings.requireView().findViewById(R.id.txt_user_profile).performClick();
        // The dialog is shown asynchronously; the main looper is idled for it to be added before
        // it is looked up.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        UserProfileDialog dialog = (UserProfileDialog) settings.getChildFragmentManager()
                .findFragmentByTag(UserProfileDialog.class.getSimpleName());
        View d = dialog.requireView();

        // The gallery chooser answers with the picture; the cropper confirms its square.
        d.findViewById(R.id.d_user_profile_btn_photo).performClick();
        // The photo button starts a chooser, and the test answers it as the gallery would:
        // RESULT_OK with the picked URI as its data.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        CropImageDialog crop = (CropImageDialog) dialog.getChildFragmentManager()
                .findFragmentByTag(CropImageDialog.class.getSimpleName());
        // Confirms the cropper's square; the main looper is then idled so the crop result reaches
        // the profile dialog.
        crop.requireView().findViewById(R.id.d_tile_create_btn_add).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        ((CommonText) d.findViewById(R.id.d_user_profile_name_first)).setText("Omar");
        ((CommonText) d.findViewById(R.id.d_user_profile_name_last)).setText("Nasser");
        d.findViewById(R.id.d_user_profile_btn_save).performClick();
        TextView profileLink = settings.requireView().findViewById(R.id.txt_user_profile);
        // The settings link shows the full name only after the save has finished, so it serves as
        // the signal that the save is done.
        TestSupport.waitFor(() -> "Omar Nasser".equals(profileLink.getText().toString()));

        // The drawer shows the cropped photo and the new name.
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // The picture is 400 by 240, and the avatar is expected as 240 by 240: the largest square
        // its shorter side allows.
        assertEquals(240, shown.getWidth());
        assertEquals(240, shown.getHeight());
        // Trimmed because only the name's words are checked, not any spacing around them.
        assertEquals("Omar Nasser", ((TextView) main.requireView().findViewById(R.id.nav_panel_name)).getText().toString().trim());
        // The names must also reach the server's copy of the user's profile.
        JsonObject profile = server.state.user(TestSupport.USER).getAsJsonObject("profile");
        assertEquals("Omar", profile.get("firstName").getAsString());
        assertEquals("Nasser", profile.get("lastName").getAsString());
    }

    @Test
    public void aClearedPhotoIsNotStoredAndANameIsRequired() throws Exception {
        // No activity flow here; the dialog is shown directly from a bare host fragment.
        Host host = Host.show();
        UserProfileDialog dialog = UserProfileDialog.newInstance();
        dialog.show(host.getChildFragmentManager(), "profile");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        View d = dialog.requireView();

        d.findViewById(R.id.d_user_profile_btn_photo_clear).performClick();
        ((CommonText) d.findViewById(R.id.d_user_profile_name_first)).setText("");
        d.findViewById(R.id.d_user_profile_btn_save).performClick();
        // Saving with an empty first name is stopped with the first-name error in the dialog
        // itself.
        assertEquals(dialog.getString(R.string.err_enter_first_name),
                ((android.widget.TextView) d.findViewById(R.id.common_msg_error)).getText().toString());

        ((CommonText) d.findViewById(R.id.d_user_profile_name_first)).setText("Omar");
        ((CommonText) d.findViewById(R.id.d_user_profile_name_last)).setText("Nasser");
        d.findViewById(R.id.d_user_profile_btn_save).performClick();
        // The listener runs only after a save succeeds, so a non-empty list means the second save
        // went through.
        TestSupport.waitFor(() -> !host.saved.isEmpty());
        // After the clear button, the save stores no photo.
        assertNull(UserProfile.getStoredPhoto(RuntimeEnvironment.getApplication()));
        assertTrue(host.saved.get(0).firstName.equals("Omar"));
    }

    /** The settings screen's part: it hears when the profile was saved. */
    public static class Host extends Fragment implements UserProfileDialog.ProfileListener {
        /**
         * Each profile passed to onProfileSaved, in the order received.
         */
        final List<UserProfile> saved = new ArrayList<>();

        /**
         * Builds a plain HostActivity and adds a Host to its content view.
         */
        static Host show() {
            HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
            Host host = new Host();
            // commitNow adds the fragment at once, so the caller can show a dialog from its child
            // manager right away.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
            ShadowLooper.idleMainLooper();
            return host;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // An empty layout is enough: the fragment only has to be attached so that dialogs can
            // be shown from its child manager.
            return new FrameLayout(inflater.getContext());
        }

        @Override
        public void onProfileSaved(UserProfile profile) {
            // Records the profile for the test to inspect.
            saved.add(profile);
        }
    }
}
