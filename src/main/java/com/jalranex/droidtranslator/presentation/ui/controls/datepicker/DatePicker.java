package com.jalranex.droidtranslator.presentation.ui.controls.datepicker;

import android.content.Context;

/**
 * The date spinners DatePickerDialog2 shows. Months are zero-based, as in android.widget.DatePicker.
 */
public class DatePicker extends android.widget.DatePicker {

    public DatePicker(Context context) {
        super(context);
    }
}
