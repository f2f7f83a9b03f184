/*
 * Screen contract driven by SchedulePresenter: date and time pickers, formatted labels, range and
 * text validation messages, send progress and results, the reply flags, and the stored reply text
 * via showContact or hideContact.
 */
package com.jalranex.droidtranslator.presentation.mvp.schedule;

public interface ScheduleView {
    void showStartTime(int hour, int minute);
    /**
     * month is Calendar's zero-based month and minDate is in epoch milliseconds; the presenter
     * passes the current time here and the start time to the end picker.
     */
    void showStartDatePicker(int year, int month, int day, long minDate);
    void showEndTime(int hour, int minute);
    void showEndDatePicker(int year, int month, int day, long minDate);
    void setStartDateLabel(String s);
    void setStartTimeLabel(String s);
    void setEndDateLabel(String s);
    void setEndTimeLabel(String s);
    void showInvalidRange();
    void setReminderEnabled(boolean enabled);
    void setRepeatEnabled(boolean enabled);
    void showTitleRequired();
    void showScheduledAt(long date);
    void showScheduleSuccess();
    void showScheduleFailure();
    void showNoNetwork();
    void showSending();
    void hideSending();
    void hideContact(String contactId);
    void showContact(String contactId);
    void setAllDay(boolean b);
}
