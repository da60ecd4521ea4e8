package com.prilatia.handlers;

import android.view.View;
import android.widget.LinearLayout;

import com.fenvario.SearchActivity;
import com.welsavan.R;

/**
 * Two toggles, departure and arrival, of which exactly one is active; it tells the search whether
 * the chosen time is the departure or the arrival time.
 */
public class ArrivalDepartureHandler{
    
    ToggleHandler departure;
    ToggleHandler arrival;
    
    public ArrivalDepartureHandler(SearchActivity searchActivity, LinearLayout arrival_departure_toggle) {
	departure = new ToggleHandler(searchActivity);
	departure.setText(searchActivity.getResources().getString(R.string.departure));
	// Zero width and weight 1 on both toggles give each half of the row.
	departure.getButtonView().setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
	arrival_departure_toggle.addView(departure.getButtonView());
	
	arrival = new ToggleHandler(searchActivity);
	arrival.setText(searchActivity.getResources().getString(R.string.arrival));
	arrival.getButtonView().setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
	arrival_departure_toggle.addView(arrival.getButtonView());
	
	// Each listener takes its own toggle first, so a click activates the clicked one.
	departure.setOnClickListener(new Select(departure, arrival));
	arrival.setOnClickListener(new Select(arrival, departure));
	
	// Departure starts active, so exactly one toggle is active from the start.
	refresh();
    }
    
    /**
     * Makes departure the active choice again.
     */
    public void refresh(){
	departure.setActive();
	arrival.setDeactive();
    }
    
    /**
     * Returns the API's time type, "departure" or "arrival".
     */
    public String getType(){
	// Only a checked arrival toggle means arrival. Anything else, including neither toggle active,
	// reads as departure.
	return arrival.isChecked() ? "arrival" : "departure";
    }
    
    /**
     * Clicking a toggle activates it and deactivates the other one; clicking the active one
     * keeps it active.
     */
    private class Select implements View.OnClickListener{
	ToggleHandler selected;
	ToggleHandler other;
	
	public Select(ToggleHandler selected, ToggleHandler other){
	    this.selected = selected;
	    this.other = other;
	}
	
	@Override
	public void onClick(View v) {
	    selected.setActive();
	    other.setDeactive();
	}
    }

}
