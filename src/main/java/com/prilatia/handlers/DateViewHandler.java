package com.prilatia.handlers;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.fenvario.SearchActivity;

import java.util.Calendar;

/**
 * Keeps the search date in a label as dd.MM.yyyy and lets the user change it with a date picker.
 */
public class DateViewHandler{
    
    public TextView dateLabel;
    public SearchActivity searchActivity;

    public DateViewHandler(TextView dateLabel, SearchActivity searchActivity) {
	this.dateLabel = dateLabel;
	this.searchActivity = searchActivity;
	
	dateLabel.setOnClickListener(new DatePickerPopup());
	refresh();
    }
    
    public String getDate(){
	// Reorders the "dd.MM.yyyy" label, so "05.03.2014" becomes "20140305".
	String[] parts = dateLabel.getText().toString().split("\\.");
	// Expects exactly three dot-separated parts. Any other label text throws
	// ArrayIndexOutOfBoundsException.
	return parts[2] + parts[1] + parts[0];
    }
    
    /**
     * Shows today's date as zero-padded "dd.MM.yyyy", which getDate depends on.
     */
    public void refresh(){
	Calendar c = Calendar.getInstance();
	showDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }
    
    /**
     * The month is zero-based, as Calendar and the picker give it.
     */
    private void showDate(int year, int month, int day){
	// %02d keeps day and month two digits. Year 2014, month 2, day 5 shows as 05.03.2014.
	dateLabel.setText(String.format("%02d.%02d.%04d", day, month + 1, year));
    }
    
    private class DatePickedListener implements DatePickerDialog.OnDateSetListener{
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    // monthOfYear is zero-based, as showDate expects.
	    showDate(year, monthOfYear, dayOfMonth);
	}
    }
    
    private class DatePickerPopup implements View.OnClickListener{
	
	@Override
	public void onClick(View v) {
	    // The picker always opens at today's date, not at the date already shown in the
	    // label.
	    Calendar c = Calendar.getInstance();
	    DatePickerDialog datePickerDialog = new DatePickerDialog(searchActivity, 
		new DatePickedListener(), 
		c.get(Calendar.YEAR), 
		c.get(Calendar.MONTH),
		c.get(Calendar.DAY_OF_MONTH));
	    datePickerDialog.show();
	    
	}
    }

}
