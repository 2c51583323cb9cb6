/*
 * Shows a zoomable sector scheme as a dialog, lets the user pick one sector, and reports the
 * sector's name and price to the hosting activity or parent fragment. The scheme JSON and banner
 * text come in through newInstance arguments, and onCreate randomizes each sector's price change.
 * onCreateView binds the views and schedules setupCoachImage. From then on, each tap toggles
 * selectedSectorId, redraws the bitmap and refreshes the price labels. Drawing takes one of two
 * paths: a "bitmap" type tints sector polygons over an asset image, and any other type paints them
 * on a blank canvas sized from the data.
 */
package com.garratro.billet.clientv2.events;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.bitmapzoom.ImageViewTouch;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;

import java.util.Random;

import currency.CurrencyFormat;
import com.google.gson.Gson;

public class SectorPickerDialog extends AppCompatDialogFragment {
	private static final String ARG_DATA = "argJson";
	private static final String ARG_NAME = "argBanner";

	private final Gson gson = new Gson();
	private SectorSelectListener listener;
	/**
	 * Scheme parsed in onCreate; its sectors get their priceChange set there and are then read by
	 * every drawing, tap and label method.
	 */
	private DemoSectors data;
	/**
	 * 0 is the no-selection value, and the tap handler writes 0 back to clear a selection.
	 */
	private long selectedSectorId = 0;
	private MessageBar errorBar;
	private MessageBar adBar;
	private ImageViewTouch coachImage;
	private LabeledTextView sectorDataView;
	private LabeledTextView sectorPriceView;
	private String banner;
	/**
	 * Kept as fields so one listener instance is reused rather than a new method reference being
	 * built on each bind.
	 */
	private final View.OnClickListener clickListener = this::onContinueClicked;
	private final ImageViewTouch.SingleTapListener touchListener = this::onSectorTapped;

	public interface SectorSelectListener {
		void onSectorSelected(String name, double price);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	/**
	 * Clears both labels to the prompt state first, so with no match (selectedSectorId 0) the
	 * prompt stays. Only the first sector with a matching id is shown.
	 */
	private void updateSectorInfo() {
		sectorDataView.setLabel("");
		sectorDataView.setText("");
		sectorPriceView.setLabel("");
		sectorPriceView.setText("Tap a sector on the scheme above...");
		for (DemoSectors.Sector sector : data.sectors) {
			if (sector.id == selectedSectorId) {
				sectorDataView.setLabel("Selected sector");
				sectorDataView.setText(sector.name);
				sectorPriceView.setLabel("Selected price for 1 ticket");
				CurrencyFormat currencyFormat = CurrencyFormat.forCode(SettingsManager.getInstance().getCurrencyCode());
				String price = DateFormatter.formatDecimalWithUnit(data.basePrice + sector.priceChange, currencyFormat.getDecimals(), currencyFormat.getSymbol());
				// The VAT figure is 9% of the full price and is displayed next to it, not added to
				// it. For example, base 50 plus change 30 gives 80, shown with VAT 7.2.
				String vat = DateFormatter.formatDecimalWithUnit((data.basePrice + sector.priceChange) * 0.09, currencyFormat.getDecimals(), currencyFormat.getSymbol());
				sectorPriceView.setText(price + ", incl. VAT " + vat);
				break;
			}
		}
	}

	/**
	 * Hands the listener the same base-plus-change price that the labels show. With no matching
	 * selection, the dialog stays open and shows an error instead.
	 */
	private void onContinueClicked(View view) {
		if (getContext() == null || listener == null) {
			return;
		}
		for (DemoSectors.Sector sector : data.sectors) {
			if (sector.id == selectedSectorId) {
				listener.onSectorSelected(sector.name, data.basePrice + sector.priceChange);
				dismiss();
				return;
			}
		}
		showError("Please select a sector before continue");
	}

	private void onCancelClicked(View view) {
		dismiss();
	}

	private void openPromoVideo() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=PNNeaeYJYME")));
	}

	private void openOfferVideo() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=WJ7bY1GauqU")));
	}

	/**
	 * Only selectable sectors react, and the first one containing the point wins. Tapping the
	 * selected sector again sets the id back to 0.
	 */
	private void onSectorTapped(MotionEvent event, int x, int y) {
		for (DemoSectors.Sector sector : data.sectors) {
			if (sector.selectable && sector.isInside(x, y)) {
				selectedSectorId = (sector.id == selectedSectorId) ? 0 : sector.id;
				updateSectorInfo();
				// repaint
				Matrix displayMatrix = coachImage.getDisplayMatrix();
				Bitmap revisedMap = buildSeatMap();
				coachImage.setImageBitmapWithMatrix(revisedMap, displayMatrix, -1, -1);
				// play video on demand for types that supported by demo
				if ("bitmap".equals(data.type)) {
					if (selectedSectorId == 12) {
						adBar.setAction("Get 20% of discount on the online store by purchasing on this locality.", this::openPromoVideo);
					} else if (selectedSectorId == 8) {
						adBar.setAction("Claim a free beer with any food purchase when you buy a seat at this location", this::openOfferVideo);
					}
				}
				break;
			}
		}
	}

	private void showError(String msg) {
		if (errorBar != null) {
			errorBar.setText(msg);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Object host = context;
		if (!(context instanceof SectorSelectListener)) {
			if (!(getParentFragment() instanceof SectorSelectListener)) {
				throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + SectorSelectListener.class.getSimpleName() + " implementation.");
			} else {
				host = getParentFragment();
			}
		}
		listener = (SectorSelectListener) host;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);
		// Without arguments, data and banner stay null.
		if (getArguments() != null) {
			banner = getArguments().getString(ARG_NAME);
			data = gson.fromJson(getArguments().getString(ARG_DATA), DemoSectors.class);
			// make changes of price in sectors
			Random random = new Random();
			for (DemoSectors.Sector sector : data.sectors) {
				sector.priceChange = random.nextInt(10) * 10;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.demo_dialog_sectors, container, false);

		errorBar = rootView.findViewById(R.id.common_msg_error);
		adBar = rootView.findViewById(R.id.common_msg_ad);
		adBar.setBackgroundColor(SettingsManager.getInstance().getAccentColor());
		coachImage = rootView.findViewById(R.id.d_coach_image);
		sectorDataView = rootView.findViewById(R.id.sector_data);
		sectorPriceView = rootView.findViewById(R.id.sector_price);
		TextView labelView = rootView.findViewById(R.id.sector_banner);
		labelView.setText(banner);
		CommonButtonLightAccent cancelButton = rootView.findViewById(R.id.d_coach_btn_cancel);
		cancelButton.setOnClickListener(this::onCancelClicked);
		CommonButtonLight saveButton = rootView.findViewById(R.id.d_coach_btn_save);
		saveButton.setOnClickListener(clickListener);
		// Coach image setup runs 100 ms after the view is created, so the scheme, tap handling and
		// initial labels only appear after that delay.
		rootView.postDelayed(this::setupCoachImage, 100);
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the continue handler's null check stops callbacks once the host is gone.
		listener = null;
	}

	/**
	 * Double tap and quick scale are turned off, while pinch scaling stays on, and single taps go
	 * to onSectorTapped.
	 */
	private void setupCoachImage() {
		coachImage.setDoubleTapEnabled(false);
		coachImage.setScaleEnabled(true);
		coachImage.setQuickScaleEnabled(false);
		coachImage.setSingleTapListener(touchListener);
		Bitmap bitmap = buildSeatMap();
		coachImage.setImageBitmap(bitmap);
		updateSectorInfo();
	}

	public static SectorPickerDialog newInstance(String data, String name) {
		SectorPickerDialog fragment = new SectorPickerDialog();
		Bundle args = new Bundle();
		args.putString(ARG_DATA, data);
		args.putString(ARG_NAME, name);
		fragment.setArguments(args);
		return fragment;
	}

	private Bitmap buildSeatMap() {
		return "bitmap".equals(data.type) ? createImageMap() : createGeneratedMap();
	}

	private Bitmap createImageMap() {
		// The asset is copied to a mutable ARGB_8888 bitmap because a Canvas can only draw into a
		// mutable bitmap. The original is recycled right after the copy.
		Bitmap bitmap = AppUtils.loadBitmapFromAssets(coachImage.getContext(), data.bitmap);
		Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.recycle();
		Canvas canvas = new Canvas(mutableBitmap);
		// paint coach layout on top
		int brightColor = SettingsManager.getInstance().getAccentColor();

		// Both colors are the accent color with lowered alpha: 51 of 255 (about 20%) for
		// unselected sectors and 128 (about 50%) for the selected one, so the image stays visible
		// underneath.
		int faded = Color.argb(51, Color.red(brightColor), Color.green(brightColor), Color.blue(brightColor));
		int dark = Color.argb(128, Color.red(brightColor), Color.green(brightColor), Color.blue(brightColor));

		for (DemoSectors.Sector sector : data.sectors) {
			// configure paint
			Paint sectorPaint = new Paint();
			sectorPaint.setColor((sector.id == selectedSectorId) ? dark : faded);
			sectorPaint.setStyle(Paint.Style.FILL);
			// draw sector
			Path path = new Path();
			// Points are joined in list order, and the final lineTo below closes the polygon back
			// to the first point. Every sector needs at least one point, or get(0) throws.
			for (int i = 0; i < sector.points.size(); i++) {
				if (i == 0) {
					path.moveTo(sector.points.get(0).x, sector.points.get(0).y);
				} else {
					path.lineTo(sector.points.get(i).x, sector.points.get(i).y);
				}
			}
			path.lineTo(sector.points.get(0).x, sector.points.get(0).y);
			canvas.drawPath(path, sectorPaint);
		}
		return mutableBitmap;
	}

	private Bitmap createGeneratedMap() {
		// The blank bitmap takes its pixel size from the scheme data, and the sector points are
		// drawn in that same coordinate space.
		final int sizeX = data.size.x;
		final int sizeY = data.size.y;
		Bitmap canvasBitmap = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBitmap);
		canvas.drawColor(Color.WHITE);
		// paint coach layout on top
		for (DemoSectors.Sector sector : data.sectors) {
			// configure paint
			Paint sectorPaint = new Paint();
			// Unselected sectors use their own color string, which Color.parseColor must accept or
			// it throws IllegalArgumentException. The selected sector uses the accent color
			// instead.
			sectorPaint.setColor(sector.id == selectedSectorId ? SettingsManager.getInstance().getAccentColor() : Color.parseColor(sector.color));
			sectorPaint.setStyle(Paint.Style.FILL);
			// draw sector
			Path path = new Path();
			for (int i = 0; i < sector.points.size(); i++) {
				if (i == 0) {
					path.moveTo(sector.points.get(0).x, sector.points.get(0).y);
				} else {
					path.lineTo(sector.points.get(i).x, sector.points.get(i).y);
				}
			}
			path.lineTo(sector.points.get(0).x, sector.points.get(0).y);
			canvas.drawPath(path, sectorPaint);
		}
		return canvasBitmap;
	}
}
