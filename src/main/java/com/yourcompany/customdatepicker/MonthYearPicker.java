/*
 * Builds a month-and-year picker from the platform DatePickerDialog. It opens on day 1 of the
 * given month with a Holo spinner theme, clears the window background, turns off the calendar
 * view, hides the platform "day" spinner found by its resource id, then sets the title.
 */
package com.yourcompany.customdatepicker;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

public class MonthYearPicker {

    /**
     * month is zero-based, as DatePickerDialog expects, and the caller must still call show() on
     * the returned dialog.
     */
    public static DatePickerDialog create(Context context, int year, int month, DatePickerDialog.OnDateSetListener listener, String title) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                context,
                // Holo light dialog theme so the picker shows spinners
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                listener,
                year,
                month,
                1
        );

        if (datePickerDialog.getWindow() != null) {
            datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Any failure here is printed and swallowed, so the dialog is still returned with whatever
        // settings were applied before it.
        try {
            datePickerDialog.getDatePicker().setCalendarViewShown(false);
            datePickerDialog.getDatePicker().setSpinnersShown(true); 

            // Hide the day spinner so only month and year can be picked
            int daySpinnerId = context.getResources().getIdentifier("day", "id", "android");
            View dayPickerView = datePickerDialog.getDatePicker().findViewById(daySpinnerId);
            // If the platform layout has no view with this id, nothing is hidden and the day
            // spinner stays visible.
            if (dayPickerView != null) {
                dayPickerView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        datePickerDialog.setTitle(title);
        return datePickerDialog;
    }
}
