/*
 * Builds a dialog with a DatePicker above a 24-hour TimePicker, both preset to the current moment,
 * and hands the picked values to the listener when the positive button is pressed. The listener
 * field is read at click time, so a listener set after show() still gets the result. The negative
 * button has a null listener, so cancelling reports nothing.
 */
package com.lorrazo.sq_common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/** Picks a date and a time in one dialog; the month handed on counts from 1. */
public class DateTimePickerDialog {

    public interface OnDateTimeSetListener {
        void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute);
    }

    private final Activity act;
    private OnDateTimeSetListener listener;

    public DateTimePickerDialog(Activity act) {
        this.act = act;
    }

    public void setOnDateTimeSetListener(OnDateTimeSetListener l) {
        listener = l;
    }

    public void show() {
        Calendar cal = Calendar.getInstance();
        final DatePicker date = new DatePicker(act);
        // Calendar.MONTH is 0-based and goes in unchanged because DatePicker counts months the
        // same way. The null change listener means edits are only read when the dialog is
        // confirmed.
        date.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
        final TimePicker time = new TimePicker(act);
        // With the 24-hour view and HOUR_OF_DAY, hours stay 0-23: 15:30 shows and is reported as
        // hour 15, with no AM/PM.
        time.setIs24HourView(true);
        time.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(cal.get(Calendar.MINUTE));
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(date);
        box.addView(time);
        new AlertDialog.Builder(act).setTitle("选择时间").setView(box)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getMonth() is 0-based, hence the +1: March reads as 2 and is handed on
                        // as 3.
                        if (listener != null)
                            listener.onDateTimeSet(date.getYear(), date.getMonth() + 1, date.getDayOfMonth(),
                                    time.getCurrentHour(), time.getCurrentMinute());
                    }
                }).setNegativeButton("取消", null).show();
    }
}
