/*
 * Shows a dialog, built in code rather than from a layout, with a date picker and a 24-hour time
 * picker side by side above equal-width OK and Cancel buttons. The pickers start at the time given
 * to setInitialDate, or at the current time when none was set. Clicking either button reads both
 * pickers through getDate, passes the result to the matching protected hook, then dismisses the
 * dialog. The OK hook forwards the date to the callback set by create or setOkCallback. The picker
 * fields are filled in only by onCreateDialog, so getDate depends on the dialog having been built.
 */
package com.pelsavik.android;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerFragment extends DialogFragment {
    /**
     * Receives the chosen date when OK is clicked, with its seconds and milliseconds set to zero
     * by getDate.
     */
    public static interface OkCallback {
        void call(final Date date);
    }

    /**
     * Only attaches the callback. The initial date is read only in onCreateDialog, so
     * setInitialDate must be called before the dialog is created for it to take effect.
     */
    public static DateTimePickerFragment create(OkCallback okCallback) {
        final DateTimePickerFragment fragment = new DateTimePickerFragment();
        fragment.setOkCallback(okCallback);

        return fragment;
    }

    private DatePicker datePicker;
    private TimePicker timePicker;
    private Button okButton;
    private Button cancelButton;

    private OkCallback okCallback;

    /**
     * Without a callback, OK just dismisses the dialog. Subclasses may override this hook, and the
     * window argument is always this fragment.
     */
    protected void onOkButtonClick(final DateTimePickerFragment window, final Date date) {
        if (okCallback != null) {
            okCallback.call(date);
        }
    }

    /**
     * Empty, so Cancel only dismisses the dialog. The date read from the pickers is still passed
     * for subclasses that override this hook.
     */
    protected void onCancelButtonClick(final DateTimePickerFragment window, final Date date) {
    }

    public void setOkCallback(OkCallback okCallback) {
        this.okCallback = okCallback;
    }

    private Date initialDate;
    public void setInitialDate(Date initialDate) {
        this.initialDate = initialDate;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstance) {
        // Storing the default in the field keeps that moment for later rebuilds of the dialog
        // instead of taking a new current time each time.
        if (initialDate == null) {
            initialDate = new Date();
        }

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(initialDate);

        final Dialog dialog = new Dialog(this.getActivity());

        final LinearLayout mainLayout = new LinearLayout(getActivity());
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout rowLayout1 = new LinearLayout(getActivity());
        rowLayout1.setOrientation(LinearLayout.HORIZONTAL);
        datePicker = new DatePicker(getActivity());
        // Calendar.MONTH and DatePicker both count months from 0, so the month passes through
        // unchanged.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        rowLayout1.addView(datePicker, new LinearLayout.LayoutParams(-2, -2));

        final TextView pickerSeparator = new TextView(getActivity());
        pickerSeparator.setText("-");
        pickerSeparator.setGravity(Gravity.CENTER_VERTICAL);
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT. The separator fills the row height so that
        // vertical centring puts the dash at mid-height.
        final LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(-2, -1);
        rowLayout1.addView(pickerSeparator, separatorLayoutParams);

        timePicker = new TimePicker(getActivity());
        timePicker.setIs24HourView(true);
        // HOUR_OF_DAY gives 0 to 23, which matches the 24-hour view set just above.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        rowLayout1.addView(timePicker, new LinearLayout.LayoutParams(-2, -2));

        final LinearLayout rowLayout2 = new LinearLayout(getActivity());
        rowLayout2.setOrientation(LinearLayout.HORIZONTAL);

        okButton = new Button(getActivity());
        okButton.setText(android.R.string.ok);
        // Zero width with weight 1 on both buttons splits the row's width evenly between them.
        final LinearLayout.LayoutParams okButtonLayoutParams = new LinearLayout.LayoutParams(0, -2);
        okButtonLayoutParams.weight = 1;
        rowLayout2.addView(okButton, okButtonLayoutParams);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                _onOkButtonClick(view);
            }
        });

        cancelButton = new Button(getActivity());
        cancelButton.setText(android.R.string.cancel);
        final LinearLayout.LayoutParams cancelButtonLayoutParams = new LinearLayout.LayoutParams(0, -2);
        cancelButtonLayoutParams.weight = 1;
        rowLayout2.addView(cancelButton, cancelButtonLayoutParams);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                _onCancelButtonClick(view);
            }
        });

        mainLayout.addView(rowLayout1, new LinearLayout.LayoutParams(-2, -2));
        // The button row matches the parent's width so its weighted buttons span the dialog, while
        // the picker row only wraps its content.
        mainLayout.addView(rowLayout2, new LinearLayout.LayoutParams(-1, -2));
        dialog.addContentView(mainLayout, new ViewGroup.LayoutParams(-2, -2));

        return dialog;
    }

    private void _onOkButtonClick(final View view) {
        onOkButtonClick(this, getDate());
        // The hook runs before dismiss, so an exception thrown by the hook leaves the dialog open.
        this.dismiss();
    }

    private void _onCancelButtonClick(final View view) {
        onCancelButtonClick(this, getDate());
        this.dismiss();
    }

    public Date getDate() {
        // Starts from the current time and overwrites every field down to the millisecond. For
        // example, picker hour 9 and minute 5 give 09:05:00.000 on the picked day in the default
        // time zone.
        final Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.YEAR, datePicker.getYear());
        currentDate.set(Calendar.MONTH, datePicker.getMonth());
        currentDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
        currentDate.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
        currentDate.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0);

        return currentDate.getTime();
    }
}
