/*
 * Collects the dialog's settings through chained setters, each returning the builder, and build()
 * passes them to DatePickerDialog2's package-private constructor. Settings never set keep their
 * defaults: 1 January 1980 preselected, a range from 1 January 1900 to 1 January 2100,
 * spinnerTheme 0 and no callback. A later call to a setter replaces the earlier value.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.datepicker;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Builds a DatePickerDialog2. Dates are year, zero-based month, day.
 */
public class DatePickerBuilder {
    /**
     * Must be set before build, since the dialog's constructor reads strings and themes from it.
     */
    private Context context;
    private DatePickerDialog2.OnDateSetListener callBack;
    private int spinnerTheme;
    /**
     * Month 0 is January, as in GregorianCalendar.
     */
    private Calendar defaultDate = new GregorianCalendar(1980, 0, 1);
    private Calendar minDate = new GregorianCalendar(1900, 0, 1);
    private Calendar maxDate = new GregorianCalendar(2100, 0, 1);

    public DatePickerBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public DatePickerBuilder callBack(DatePickerDialog2.OnDateSetListener callBack) {
        this.callBack = callBack;
        return this;
    }

    public DatePickerBuilder spinnerTheme(int spinnerTheme) {
        this.spinnerTheme = spinnerTheme;
        return this;
    }

    /**
     * For example, defaultDate(1990, 11, 31) preselects 31 December 1990.
     */
    public DatePickerBuilder defaultDate(int year, int month, int day) {
        defaultDate = new GregorianCalendar(year, month, day);
        return this;
    }

    public DatePickerBuilder minDate(int year, int month, int day) {
        minDate = new GregorianCalendar(year, month, day);
        return this;
    }

    public DatePickerBuilder maxDate(int year, int month, int day) {
        maxDate = new GregorianCalendar(year, month, day);
        return this;
    }

    public DatePickerDialog2 build() {
        // Each call makes a new dialog from the builder's current values.
        return new DatePickerDialog2(context, spinnerTheme, callBack, defaultDate, minDate, maxDate);
    }
}
