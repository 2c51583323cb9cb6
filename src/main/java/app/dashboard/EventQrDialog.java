/*
 * Shows a QR code for a string payload in a dialog, with an optional title above it and optional
 * text below it, all carried in the fragment arguments. The title is either passed in as text or
 * composed by buildTitle from a stored event entry when the dialog is created. The host activity
 * or parent fragment must implement ScreenStateListener: it is told true in onStart and false in
 * onStop, so it knows while the dialog is visible. When the QR bitmap is drawn, a bars view spins
 * without end; if generation fails, a warning icon is shown and nothing spins.
 */
package app.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import currency.CurrencyFormat;
import qr.QrGenerationException;

public class EventQrDialog extends AppCompatDialogFragment {

    /**
     * Bundle keys shared by both factory methods and onCreate; a rename must keep writer and
     * reader in step, or the value comes back null.
     */
    private static final String argTitle = "argTitle";
    private static final String argQr = "argQr";
    private static final String argBottom = "argBottom";

    /**
     * Set in onAttach, which throws when no host implements the interface, so onStart and onStop
     * can call it without a null check.
     */
    private ScreenStateListener  listener;
    private String       title;
    private String       qrData;
    private String       bottomText;
    /**
     * Assigned in onViewCreated; startRotation must not run before that.
     */
    private View         qrBars;

    /**
     * Builds the multi-line title from the event: price with unit and scale from the event
     * currency, an optional fare line, date as "dd MMM", time as "HH:mm" (both in the default
     * locale), the vehicle line and the event description, fed in that order to the
     * d_event_qr_title string template.
     */
    private static String buildTitle(EventEntry event, Context ctx) {
        final String date  = new SimpleDateFormat("dd MMM", Locale.getDefault()).format(event.getDate());
        final String time  = new SimpleDateFormat("HH:mm",  Locale.getDefault()).format(event.getDate());
        CurrencyFormat cf  = CurrencyFormat.of(event.getCurrency());
        String price = DateFormatter.formatDecimalWithUnit(event.getAmount(), cf.getUnit(), cf.getScale());

        String fareName;
        // The short fare name wins when it is not empty; otherwise the full fare name is used, and
        // if that is also empty no fare line is added.
        if(TextUtils.isEmpty(event.fareShortName)) {
            fareName = event.getFareName();
        } else {
            fareName = event.fareShortName;
        }

        if(!TextUtils.isEmpty(fareName)){
            price += "\n" + fareName;
        }

        String transportName = "";
        // Only the first matching transport check applies; for a type none of them accepts,
        // transportName stays empty and the vehicle line holds just the id.
        if(SettingsManager.getInstance().isBusType(event.transportType)){
            transportName = ctx.getString(R.string.name_template_bus);
        } else if(SettingsManager.getInstance().isTrolleybusType(event.transportType)){
            transportName = ctx.getString(R.string.name_template_trolley);
        } else if(SettingsManager.getInstance().isTramType(event.transportType)){
            transportName = ctx.getString(R.string.name_template_tram);
        }

        // regId is preferred over depId: with regId empty and depId "17", a bus gives the bus
        // template text + " 17\n"; with both empty, only the transport name is used, with no
        // newline.
        String busId = TextUtils.isEmpty(event.regId) ? event.depId : event.regId;
        if(!TextUtils.isEmpty(busId)){
            busId = transportName + " " + busId + "\n";
        } else {
            busId = transportName;
        }

        String title = ctx.getString(R.string.d_event_qr_title, price, date, time, busId, event.getDescription());

        final String cancelTime = "";
        if(!TextUtils.isEmpty(cancelTime)){
            title = title + "\n" + ctx.getString(R.string.d_event_qr_title_bus, cancelTime);
        }

        return title;
    }

    private void onCloseClicked(View ignore) {
        dismiss();
    }

    /**
     * Создает диалог QR кода по событию из локальной базы
     */
    public static EventQrDialog newInstanceFromEntry(Context ctx, long eventId, String qrData, String bottomText) {
        EventQrDialog     f = new EventQrDialog();
        final Bundle args = new Bundle();

        // Get event from local orm entry
        EventEntry eventEntry = (EventEntry) App.getBoxStore().boxFor(EventEntry.class).get(eventId);

        // The entry is cast from the store lookup and passed straight into buildTitle, which reads
        // its fields at once, so eventId must refer to an existing entry. Only the finished title
        // string is stored in the arguments.
        args.putString(argTitle, buildTitle(eventEntry, ctx));
        args.putString(argQr, qrData);
        args.putString(argBottom, bottomText);
        f.setArguments(args);
        return f;
    }

    /**
     * Создает диалог QR кода с заданным заголовком
     */
    public static EventQrDialog newInstance(String title, String qrData, String bottomText) {
        // A null title or bottomText is allowed; onViewCreated then hides that text view.
        EventQrDialog     f = new EventQrDialog();
        final Bundle args = new Bundle();
        args.putString(argTitle, title);
        args.putString(argQr, qrData);
        args.putString(argBottom, bottomText);
        f.setArguments(args);
        return f;
    }

    private void startRotation() {
        Animation anim;
        // Turns the view a full 360 degrees around its own centre (pivot 0.5, 0.5 relative to
        // itself) every 600 ms, restarting forever with a linear interpolator so the speed stays
        // constant.
        anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(600);
        anim.setRepeatMode(Animation.RESTART);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        qrBars.startAnimation(anim);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The activity is checked first, then the parent fragment; any other host fails right away
        // instead of failing later in onStart.
        if (context instanceof ScreenStateListener) {
            listener = (ScreenStateListener) context;
        } else {
            if (getParentFragment() instanceof ScreenStateListener) {
                listener = (ScreenStateListener) getParentFragment();
            } else {
                throw new RuntimeException(getClass().getSimpleName() + " can be " +
                        "attached only to " + ScreenStateListener.class.getSimpleName()
                        + " implementation.");
            }
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, because the title is drawn in the layout's own text view.
        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.MainDialogWide);
        // Without arguments the three fields stay null, which hides both text views and leaves
        // qrData null for QR generation.
        if(getArguments() != null){
            title = getArguments().getString(argTitle);
            qrData = getArguments().getString(argQr);
            bottomText = getArguments().getString(argBottom);
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_simple_qr, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so the listener sees true exactly while the dialog is started.
        listener.setActive(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        listener.setActive(false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView txtTitle = view.findViewById(R.id.d_event_qr_title);
        // Null, not empty, is what hides the view; an empty string still keeps the view visible.
        if(title != null) {
            txtTitle.setText(title);
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        view.findViewById(R.id.d_event_qr_btn_close).setOnClickListener(this::onCloseClicked);

        final TextView txtBottom = view.findViewById(R.id.d_event_qr_txt_bottom);
        if(bottomText != null) {
            txtBottom.setText(bottomText);
        } else {
            txtBottom.setVisibility(View.GONE);
        }

        qrBars = view.findViewById(R.id.c_qr_bars);

        // The layout params are replaced only when the configured width is not 16. The value is
        // treated as dp and converted to pixels, and the cast requires qrBars to sit inside a
        // FrameLayout.
        if(SettingsManager.getInstance().getQrReceiptBarWidth() != 16) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) qrBars.getLayoutParams();
            params.width = AppUtils.dpToPx(requireContext(), SettingsManager.getInstance().getQrReceiptBarWidth());
            qrBars.setLayoutParams(params);
        }

        // Draw qr code
        final ImageView qrImg = view.findViewById(R.id.d_event_qr_qr);
        try {
            // The QR code is generated at 768 px and scaled by the ImageView; the rotation starts
            // only after a successful render.
            Bitmap bitmap = AppUtils.createQrCode(qrData, 768);
            qrImg.setImageBitmap(bitmap);

            startRotation();
        } catch (QrGenerationException e) {
            // On failure the warning icon takes the QR's place and the bars stay still.
            qrImg.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_warning_red_32dp));
        }
    }

    /**
     * The dialog's host implements this; setActive(true) comes from onStart and setActive(false)
     * from onStop.
     */
    public interface ScreenStateListener {
        void setActive(boolean value);
    }
}
