/*
 * Keeps a label showing a 24-hour HH:mm time, starting at the current clock time, and lets a tap
 * on it open a time picker whose choice overwrites the label; getTime() returns the label's text
 * as digits only.
 */
package com.prilatia.handlers;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenvario.SearchActivity;

import java.util.Calendar;

public class TimeViewHandler{
    
    public TextView timeLabel;
    public SearchActivity searchActivity;

    public TimeViewHandler(TextView timeLabel, SearchActivity searchActivity) {
	this.timeLabel = timeLabel;
	this.searchActivity = searchActivity;
	
	timeLabel.setOnClickListener(new TimePickerPopup());
	refresh();
    }
    
    public String getTime(){
	// Strips the colon, e.g. "09:05" becomes "0905"; this assumes the label holds only text set by
	// this class.
	return timeLabel.getText().toString().replace(":","");
    }
    
    public void refresh(){
	Calendar c = Calendar.getInstance();
	timeLabel.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
    }
    
    private class TimePickedListener implements TimePickerDialog.OnTimeSetListener{
        
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            timeLabel.setText(String.format("%02d:%02d", hourOfDay, minute));
        }
    }
    
    private class TimePickerPopup implements View.OnClickListener{
        
        @Override
        public void onClick(View v) {
            Calendar c = Calendar.getInstance();
            // The picker opens at the current clock time, not at the time already shown in the
            // label; its 12/24-hour display follows the device setting while the label stays
            // 24-hour.
            TimePickerDialog timePickerDialog = new TimePickerDialog(searchActivity, 
        	    new TimePickedListener(), 
        	    c.get(Calendar.HOUR_OF_DAY), 
        	    c.get(Calendar.MINUTE),
        	    DateFormat.is24HourFormat(searchActivity));
            timePickerDialog.show();
            
        }
    }

}
