/*
 * Lets the user pick a coach and a seat for each passenger of a train trip, using three linked
 * spinners (person, coach, seat) and a zoomable picture of the coach. The persons list from the
 * arguments is changed in place: choosing a coach or seat, from a spinner or by tapping the map,
 * writes coach and seat into the person currently shown in the person spinner. The coach picture
 * is redrawn into a fresh bitmap by drawCoach, while taps paint directly onto seatCanvas, the
 * canvas over that bitmap. onCreateView makes the first selections and posts initSeatMap 100 ms
 * later, and only then are the spinner listeners attached. Save checks every person and hands the
 * same list to the host's SeatSelectionListener.
 */
package app.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import com.garratro.billet.clientv2.control.SpinnerTCoach;
import com.garratro.billet.clientv2.control.SpinnerTSeat;
import com.garratro.billet.clientv2.control.SpinnerTrainPerson;
import com.garratro.billet.commonlib.bitmapzoom.ImageViewTouch;
import com.garratro.billet.commonlib.bitmapzoom.ZoomBase;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.data.dtotrain.TCoach;
import com.garratro.billet.commonlib.data.dtotrain.TSeat;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.data.dtotrain.Trip;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.Pair;
import com.google.android.material.snackbar.Snackbar;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Схема вагона с отображением занятых и свободных мест
 */
public class SeatMapDialog extends AppCompatDialogFragment implements SpinnerTSeat.SeatOwnerChecker {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String argTravelStep = "argTravelStep";
    private static final String argPersons = "argPersons";

    private       SeatSelectionListener   listener;

    /**
     * Only used in onCreateView as the source of the coach list, limited to getNormalCoaches.
     */
    private Trip travelStep;
    /**
     * Shared with the listener on save; coach and seat on these objects are reassigned as the user
     * picks.
     */
    private List<TrainPerson> persons;

    private ImageViewTouch seatMapView;
    private SpinnerTCoach  coachSpinner;
    private SpinnerTSeat   seatSpinner;
    private SpinnerTrainPerson personSpinner;
    /**
     * Replaced on every drawCoach call; onSeatMapTouch draws on it directly, so it always belongs
     * to the bitmap shown at that moment.
     */
    private Canvas         seatCanvas;
    /**
     * Both are set in onCreateView as semi-transparent fills (alpha 176 of 255) with DARKEN
     * blending, so the seat tile stays readable under the green or blue tint.
     */
    private Paint          selectedPaint;
    private Paint          otherPaint;
    private CommonButtonLight    saveButton;

    // event listeners
    private final LabeledSpinner.SelectListener<TSeat> onSeatPicked   = this::onSeatSelected;
    private final LabeledSpinner.SelectListener<TCoach> onCoachPicked  = this::onCoachSelected;
    private final LabeledSpinner.SelectListener<TrainPerson> onPersonPicked  = this::onPersonSelected;
    private final View.OnClickListener onSaveClicked = this::onSaveClick;
    private final ImageViewTouch.SingleTapListener onSeatMapTouched = this::onSeatMapTouch;

    /**
     * Orders coaches by the natural order of their number field; used when the coach spinner is
     * filled.
     */
    private static int compareCoaches(TCoach lhs, TCoach rhs){
        return lhs.number.compareTo(rhs.number);
    }

    /**
     * Draws the currently selected coach once, then attaches the listeners, so the selections made
     * in onCreateView never reached these handlers.
     */
    private void bindSpinnerListeners() {

        if (coachSpinner.getItem() != null) {
            this.drawCoach(coachSpinner.getContext(), coachSpinner.getItem());
        }
        personSpinner.setOnSelectListener(onPersonPicked);
        coachSpinner.setOnSelectListener(onCoachPicked);
        seatSpinner.setOnSelectListener(onSeatPicked);
    }

    /**
     * Creates coach seat map dialog for specified persons
     */
    public static SeatMapDialog newInstance(final ArrayList<TrainPerson> persons, final Trip travelStep) {
        // Both persons and travelStep must be Parcelable-capable, since they travel in the
        // arguments Bundle.
        final SeatMapDialog dialog = new SeatMapDialog();
        final Bundle args = new Bundle();
        args.putParcelableArrayList(argPersons, persons);
        args.putParcelable(argTravelStep, travelStep);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Builds the whole coach picture from scratch: a white background, a centred title, a 64 dp
     * tile for each seat placed at seat.x and seat.y, then colour overlays for passengers who hold
     * a seat in this coach. It finishes by showing the bitmap fit to screen.
     */
    private void drawCoach(Context context, TCoach coach) {
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // The bitmap size comes from the coach's own width and height, in the same units as the
        // seat coordinates and rects.
        Bitmap coachMap = Bitmap.createBitmap(coach.width, coach.height, Bitmap.Config.ARGB_8888);
        seatCanvas = new Canvas(coachMap);

        // Clear bg with white
        final Paint bgPaint = new Paint();
        bgPaint.setColor(Color.WHITE);
        bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        final Rect bgSize = new Rect(0, 0, coachMap.getWidth(), coachMap.getHeight());
        seatCanvas.drawRect(bgSize, bgPaint);

        // Coach titles
        final String coachNo = " Coach: " + coach.number + " ";
        final String coachClass = " Class: " + coach.coachClass + " ";
        // The font size is the width divided by the longer label's length: " Coach: 5 " has 10
        // characters and " Class: 2A " has 11, so a width of 1100 gives size 100, and the baseline
        // sits at 150.
        float       textPercent   = coach.width / (float) Math.max(coachNo.length(), coachClass.length());
        Paint       txtPaint      = new Paint();
        txtPaint.setColor(SettingsManager.getInstance().getPrimaryDarkColor());
        txtPaint.setTextSize(textPercent);
        txtPaint.setTextAlign(Paint.Align.CENTER);
        seatCanvas.drawText(coachNo + coachClass, coach.width / 2f, 1.5f * textPercent, txtPaint);

        // Draw seats
        for (TSeat seat : coach.seats) {
            // Tiles are drawn with the SRC paint, so each tile's pixels replace what lies under
            // them.
            final Bitmap seatIcon = renderSeat(context, seat);
            // Draw seat icon canvas
            final Rect iconSize = new Rect(seat.x, seat.y, seatIcon.getWidth() + seat.x, seat.y + seatIcon.getHeight());
            seatCanvas.drawBitmap(seatIcon, null, iconSize, paint);
        }

        // shade persons seats
        for (TrainPerson person : persons) {
            // Matching is by coach number, and people with no seat are skipped. The person now in
            // the person spinner is tinted green and everyone else blue.
            if (person.coach != null && coach.number.equals(person.coach.number)) {
                if (person.seat == null) continue;

                // set green for selected seat
                if (person.equals(personSpinner.getItem())) {
                    seatCanvas.drawRect(person.seat.getRect(), selectedPaint);
                    // set blue for other seats
                } else {
                    seatCanvas.drawRect(person.seat.getRect(), otherPaint);
                }
            }
        }

        // Scale and set coach map
        seatMapView.setDisplayType(ZoomBase.DisplayType.FIT_TO_SCREEN);
        // The display type is set before the bitmap so the new image is scaled to fit the screen.
        seatMapView.setImageBitmap(coachMap);
    }

    /**
     * Exits quietly if the fragment was detached during the delay. Only pinch scaling is left on,
     * and single taps go to onSeatMapTouch.
     */
    private void initSeatMap() {
        if (getContext() == null) return;

        seatMapView.setDoubleTapEnabled(false);
        seatMapView.setScaleEnabled(true);
        seatMapView.setQuickScaleEnabled(false);
        seatMapView.setSingleTapListener(onSeatMapTouched);

        AppUtils.runOnMainThread(this::bindSpinnerListeners);
    }

    /**
     * Needs saveButton as the anchor, so before onCreateView nothing is shown.
     */
    private void showError(String errMsg) {
        if (saveButton != null) {
            Snackbar.make(saveButton, errMsg, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws one seat tile: a white square, the seat number at top left, the free or occupied icon
     * in the middle and a light grey 1 dp border. Free seats also show their price with two
     * decimals at bottom right.
     */
    private Bitmap renderSeat(Context context, TSeat seat) {
        int boxSize = AppUtils.dpToPx(context, 64);
        int iconSize = AppUtils.dpToPx(context, 24);
        // (64 - 24) / 2 = 20 dp, which centres the 24 dp icon in the 64 dp box on both axes.
        int iconOffset = AppUtils.dpToPx(context, 20);
        int textSize = AppUtils.dpToPx(context, 12);
        int textOffset = AppUtils.dpToPx(context, 4);
        int borderWidth = AppUtils.dpToPx(context, 1);

        // Create image with white bg
        Bitmap seatImg = Bitmap.createBitmap(boxSize, boxSize, Bitmap.Config.ARGB_8888);
        final Paint bgPaint = new Paint();
        bgPaint.setColor(Color.WHITE);
        bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        final Rect bgSize = new Rect(0, 0, seatImg.getWidth(), seatImg.getHeight());
        Canvas seatCanvas = new Canvas(seatImg);
        seatCanvas.drawRect(bgSize, bgPaint);

        // setup paint object
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC)); // Mode for ignore alpha
        paint.setAntiAlias(true);

        // paint for render text
        Paint txtPaint = new Paint();
        txtPaint.setTextSize(textSize);
        txtPaint.setAntiAlias(true);
        txtPaint.setTextAlign(Paint.Align.LEFT);

        Drawable seatIcon;
        if (seat.free) {
            // draw seat no
            txtPaint.setColor(Color.BLACK);
            // The baseline at textSize + textOffset (12 + 4 = 16 dp) keeps the text inside the
            // top-left corner.
            seatCanvas.drawText(seat.number, textOffset, textSize + textOffset, txtPaint);

            // draw price
            final String price = DateFormatter.formatDecimal(seat.price, 2);
            // Right alignment anchors the price at the right edge minus the 4 dp offset, so prices
            // of any length end in the same place.
            txtPaint.setTextAlign(Paint.Align.RIGHT);
            txtPaint.setColor(Color.BLACK);
            seatCanvas.drawText(price, seatImg.getWidth() - textOffset, seatImg.getHeight() - textOffset, txtPaint);

            seatIcon = ContextCompat.getDrawable(context, R.drawable.ic_seat_free_24);
        } else {
            txtPaint.setColor(Color.BLACK);
            seatCanvas.drawText(seat.number, textOffset, textSize + textOffset, txtPaint);

            seatIcon = ContextCompat.getDrawable(context, R.drawable.ic_seat_occupied_24);
        }

        // draw icon
        final Bitmap icon = drawableToBitmap(seatIcon, iconSize);
        // The icon bitmap is already iconSize square, so this rect only moves it to the offset and
        // does not scale it.
        final Rect iconRect = new Rect(iconOffset, iconOffset, icon.getWidth() + iconOffset, icon.getHeight() + iconOffset);
        seatCanvas.drawBitmap(icon, null, iconRect, paint);

        // draw border
        Paint     boxPaint  = new Paint();
        boxPaint.setColor(Color.LTGRAY);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(borderWidth);
        seatCanvas.drawRect(0, 0, seatImg.getWidth(), seatImg.getHeight(), boxPaint);

        return seatImg;
    }

    /**
     * Returns a square bitmap of the given pixel size with a white fill and the drawable stretched
     * to its full bounds. The drawable's bounds are changed as a side effect.
     */
    private Bitmap drawableToBitmap(Drawable drawable, int size) {
        final Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        final Paint bgPaint = new Paint();
        bgPaint.setColor(Color.WHITE);
        final Rect bgSize = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawRect(bgSize, bgPaint);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return icon;
    }

    /**
     * Assigns the seat to the person shown in the person spinner, then redraws the whole coach so
     * the old overlay goes away and the new one appears.
     */
    private void onSeatSelected(TSeat seat) {
        // Select seat
        personSpinner.getItem().seat = seat;

        // Repainting seat places in map
        final TCoach coach = coachSpinner.getItem();
        drawCoach(coachSpinner.getContext(), coach);
    }

    /**
     * A new coach makes the old seat meaningless, so the person gets an empty placeholder seat and
     * the seat spinner is refilled with this coach's seats.
     */
    private void onCoachSelected(TCoach coach) {
        // change person and coach
        personSpinner.getItem().coach = coach;
        personSpinner.getItem().seat = TSeat.createEmpty("");

        // The empty placeholder at index 0 is the "no seat" choice in the seat spinner.
        final List<TSeat> seats = coach.getSeatList();
        // Add special item for unselect seat
        seats.add(0, TSeat.createEmpty(""));
        // Set available places count
        seatSpinner.setItems(seats);

        // Draw coach
        drawCoach(personSpinner.getContext(), coach);
    }

    /**
     * Syncs the coach and seat spinners to the chosen person and sets the owner check for that
     * person's id, so seats held by others are told apart. The map is then redrawn so this
     * person's seat shows green.
     */
    private void onPersonSelected(TrainPerson person) {
        // change coach
        coachSpinner.selectItem(person.coach);

        // filtering trip proposal for choosed person
        seatSpinner.setOwnerChecker(this, person.id);

        List<TSeat> seats = person.coach.getSeatList();
        // Add special item for unselect seat
        seats.add(0, TSeat.createEmpty(""));
        // Set available places count
        seatSpinner.setItems(seats);
        // Called with whatever seat the person holds, which may be the empty placeholder.
        seatSpinner.selectItem(person.seat);

        // draw coach map
        drawCoach(seatSpinner.getContext(), person.coach);
    }

    /**
     * Stops at the first person who fails a check, shows an error naming that person and leaves
     * the dialog open. Only when everyone passes is the list sent to the listener and the dialog
     * dismissed. It does nothing once detached, when listener has been cleared.
     */
    private void onSaveClick(final View ignore) {
        if (getContext() == null || listener == null) return;

        for (TrainPerson person : persons) {
            if(person.coach == null) {
                showError(getString(R.string.err_choose_coach, person.getNameFull()));
                return;
            }

            // A seat is required only in NORMAL coaches; for other coach types an empty seat is
            // accepted.
            if(person.coach.type == TCoach.CoachType.NORMAL){
                if(person.seat.type == TSeat.Type.EMPTY) {
                    showError(getString(R.string.err_choose_seat, person.getNameFull()));
                    return;
                }
            }
        }

        // The listener receives the same list instance, with every person's coach and seat already
        // set.
        listener.onPersonsChosen(persons);
        this.dismiss();
    }

    /**
     * Handles a tap on the map for the current person and coach. Only the seats that getSeatsFor
     * returns for this person can be hit. Tapping the person's own seat again unassigns it;
     * tapping another seat assigns it. Changes are painted straight onto seatCanvas and the view
     * is invalidated, with no full redraw.
     */
    private void onSeatMapTouch(MotionEvent ignore, int pointX, int pointY) {
        if (coachSpinner.getItem() == null || personSpinner.getItem() == null) return;
        if (getContext() == null) return;

        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // find touched seat and update spinners
        for(TSeat seat : coachSpinner.getItem().getSeatsFor(persons, personSpinner.getItem())) {
            // The tap point is tested against each seat's rect in the same coordinates as the
            // coach bitmap.
            if (seat.contains(pointX, pointY)) {
                // Restore default image of the previously chosen seat
                if(personSpinner.getItem().seat != null){
                    // Re-rendering the old tile in SRC mode wipes its green overlay before the new
                    // state is painted.
                    final Bitmap icon = renderSeat(getContext(), personSpinner.getItem().seat);
                    seatCanvas.drawBitmap(icon, null,  personSpinner.getItem().seat.getRect(), paint);
                }

                // Unselect seat if touched again
                if (seat.equals(personSpinner.getItem().seat)) {
                    // Choose "no selected" seat for person
                    personSpinner.getItem().seat = TSeat.createEmpty("");

                    // Set available places count
                    final List<TSeat> seats = coachSpinner.getItem().getSeatList();
                    // After unassigning, the seat spinner gets its list again with the placeholder
                    // first and with no seat selected.
                    seats.add(0, TSeat.createEmpty(""));
                    seatSpinner.setItems(seats);

                } else {
                    // draw seat
                    seatCanvas.drawRect(seat.getRect(), selectedPaint);

                    // choose seat for person
                    personSpinner.getItem().seat = seat;

                    // set free places count
                    final List<TSeat> seats = coachSpinner.getItem().getSeatList();
                    seats.add(0, TSeat.createEmpty(""));
                    seatSpinner.setItems(seats);
                    // Selecting the seat in the spinner keeps it in step with the map.
                    seatSpinner.selectItem(seat);
                }

                // apply seat image
                seatMapView.invalidate();
            }
        }
    }

    /**
     * The activity is checked first, then the parent fragment; any other host throws at once.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof SeatSelectionListener) {
            listener = (SeatSelectionListener) context;
        } else {
            if (getParentFragment() instanceof SeatSelectionListener) {
                listener = (SeatSelectionListener) getParentFragment();
            } else {
                throw new RuntimeException(getClass().getSimpleName() + " can be " +
                        "attached only to " + SeatSelectionListener.class.getSimpleName()
                        + " implementation.");
            }
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);

        // Both fields stay null without arguments, and onCreateView then cannot fill the spinners.
        if (getArguments() != null) {
            persons = getArguments().getParcelableArrayList(argPersons);
            travelStep = getArguments().getParcelable(argTravelStep);
        }

        setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Requires a non-empty persons list whose shown person has a coach and a non-null seat,
        // because the initial coach and seat selections read them straight away.
        final View result = inflater.inflate(R.layout.dialog_coach, container, false);

        // init scheme picture
        seatMapView = result.findViewById(R.id.d_coach_image);

        // init controls
        personSpinner = result.findViewById(R.id.d_coach_person);
        personSpinner.setItems(persons);

        coachSpinner = result.findViewById(R.id.d_coach_coach);
        // fill coaches sorted by number and select the person's coach
        coachSpinner.setItemsSorted(travelStep.getNormalCoaches(), SeatMapDialog::compareCoaches);
        // The coach spinner starts on the shown person's coach, and the seat list below comes from
        // the selected coach, so that coach must be in the list.
        coachSpinner.selectItem(personSpinner.getItem().coach);

        seatSpinner = result.findViewById(R.id.d_coach_seat);
        // seat owner checking for the current person
        seatSpinner.setOwnerChecker(this, personSpinner.getItem().id);
        // fill seats and select the person's seat
        List<TSeat> seats = coachSpinner.getItem().getSeatList();
        seats.add(0, TSeat.createEmpty(""));
        seatSpinner.setItems(seats);
        // The empty placeholder is not selected explicitly, so a person with no seat leaves the
        // spinner at its default item.
        if(personSpinner.getItem().seat.type != TSeat.Type.EMPTY){
            seatSpinner.selectItem(personSpinner.getItem().seat);
        }

        result.<CommonButtonLightAccent>findViewById(R.id.d_coach_btn_cancel).setOnClickListener(view1 -> SeatMapDialog.this.dismiss());
        saveButton = result.findViewById(R.id.d_coach_btn_save);
        saveButton.setOnClickListener(onSaveClicked);

        // init brushes for draw
        selectedPaint = new Paint();
        // Green for the person being edited; the blue paint below marks seats held by other
        // passengers.
        selectedPaint.setARGB(176, 128, 255, 128);
        selectedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        otherPaint = new Paint();
        otherPaint.setARGB(176, 128, 128, 255);
        otherPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

        // bind spinner events and draw coach
        result.postDelayed(() -> SeatMapDialog.this.initSeatMap(), 100);

        return result;
    }

    /**
     * Clearing listener makes onSaveClick return without doing anything if a click arrives after
     * detaching.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Finds the first person holding this seat and returns that person's name with whether their
     * id equals persId. When no one holds it the result is ("", true), so a free seat counts as
     * the same owner.
     */
    @Override
    public Pair<String, Boolean> checkSeatOwner(TSeat seat, String persId) {
        String ownerName = "";
        Boolean sameOwner = true;

        for(TrainPerson person : persons) {
            if(seat.equals(person.seat)) {
                ownerName = person.getNameFull();

                if (!person.id.equals(persId)) {
                    sameOwner = false;
                }
                break;
            }
        }

        // With A holding the seat and persId set to B's id, this returns (A's full name, false).
        return Pair.of(ownerName, sameOwner);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Called once, on a save that passes validation, with the persons list changed in place.
     */
    public interface SeatSelectionListener {
        void onPersonsChosen(List<TrainPerson> persons);
    }
}
