/*
 * Shows a three-question rating form and sends the answers as a support appeal through
 * RetrofitClient. The host is resolved in onAttach and supplies the login and the user messages.
 * The binding created in onCreateView is then used by every handler. A successful send stores the
 * month key under "i18" and the send time under "l19". When a later view is created in the same
 * month, submit starts disabled, and loadEvents re-enables it only if an AUTHORIZATION event newer
 * than that send time exists.
 */
package app.feedback;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.EventEntryRaw;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.trip.TicketScreenView;
import binding.FeedbackBinding;
import kotlin.collections.CollectionsKt;
import prefs.Prefs;
import kotlin.text.StringsKt;

/**
 * Feedback screen that sends the user's ratings to support.
 */
public final class FeedbackFragment extends Fragment {
    /**
     * Shared factory instance that newInstance delegates to.
     */
    public static final Companion companion = new Companion();

    @Nullable
    private FeedbackBinding binding;
    /**
     * Set in onAttach and cleared in onDetach; apart from openMoreUrl, the handlers dereference it
     * without a null check.
     */
    @Nullable
    private TicketScreenView host;
    /**
     * Cached on the first applyRatingTint call, so the dark-theme preference is read once per
     * fragment instance.
     */
    @Nullable
    private Boolean isDarkTheme;

    @NonNull
    private final View.OnClickListener submitClickListener = view -> onSubmitClicked(this, view);

    /**
     * Requests the first page of AUTHORIZATION events, and the reply goes to onEventsLoaded.
     */
    private final void loadEvents() {
        // Zero means no send time was ever stored, so there is nothing to compare against and
        // submit stays disabled.
        if (Prefs.getLong("l19") == 0L) {
            return;
        }
        RetrofitClient.ApiCallback<Paged<EventEntryRaw>> listener = (data, error) -> onEventsLoaded(this, data, error);
        RetrofitClient.getInstance()
                .getEventsPaged(null, CollectionsKt.listOf("AUTHORIZATION"), null, 1, listener);
    }

    /**
     * Re-enables submit when the first returned event happened after the stored send time. It
     * returns quietly if the fragment has no context, or if data is null or its content is empty;
     * the error argument is never read.
     */
    private static final void onEventsLoaded(FeedbackFragment fragment, Paged<EventEntryRaw> data, AuthException error) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        if (data == null) return;
        List<?> content = data.content;
        if (content == null || content.size() <= 0) {
            return;
        }
        // Only the first entry of the page is compared.
        EventEntryRaw entry = (EventEntryRaw) data.content.get(0);
        EventEntry eventEntry = EventEntry.fromProxy(entry);
        Date lastEventUpdateTime = eventEntry.getEventDate();
        // Example: an event at time 5000 against a stored 4000 passes on, while a stored 5000 or
        // later returns and leaves submit disabled.
        if (lastEventUpdateTime == null || lastEventUpdateTime.getTime() <= Prefs.getLong("l19")) {
            return;
        }
        fragment.binding.submitButton.setEnabled(true);
        // Hides the notice that onCreateView faded in.
        AppUtils.fadeToVisibility(fragment.binding.alreadySentNotice, View.INVISIBLE);
    }

    /**
     * Encodes the year and the zero-based Calendar month as
     * year*100+month. Every month of a year therefore gets a distinct value, and the key changes
     * at each month boundary.
     */
    private final int currentMonthKey() {
        Calendar calendar = Calendar.getInstance();
        return (calendar.get(Calendar.YEAR) * 100) + calendar.get(Calendar.MONTH);
    }

    /**
     * Checks the three ratings in order and stops at the first unanswered one with a warning
     * title, so nothing is sent unless all three are set.
     */
    private static final void onSubmitClicked(final FeedbackFragment fragment, View view) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        float rating1 = fragment.binding.ratingBar1.getRating();
        // Ratings under 0.001 count as unanswered; a RatingBar reports 0 when no star is chosen.
        if (rating1 < 0.001) {
            fragment.host.showTitle(R.string.warning_answer_all_questions);
            return;
        }
        // Only reached for a positive rating, which is truncated to its whole part, e.g. 3.5
        // becomes "3".
        String ratingString1 = rating1 < 0.001 ? fragment.getString(R.string.answer_not_answered) : Integer.valueOf((int) rating1).toString();

        float rating2 = fragment.binding.ratingBar2.getRating();
        if (rating2 < 0.001) {
            fragment.host.showTitle(R.string.warning_answer_all_questions);
            return;
        }
        String ratingString2 = rating2 < 0.001 ? fragment.getString(R.string.answer_not_answered) : Integer.valueOf((int) rating2).toString();

        float rating3 = fragment.binding.ratingBar3.getRating();
        if (rating3 < 0.001) {
            fragment.host.showTitle(R.string.warning_answer_all_questions);
            return;
        }
        String ratingString3 = rating3 < 0.001 ? fragment.getString(R.string.answer_not_answered) : Integer.valueOf((int) rating3).toString();

        // The template receives the app name, the current login and the three rating strings as
        // its five arguments.
        String response = fragment.getString(R.string.saptco_feedback_response_template,
                fragment.getString(R.string.app_name), fragment.host.getAccountStore().getCurrentLogin(), ratingString1, ratingString2, ratingString3);

        String subject = fragment.getString(R.string.saptco_feedback_subject_template);

        fragment.sendFeedback(subject, response);
    }

    public static final FeedbackFragment newInstance() {
        return companion.newFragment();
    }

    /**
     * Creates new instances of {@link FeedbackFragment}.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Attaches an empty bundle, so getArguments returns a bundle rather than null.
         */
        public final FeedbackFragment newFragment() {
            FeedbackFragment fragment = new FeedbackFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Header close action, which sends the host back to its home screen.
     */
    private static final void onCloseRequested(FeedbackFragment fragment) {
        fragment.host.onHomeRequested();
    }

    /**
     * Opens the configured more-info URL with an ACTION_VIEW intent. If starting the activity
     * throws, the host shows a no-browser error, but only while it is still attached.
     */
    private static final void openMoreUrl(FeedbackFragment fragment, View v) {
        String url = SettingsManager.getInstance().getFeedbackMoreUrl();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            v.getContext().startActivity(intent);
        } catch (Exception e) {
            if (fragment.host != null) {
                fragment.host.showErrorResource(R.string.err_no_web_browser);
            }
        }
    }

    /**
     * Puts the submit button into its loading state, then sends the display name, login, email,
     * text, subject and support address. The result arrives in onFeedbackSent.
     */
    private final void sendFeedback(final String theme, final String problemText) {
        RetrofitClient.ApiCallback<Void> submitCallback = (result, error) -> onFeedbackSent(this, result, error);
        this.binding.submitButton.startLoading();
        String email = UserProfile.getStored().email;
        // When the stored email is null or blank, a fixed fallback address is sent instead, so the
        // call always carries an email value.
        RetrofitClient.getInstance().submitAppeal(
                UserProfile.getStored().getDisplayName(),
                host.getAccountStore().getCurrentLogin(),
                (email == null || StringsKt.isBlank(email)) ? "userwithoutemail@feedback.example" : UserProfile.getStored().email,
                problemText,
                theme,
                SettingsManager.getInstance().getSupportEmail(),
                Boolean.TRUE,
                submitCallback);
    }

    /**
     * Ignores the reply once the fragment has lost its context.
     */
    private static final void onFeedbackSent(final FeedbackFragment fragment, Void result, AuthException error) {
        if (fragment.getContext() == null) return;
        // On failure the error is shown and submit is re-enabled so the user can try again.
        if (error != null) {
            fragment.host.showError(error.toUserMessage(fragment.requireContext()));
            fragment.binding.submitButton.setEnabled(true);
        } else {
            fragment.binding.submitButton.stopLoading();
            fragment.host.showInfoRes(R.string.msg_feedback_sent);
            // Storing the month key and the send time makes the next view creation in this month
            // start with submit disabled.
            Prefs.putInt("i18", fragment.currentMonthKey());
            Prefs.putLong("l19", new Date().getTime());
        }
    }

    /**
     * Tints a rating bar with the accent color for filled stars. The empty-star track is gray in
     * the dark theme, otherwise the accent color with alpha 55.
     */
    private final void applyRatingTint(RatingBar ratingBar1) {
        if (this.isDarkTheme == null) {
            this.isDarkTheme = Prefs.isDarkTheme(requireContext());
        }
        int track = this.isDarkTheme.booleanValue() ? Color.GRAY : AppUtils.withAlpha(SettingsManager.getInstance().getAccentColor(), 55);
        int progress = SettingsManager.getInstance().getAccentColor();
        ratingBar1.setProgressTintList(ColorStateList.valueOf(progress));
        ratingBar1.setProgressBackgroundTintList(ColorStateList.valueOf(track));
        ratingBar1.setSecondaryProgressTintList(ColorStateList.valueOf(progress));
    }

    /**
     * Resolves the host from the context, falling back to the parent fragment, and throws when
     * neither implements TicketScreenView.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Object hostNew = context;
        if (!(context instanceof TicketScreenView)) {
            if (getParentFragment() instanceof TicketScreenView) {
                hostNew = getParentFragment();
            } else {
                throw new RuntimeException(FeedbackFragment.class.getSimpleName() + " can be attached only to " + TicketScreenView.class.getSimpleName() + " implementation.");
            }
        }
        this.host = (TicketScreenView) hostNew;
    }

    /**
     * Inflates the binding, builds the header, tints the three rating bars and wires up submit and
     * the optional more link.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        this.binding = FeedbackBinding.inflate(inflater);
        View innerView = this.binding.getRoot().findViewById(R.id.header_inner);
        String title = getString(R.string.action_drawer_feedback);
        new HeaderBar(((ViewGroup) innerView), title, () -> onCloseRequested(this));
        applyRatingTint(this.binding.ratingBar1);
        applyRatingTint(this.binding.ratingBar2);
        applyRatingTint(this.binding.ratingBar3);
        this.binding.submitButton.setOnClickListener(this.submitClickListener);
        // Feedback was already sent this month: disable submit, show the notice, then check events
        // for a reason to allow another send.
        if (Prefs.getInt("i18") == currentMonthKey()) {
            this.binding.submitButton.setEnabled(false);
            AppUtils.fadeToVisibility(this.binding.alreadySentNotice, View.VISIBLE);
            loadEvents();
        }
        // The more link stays hidden unless a non-empty URL is configured.
        CharSequence temp = SettingsManager.getInstance().getFeedbackMoreUrl();
        var moreUrl = temp.length() > 0;
        if (moreUrl) {
            View view;
            if (this.binding == null) {
                view = null;
            } else {
                view = this.binding.moreLink;
            }
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            AppUtils.underlineText(this.binding == null ? null : this.binding.moreLink);
            if (this.binding != null && this.binding.moreLink != null) {
                this.binding.moreLink.setOnClickListener(v -> openMoreUrl(this, v));
            }
        }

        CustomFragmentContainerRelative root = this.binding.getRoot();
        return root;
    }

    /**
     * Because the host is dropped here, the asynchronous callbacks check getContext before using
     * it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.host = null;
    }
}
