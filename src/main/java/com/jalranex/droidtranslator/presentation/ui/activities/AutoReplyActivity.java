/*
 * Edits an auto-reply schedule: start and end date and time, a message, and switches for incoming
 * messages and calls. The activity is the passive view of SchedulePresenter. Taps on the date and
 * time fields ask the presenter, which calls back showStartDatePicker and its siblings with
 * initial values, and picked values go back through the presenter's setters. The presenter also
 * pushes in labels and switch states. Saving hands the message and the two sub-switches to
 * submitSchedule, and the presenter answers with the loading dialog, toasts, and an AlarmManager
 * alarm that is set or cancelled through the same PendingIntent.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.mvp.schedule.SchedulePresenter;
import com.jalranex.droidtranslator.presentation.mvp.schedule.ScheduleView;
import com.jalranex.droidtranslator.presentation.ui.controls.ToolbarView;
import com.jalranex.droidtranslator.receivers.AlarmReceiver;
import com.jalranex.droidtranslator.util.AnalyticsTracker;

import kotlin.Unit;

public class AutoReplyActivity extends AppCompatActivity implements ScheduleView {

    private TextInputLayout startDateLayout;
    private TextInputLayout startTimeLayout;
    private TextInputLayout endDateLayout;
    private TextInputLayout endTimeLayout;

    private TextInputEditText startDateInput;
    private TextInputEditText startTimeInput;
    private TextInputEditText endDateInput;
    private TextInputEditText endTimeInput;

    private EditText messageInput;
    private SwitchCompat autoReplySwitch;
    private SwitchCompat incomingMessagesSwitch;
    private SwitchCompat incomingCallsSwitch;
    /**
     * One-shot flag: while true, the next change of autoReplySwitch is swallowed instead of being
     * copied to both sub-switches, and the flag then resets.
     */
    private boolean ignoreSwitchEvents;

    private SchedulePresenter presenter;
    private ProgressDialog loadingDialog;
    private AlarmManager alarmManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auto_reply_layout);

        setupToolbar();

        bindViews();

        presenter = new SchedulePresenter(this);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Cannot be cancelled by Back or by an outside tap; only the Cancel button or a result
        // callback dismisses it.
        loadingDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.MyDialogTheme));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.common_please_wait));
        loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });

    }

    private void bindViews() {
        messageInput = findViewById(R.id.et_auto_reply_message);
        // The cursor stays hidden until the field is first tapped.
        messageInput.setCursorVisible(false);

        messageInput.setOnClickListener(v -> {
            messageInput.setCursorVisible(true);
        });

        startDateLayout = findViewById(R.id.rl_start_date_container);
        startTimeLayout = findViewById(R.id.rl_start_time_container);
        endDateLayout = findViewById(R.id.rl_end_date_container);
        endTimeLayout = findViewById(R.id.rl_end_time_container);

        startDateInput = findViewById(R.id.tv_auto_reply_start_date);
        // Returning true consumes every touch, so the field never handles one itself (no focus, no
        // keyboard); only the finger-up event opens a picker through the presenter, here and in
        // the three listeners below.
        startDateInput.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onStartDateClicked(v);
            }
            return true;
        });
        startTimeInput = findViewById(R.id.tv_auto_reply_start_time);
        startTimeInput.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onStartTimeClicked(v);
            }
            return true;
        });
        endDateInput = findViewById(R.id.tv_auto_reply_end_date);
        endDateInput.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onEndDateClicked(v);
            }
            return true;
        });
        endTimeInput = findViewById(R.id.tv_auto_reply_end_time);
        endTimeInput.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onEndTimeClicked(v);
            }
            return true;
        });

        autoReplySwitch = findViewById(R.id.switch_auto_reply);
        // Turning the master switch by hand copies its state to both sub-switches. If those
        // changes leave both off, their listeners set the master off, which fires nothing because
        // it is already off.
        autoReplySwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if(ignoreSwitchEvents){
                ignoreSwitchEvents = false;
                return;
            }
            AnalyticsTracker.getInstance().sendEvent("Autoreply", "Turn" + (checked ? "on" : "off") + "Autoreply", "Autoreply");
            incomingMessagesSwitch.setChecked(checked);
            incomingCallsSwitch.setChecked(checked);
        });

        incomingMessagesSwitch = findViewById(R.id.switch_auto_reply_incoming_msg);
        incomingMessagesSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            AnalyticsTracker.getInstance().sendEvent("Autoreply", "Turn" + (checked ? "on" : "off") + "AutoreplyIncomingMessages", "Autoreply");
            // The master stays on while either sub-switch is on. With calls off, turning messages
            // off turns the master off. Turning messages on while the master is off sets
            // ignoreSwitchEvents, so the master turns on without also switching calls on.
            if(!checked && !incomingCallsSwitch.isChecked()){
                autoReplySwitch.setChecked(false);
            }else if (checked && !autoReplySwitch.isChecked()){
                ignoreSwitchEvents = true;
                autoReplySwitch.setChecked(true);
            }
        });

        incomingCallsSwitch = findViewById(R.id.switch_auto_reply_incoming_calls);
        // Same rule as the messages switch, but without an analytics event.
        incomingCallsSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if(!checked && !incomingMessagesSwitch.isChecked()){
                autoReplySwitch.setChecked(false);
            }else if (checked && !autoReplySwitch.isChecked()){
                ignoreSwitchEvents = true;
                autoReplySwitch.setChecked(true);
            }
        });
    }

    /**
     * View API
     */

    @Override
    public void setStartDateLabel(String label) {
        startDateInput.setText(label);
    }

    @Override
    public void setStartTimeLabel(String label) {
        startTimeInput.setText(label);
    }

    @Override
    public void setEndDateLabel(String label) {
        endDateInput.setText(label);
    }

    @Override
    public void setEndTimeLabel(String label) {
        endTimeInput.setText(label);
    }

    /**
     * Setting the master switch here runs its listener, so both sub-switches follow, unless
     * ignoreSwitchEvents is set or the state does not change.
     */
    @Override
    public void setAllDay(boolean allDay) {
        autoReplySwitch.setChecked(allDay);
    }

    @Override
    public void setRepeatEnabled(boolean repeatEnabled) {
        incomingMessagesSwitch.setChecked(repeatEnabled);
    }

    @Override
    public void setReminderEnabled(boolean reminderEnabled) {
        incomingCallsSwitch.setChecked(reminderEnabled);
    }

    @Override
    public void showContact(String title) {
        messageInput.setText(title);
    }

    @Override
    public void hideContact(String defaultTitle) {
        messageInput.setText(getString(R.string.auto_reply_default_message));
    }

    private void setupToolbar() {
        ToolbarView toolbar = findViewById(R.id.toolbar);
        // ToolbarView takes function-type listeners that must return Unit; the secondary button
        // saves and the main button navigates back.
        toolbar.setSecondaryButtonClickListener(v -> {
            saveAutoReply();
            return Unit.INSTANCE;
        });
        toolbar.setMainButtonClickListener(v -> {
            onBackPressed();
            return Unit.INSTANCE;
        });
    }

    public static void startAutoReply(Context context) {
        context.startActivity(new Intent(context, AutoReplyActivity.class));
    }

    /**
     * OnClickListeners
     */

    public void onStartDateClicked(View view) {
        presenter.onStartDateClicked();
    }

    @Override
    public void showStartDatePicker(int year, int month, int dayOfMonth, long minDate) {
        DatePickerDialog startDatePicker = new DatePickerDialog(
                this, R.style.MyDialogTheme,
                (view1, int1, int2, int3) -> {
                    // The listener receives the year, the zero-based month and the day of month as
                    // the platform DatePickerDialog supplies them; errors are cleared before the
                    // presenter takes the new value.
                    clearErrors();
                    presenter.setStartDate(int1, int2, int3);
                },
                year, month, dayOfMonth);
        // Days before minDate, a millisecond time supplied by the presenter, cannot be picked.
        startDatePicker.getDatePicker().setMinDate(minDate);
        startDatePicker.show();

    }

    public void onStartTimeClicked(View view) {
        presenter.onStartTimeClicked();
    }

    @Override
    public void showStartTime(int hours, int minutes) {
        // The final true argument shows a 24-hour clock.
        TimePickerDialog startTimePicker = new TimePickerDialog(this, R.style.MyDialogTheme,
                (timePicker, hourOfDay, minuteOfHour) -> {
                    clearErrors();
                    presenter.setStartTime(hourOfDay, minuteOfHour);
                }, hours, minutes, true);
        startTimePicker.show();
    }

    public void onEndDateClicked(View view) {
        presenter.onEndDateClicked();
    }

    @Override
    public void showEndDatePicker(int year, int month, int dayOfMonth, long minDate) {
        AnalyticsTracker.getInstance().sendEvent("Autoreply", "StartDateAutoreply", "Autoreply");
        DatePickerDialog endDatePicker = new DatePickerDialog(
                this, R.style.MyDialogTheme,
                (view1, int1, int2, int3) -> {
                    clearErrors();
                    AnalyticsTracker.getInstance().sendEvent("Autoreply", "EndDateAutoreply", "Autoreply");
                    presenter.setEndDate(int1, int2, int3);
                },
                year, month, dayOfMonth);
        endDatePicker.getDatePicker().setMinDate(minDate);
        endDatePicker.show();
    }

    public void onEndTimeClicked(View view) {
        presenter.onEndTimeClicked();
    }

    @Override
    public void showEndTime(int hours, int minutes) {
        AnalyticsTracker.getInstance().sendEvent("Autoreply", "StartTimeAutoreply", "Autoreply");
        TimePickerDialog endTimePicker = new TimePickerDialog(this, R.style.MyDialogTheme,
                (timePicker, hourOfDay, minuteOfHour) -> {
                    clearErrors();
                    AnalyticsTracker.getInstance().sendEvent("Autoreply", "EndTimeAutoreply", "Autoreply");
                    presenter.setEndTime(hourOfDay, minuteOfHour);
                }, hours, minutes, true);
        endTimePicker.show();
    }

    public void saveAutoReply() {
        AnalyticsTracker.getInstance().sendEvent("Autoreply", "SaveAutoreply", "Autoreply");
        // Only the two sub-switch states are sent; the listeners above keep the master on whenever
        // either of them is on.
        presenter.submitSchedule(
                messageInput.getText().toString(),
                incomingMessagesSwitch.isChecked(),
                incomingCallsSwitch.isChecked());
    }

    /**
     * Error Handling
     */

    @Override
    public void showTitleRequired() {
        AnalyticsTracker.getInstance().sendEvent("Autoreply", "EmptyMessage", "Autoreply");
        Toast.makeText(this, R.string.empty_message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showScheduleSuccess() {
        // Each result callback dismisses the loading dialog that showSending opened.
        loadingDialog.dismiss();
        AnalyticsTracker.getInstance().sendEvent("Autoreply", "SuccessfuSaveAutoreply", "Autoreply");
        Toast.makeText(this, R.string.successful, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showScheduleFailure() {
        loadingDialog.dismiss();
        AnalyticsTracker.getInstance().sendEvent("Autoreply", "ErrorSave", "Autoreply");
        Toast.makeText(this, R.string.unchecked_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showNoNetwork() {
        loadingDialog.dismiss();
        AnalyticsTracker.getInstance().sendEvent("Autoreply", "ErrorAutoreply", "Autoreply");
        Toast.makeText(this, R.string.no_network_connection_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showSending() {
        loadingDialog.show();
    }

    /**
     * The same component, action and request code are used every time, with no flags, so the
     * PendingIntent built in hideSending matches the one set in showScheduledAt, and cancel
     * removes that alarm.
     */
    private PendingIntent createAlarmIntent() {
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        alarmIntent.setAction("com.jalranex.droidtranslator.auto_reply_alarm");
        return PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
    }

    @Override
    public void showScheduledAt(long millis) {
        if (alarmManager != null) {
            // An RTC alarm fires at the given wall-clock time in milliseconds since the epoch but
            // does not wake a sleeping device; setting it again with an equal PendingIntent
            // replaces the earlier alarm.
            alarmManager.set(
                    AlarmManager.RTC,
                    millis,
                    createAlarmIntent());
        }
    }

    @Override
    public void hideSending() {
        if (alarmManager != null) {
            alarmManager.cancel(createAlarmIntent());
        }
    }

    @Override
    public void showInvalidRange() {
        // Shown on the end time field; clearErrors removes it as soon as any picker value is
        // chosen.
        endTimeLayout.setError("Wrong time");
    }

    private void clearErrors() {
        startTimeLayout.setError(null);
        endTimeLayout.setError(null);
        startDateLayout.setError(null);
        endDateLayout.setError(null);
    }

    /**
     * Lifecycle
     */

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }
}
