/*
 * The constructor creates the date spinners, limits them to the min and max dates, preselects the
 * default date and sets them as the dialog's content. OK reads the picker's values at the moment
 * of the tap, and Cancel dismisses the dialog.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.datepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

import java.util.Calendar;

/**
 * A dialog with date spinners. OK reports the picked date to the listener; built by
 * DatePickerBuilder.
 */
public class DatePickerDialog2 extends AlertDialog {

    public interface OnDateSetListener {
        void onDateSet(DatePicker datePicker, int year, int month, int day);
    }

    DatePickerDialog2(Context context, int spinnerTheme, OnDateSetListener callBack,
                      Calendar defaultDate, Calendar minDate, Calendar maxDate) {
        super(context);
        // A theme of 0 uses the dialog's context as it is. Any other value wraps the context so
        // that the spinners are built with that theme.
        final DatePicker picker = new DatePicker(spinnerTheme == 0 ? context : new ContextThemeWrapper(context, spinnerTheme));
        picker.setMinDate(minDate.getTimeInMillis());
        picker.setMaxDate(maxDate.getTimeInMillis());
        // A null change listener means scrolling reports nothing; only OK passes a date on.
        picker.init(defaultDate.get(Calendar.YEAR), defaultDate.get(Calendar.MONTH), defaultDate.get(Calendar.DAY_OF_MONTH), null);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> {
            if (callBack != null) {
                // The month is zero-based, so December arrives as 11.
                callBack.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            }
        });
        // Cancel dismisses the dialog without calling the listener.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> dismiss());
    }
}
