/*
 * Edits and submits an auto-reply schedule. On construction it loads the saved reply text, time
 * window and message/call flags from AppSettings into two Calendars and pushes labels to the view.
 * The date and time setters move the start and end Calendars, keep end after start where they can,
 * and refresh the labels. submitSchedule checks the range and text, then sends the window in UTC
 * to UserRepository off the main thread when a network is available. On success it writes the
 * values back to AppSettings, so the next construction restores them.
 */
package com.jalranex.droidtranslator.presentation.mvp.schedule;

import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.executors.WorkExecutor;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2;
import com.jalranex.droidtranslator.session.AppSettings;
import com.jalranex.droidtranslator.util.DateUtils;
import com.jalranex.droidtranslator.util.NetworkUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;

public class SchedulePresenter extends BasePresenter2 {

    private ScheduleView view;
    private AppSettings preferences;
    private Calendar startCalendar;
    private Calendar endCalendar;
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms, which is two hours; the product fits in an int before it
     * widens to long.
     */
    private static long DEFAULT_DURATION_MILLIS = 2 * 60 * 60 * 1000;
    private String contactId;

    /**
     * The constructor calls restoreSchedule, so the view must already accept label and flag calls
     * when the presenter is created.
     */
    public SchedulePresenter(ScheduleView view){
        this.view = view;
        preferences = AppSettings.getInstance();

        restoreSchedule();

    }

    private void restoreSchedule() {
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();

        // Holds the stored reply message text, which is passed to showContact; it must be
        // non-null, since isEmpty is called on it.
        contactId = preferences.getAutoReplyMessage();
        long savedStart = preferences.getAutoReplyStartDate();
        long savedEnd = preferences.getAutoReplyEndDate();
        boolean isMessageReply = preferences.isAutoReplyMessages();
        boolean isCallReply = preferences.isAutoReplyCalls();

        // && binds tighter than ||, so the default window is used when both reply kinds are off or
        // the saved end is not in the future. Example: at 10:00 with no saved flags the window
        // becomes 10:00 to 12:00, while an active schedule ending tomorrow restores its saved
        // start and end.
        if(!isCallReply && !isMessageReply || startCalendar.getTimeInMillis() >= savedEnd){
            view.setAllDay(false);
            endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + DEFAULT_DURATION_MILLIS);
        }else{
            view.setAllDay(true);
            startCalendar.setTimeInMillis(savedStart);
            endCalendar.setTimeInMillis(savedEnd);
        }
        if(!contactId.isEmpty()){
            view.showContact(contactId);
        }else{
            view.hideContact("");
        }

        applyFlags(isMessageReply, isCallReply);
        showStartLabels();
        showEndLabels();
    }

    private void applyFlags(boolean isMessages, boolean isCalls) {
        view.setRepeatEnabled(isMessages);
        view.setReminderEnabled(isCalls);
    }

    private void showStartLabels() {

        view.setStartDateLabel(DateUtils.formatTime(startCalendar.getTimeInMillis(), "EEE, MMM dd yyyy"));
        view.setStartTimeLabel(DateUtils.formatTime(startCalendar.getTimeInMillis(), "HH:mm"));
    }

    private void showEndLabels() {
        view.setEndDateLabel(DateUtils.formatTime(endCalendar.getTimeInMillis(), "EEE, MMM dd yyyy"));
        view.setEndTimeLabel(DateUtils.formatTime(endCalendar.getTimeInMillis(), "HH:mm"));
    }

    private void pickStartDate() {
        // Passes the current time as the picker's minimum date, while pickEndDate passes the start
        // time instead.
        view.showStartDatePicker(
                startCalendar.get(Calendar.YEAR),
                startCalendar.get(Calendar.MONTH),
                startCalendar.get(Calendar.DAY_OF_MONTH),
                System.currentTimeMillis());
    }

    public void onStartDateClicked() {
        pickStartDate();
    }

    public void setStartDate(int year, int month, int dayOfMonth) {
        startCalendar.set(Calendar.YEAR, year);
        startCalendar.set(Calendar.MONTH, month);
        startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // When the new start date reaches or passes the end, only the date is copied to the end
        // and the end keeps its time of day. So with start 15:00 and end 14:00 the range stays
        // invalid until a time is changed.
        if(!isRangeValid()){
            endCalendar.set(Calendar.YEAR, year);
            endCalendar.set(Calendar.MONTH, month);
            endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            showEndLabels();
        }
        showStartLabels();
    }


    private void pickStartTime() {
        view.showStartTime(startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE));
    }

    public void onStartTimeClicked() {
        pickStartTime();
    }

    public void setStartTime(int hourOfDay, int minute) {
        startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        startCalendar.set(Calendar.MINUTE, minute);
        if(!isRangeValid()){
            endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            // Sets the end one minute after the start; Calendar is lenient by default, so minute
            // 59 + 1 rolls over, for example 14:59 gives 15:00. The end keeps its own date, so
            // this makes the range valid only when both are on the same date.
            endCalendar.set(Calendar.MINUTE, minute + 1);
            showEndLabels();
        }
        showStartLabels();
    }


    private void pickEndDate() {
        view.showEndDatePicker(
                endCalendar.get(Calendar.YEAR),
                endCalendar.get(Calendar.MONTH),
                endCalendar.get(Calendar.DAY_OF_MONTH),
                startCalendar.getTimeInMillis());
    }

    public void onEndDateClicked() {
        pickEndDate();
    }

    public void setEndDate(int year, int month, int dayOfMonth) {
        endCalendar.set(Calendar.YEAR, year);
        endCalendar.set(Calendar.MONTH, month);
        endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // Changing the end never moves the start; an invalid range is only reported, and the
        // labels are still updated.
        if(!isRangeValid()) view.showInvalidRange();
        showEndLabels();
    }

    private void pickEndTime() {
        view.showEndTime(endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE));
    }

    public void onEndTimeClicked() {
        pickEndTime();
    }

    public void setEndTime(int hourOfDay, int minute) {
        endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        endCalendar.set(Calendar.MINUTE, minute);
        if(!isRangeValid()) view.showInvalidRange();

        showEndLabels();
    }

    /**
     * An invalid range returns without any view call. Empty text is refused only when at least one
     * reply kind is on, so turning both off can be submitted with an empty message. messageContent
     * must be non-null.
     */
    public void submitSchedule(String messageContent, boolean isMessageReply, boolean isCallReply){
        if(!isRangeValid()){
            return;
        }

        if(messageContent.isEmpty() && (isCallReply || isMessageReply)){
            view.showTitleRequired();
            return;
        }

        requestSchedule(messageContent, isMessageReply, isCallReply);
    }

    private boolean isRangeValid() {
        // Strictly greater, so an equal start and end count as invalid.
        return endCalendar.getTimeInMillis() > startCalendar.getTimeInMillis();
    }

    private void requestSchedule(String messageContent, boolean isMessageReply, boolean isCallReply) {
        long from = startCalendar.getTimeInMillis();
        long to = endCalendar.getTimeInMillis();

        sendScheduleRequest(messageContent, isMessageReply, isCallReply, from, to);
    }

    private void sendScheduleRequest(String messageContent, boolean isMessageReply, boolean isCallReply, long from, long to) {
        view.showSending();
        // Both ends are sent formatted in UTC, while the on-screen labels come from
        // DateUtils.formatTime.
        String startString = DateUtils.formatTimeUtc(from, "yyyy-MM-dd HH:mm:ss");
        String endString = DateUtils.formatTimeUtc(to, "yyyy-MM-dd HH:mm:ss");
        if(NetworkUtils.isNetworkAvailable()) {
            // runs on the work executor, result is delivered on the main thread
            addDisposable(UserRepository.INSTANCE.setAutoReply(messageContent, isMessageReply, isCallReply, startString, endString)
                    .subscribeOn(Schedulers.from(WorkExecutor.INSTANCE))
                    .observeOn(
                            AndroidSchedulers.mainThread()
                    ).subscribe(t -> {
                        // A true result stores the schedule before reporting success; a false
                        // result or an error reports failure and leaves AppSettings unchanged.
                        if(t){
                            storeSchedule(messageContent, isMessageReply, isCallReply, from, to);
                            view.showScheduleSuccess();
                        }else{
                            view.showScheduleFailure();
                        }
                    }, e -> {
                        e.printStackTrace();
                        view.showScheduleFailure();
                    })
            );


        }else{
            view.showNoNetwork();
        }
    }

    private void notifyScheduled(long to) {
        view.hideSending();
        view.showScheduledAt(to);
    }

    private void storeSchedule(String title, boolean isMessageReply, boolean isCallReply, long from, long to) {
        preferences.setAutoReplyMessages(isMessageReply);
        preferences.setAutoReplyCalls(isCallReply);
        preferences.setAutoReplyMessage(title);
        preferences.setAutoReplyStartDate(from);
        preferences.setAutoReplyEndDate(to);
        // With both reply kinds off, only the sending indicator is hidden; otherwise the end time
        // is shown as the scheduled moment.
        if(!isCallReply && !isMessageReply){
            view.hideSending();
        }else{
            notifyScheduled(to);
        }
    }
}
