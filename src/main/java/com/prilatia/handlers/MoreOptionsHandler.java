/*
 * Builds two mutually exclusive transport toggles, bus and cycle, into a caller-supplied row,
 * wires a checkbox that shows or hides an extra options panel, and turns the panel's spinners into
 * request strings. cycle() and noncycle() do the switching: each activates one toggle, deactivates
 * the other, enables the spinners that apply and grays the labels of those that do not. refresh()
 * returns everything to the bus defaults and needs every view already looked up, which is why the
 * constructor calls it last.
 */
package com.prilatia.handlers;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvario.SearchActivity;
import com.welsavan.R;

public class MoreOptionsHandler{
    
    ToggleHandler bus;
    ToggleHandler cycle;
    ToggleButton toggle;
    LinearLayout content;
    
    Spinner roadSpeed;
    Spinner roadType;
    Spinner cycleType;
    
    TextView roadTypeText;
    TextView roadSpeedText;
    TextView cycleTypeText;
    
    int defaultColor;
    
    public MoreOptionsHandler(SearchActivity searchActivity, final LinearLayout moreTypes) {
	bus = new ToggleHandler(searchActivity); 
	bus.setText(searchActivity.getResources().getString(R.string.bus));
	bus.setIcon(R.drawable.bus);
	// Width 0 with weight .2 sizes the toggle from the parent LinearLayout's spare space rather
	// than from its content, when that parent lays out horizontally.
	bus.getButtonView().setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, .2f));
	bus.setTextSizeSmaller();
	bus.setActive();
	moreTypes.addView(bus.getButtonView());
	
	    cycle = new ToggleHandler(searchActivity); 
	    cycle.setText(searchActivity.getResources().getString(R.string.cycle));
	    cycle.setIcon(R.drawable.bicycle);
	    cycle.getButtonView().setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, .2f));
	    cycle.setTextSizeSmaller();
	    cycle.setDeactive();
	    
	    moreTypes.addView(cycle.getButtonView());
	   
	    toggle = (ToggleButton) searchActivity.findViewById(R.id.more_options_toggle);
	    content = (LinearLayout) searchActivity.findViewById(R.id.moreoptions_content);
	    
	    // refresh() later unchecks the toggle and hides the panel, so the panel starts invisible
	    // whichever order these two lines run in.
	    toggle.setOnCheckedChangeListener(new MoreOptionsToggleChange(content));
	    content.setVisibility(View.INVISIBLE);
	    
	    bus.setOnClickListener(new NonCycle(bus));
	    cycle.setOnClickListener(new Cycle());
	    
	    roadSpeed = (Spinner) searchActivity.findViewById(R.id.road_speed_spinner);
	    roadType = (Spinner) searchActivity.findViewById(R.id.road_type_spinner);
	    cycleType = (Spinner) searchActivity.findViewById(R.id.cycle_type_spinner);
	    
	    roadTypeText  =  (TextView) searchActivity.findViewById(R.id.road_type_text);
	    roadSpeedText = (TextView) searchActivity.findViewById(R.id.walk_speed);
	    cycleTypeText = (TextView) searchActivity.findViewById(R.id.cycle_type);
	    
	    // Captured before refresh() runs, because noncycle() grays cycleTypeText; read afterwards
	    // it would record the gray instead of the colour used to re-enable labels.
	    defaultColor = cycleTypeText.getTextColors().getDefaultColor();
	    
	    refresh();
    }
    
    /**
     * Resets to bus mode with walking-speed position 1 (which getWalkingSpeed turns into "70") and
     * the first route and cycle entries, then collapses the panel.
     */
    public void refresh(){
        noncycle();
        bus.setActive();
        
        roadType.setEnabled(true);
        roadSpeed.setEnabled(true);
        
        roadSpeed.setSelection(1);
        roadType.setSelection(0);
        
        cycleType.setSelection(0);
        
        content.setVisibility(View.INVISIBLE);
        // setChecked fires MoreOptionsToggleChange only when the state actually changes; the
        // explicit INVISIBLE above covers a toggle that was already unchecked.
        toggle.setChecked(false);
    }
	
    public void cycle(){
	cycle.setActive();
	
	cycleType.setEnabled(true);
	roadType.setEnabled(false);
	roadSpeed.setEnabled(false);
	
	cycleTypeText.setTextColor(defaultColor);
	roadSpeedText.setTextColor(roadSpeedText.getResources().getColor(android.R.color.darker_gray));
	roadTypeText.setTextColor( roadTypeText.getResources().getColor(android.R.color.darker_gray));

	
	bus.setDeactive();
    }
    
    public void noncycle(){
	 cycle.setDeactive();
	 
	 cycleType.setEnabled(false);
	 roadType.setEnabled(true);
	 roadSpeed.setEnabled(true);
	 
	 bus.setActive();
	 
	 cycleTypeText.setTextColor(cycleTypeText.getResources().getColor(android.R.color.darker_gray));
	 roadSpeedText.setTextColor(defaultColor);
	 roadTypeText.setTextColor( defaultColor);
    }
    
    /**
     * Maps the spinner position to a fixed number returned as text, e.g. position 3 gives "200";
     * any other position, including -1 when nothing is selected, keeps the 70 default.
     */
    public String getWalkingSpeed(){
	int selectedItemPosition = roadSpeed.getSelectedItemPosition();
	int speed = 70;
	switch(selectedItemPosition){
	case 0: speed = 40; break;
	case 1: speed = 70; break;
	case 2: speed = 100; break;
	case 3: speed = 200; break;
	case 4: speed = 300; break;
	}
	return "" + speed;
    }
    
    /**
     * Same pattern: position 2 yields "least_walking", and unlisted positions fall back to
     * "default".
     */
    public String getRouteType(){
	int selectedItemPosition = roadType.getSelectedItemPosition();
	String type = "default";
	switch(selectedItemPosition){
	case 0: type = "default"; break;
	case 1: type = "fastest"; break;
	case 2: type = "least_walking"; break;
	case 3: type = "least_transfers"; break;
	    
	}
	return type;
    }
    
    /**
     * Relies on bus and cycle staying exclusive: whenever the bus flag is false the answer is
     * "cycle", whatever the cycle flag holds.
     */
    public String getTransportTypes(){
	return bus.isChecked() ? "bus" : "cycle";
    }
    
    /**
     * Position 0 or any unlisted position gives "kleroweighted"; e.g. position 1 gives
     * "klerotarmac".
     */
    public String getCycleType(){
	int selectedItemPosition = cycleType.getSelectedItemPosition();
	String type = "kleroweighted";
	switch(selectedItemPosition){
	case 0: type = "kleroweighted"; break;
	case 1: type = "klerotarmac"; break;
	case 2: type = "klerosand"; break;
	case 3: type = "kleroshortest"; break;
	}
	return type;
    }
    
   public static class MoreOptionsToggleChange implements CompoundButton.OnCheckedChangeListener{
	    LinearLayout content;
	    
	    public MoreOptionsToggleChange(LinearLayout content){
		this.content = content;
	    }

	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		 content.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
	    }
	    
	}
   
   private class Cycle implements View.OnClickListener{

	@Override
	public void onClick(View v) {
	    // Clicking cycle while it is off switches to cycle mode and clicking it while on switches
	    // back to bus, so a click never leaves both toggles off.
	    if(!cycle.isChecked()){
               cycle();
	    }else{
		noncycle();
	    }
	    
	}
   }
   
   private class NonCycle implements View.OnClickListener{
       ToggleHandler t;
       
       public NonCycle(ToggleHandler t){
	   this.t = t;
       }

	@Override
	public void onClick(View v) {
	    // A click on the already active bus toggle does not just deselect it but switches to cycle
	    // mode, keeping one mode selected.
	    if(!t.isChecked()){
		t.setActive();
		noncycle();
	    }else{
		cycle();
	    }
	    
	}
   }

}
