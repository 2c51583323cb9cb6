/*
 * Divides the day into four named hour ranges and converts between a slot and a display label made
 * of a localized name plus its start and end hours. Labels are compared as whole strings, so
 * fromLabel finds a slot only for the exact text that labels produced with the same context.
 */
package app.search;

import android.content.Context;

import androidx.annotation.Nullable;

import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

public enum	DayTimeSlot {
	MORNING(R.string.day_time_morning, 6, 11),
	DAY(R.string.day_time_day, 12, 17),
	EVENING(R.string.day_time_evening, 18, 23),
	NIGHT(R.string.day_time_night, 0, 5);

	private final int labelRes;
	/**
	 * Hours are shown as plain integers, so MORNING's label ends in ": 6 - 11".
	 */
	private final int startHour, endHour;

	DayTimeSlot(
		int labelRes,
		int startHour,
		int endHour
	) {
		this.labelRes 	= 	labelRes;
		this.startHour	=	startHour;
		this.endHour	=	endHour;
	}

	private String formatLabel(
		Context context
	) {
		return context.getString(labelRes) + ": " + startHour+ " - " + endHour;
	}

	public static List<String> labels(
		Context context
	) {
		List<String>	labels	=	new ArrayList<>();
		// Labels follow declaration order, so NIGHT comes last even though it covers the earliest
		// hours.
		for (DayTimeSlot slot : DayTimeSlot.values()) {
			labels.add(slot.formatLabel(context));
		}
		return labels;
	}

	@Nullable
	public static DayTimeSlot fromLabel(
		Context context,
		String label
	) {
		for (DayTimeSlot slot : DayTimeSlot.values()) {
			if (slot.formatLabel(context).equals(label)) {
				return slot;
			}
		}
		// Any text that matches no current label, including one built under another locale, yields
		// null.
		return null;
	}

	public int getEndHour() {
		return endHour;
	}

	public int getStartHour() {
		return startHour;
	}
}
