/*
 * Wraps an inflated toggle_button layout as a two-state tab with icon, text and two underline
 * strips, tracking its own checked flag instead of using a platform checkable widget. setActive()
 * and setDeactive() set the flag and restyle together, while setChecked() only changes the flag,
 * so callers that need the look updated use the former pair. Clicks do nothing until the owner
 * attaches a listener through setOnClickListener.
 */
package com.prilatia.handlers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvario.SearchActivity;
import com.welsavan.R;

public class ToggleHandler  {
 
    LinearLayout toggle_button;
    SearchActivity searchActivity;
    int defaultColor;
    boolean isChecked = false;
    
    public ToggleHandler(SearchActivity searchActivity) {
	this.searchActivity = searchActivity;
	// Inflated with no parent, so the view has no layout params of its own until the caller sets
	// them and adds it to a container.
	toggle_button  = (LinearLayout) searchActivity.getLayoutInflater().inflate(R.layout.toggle_button, null);
	
	TextView t = (TextView) toggle_button.findViewById(R.id.toggle_text);
	// Taken right after inflation, before any recolouring, so setActive() can restore the layout's
	// original text colour.
	defaultColor =  t.getTextColors().getDefaultColor();
    }
  
    public LinearLayout getButtonView(){
	return toggle_button;
    }
    
    public void setText(String text){ 
	TextView t = (TextView) toggle_button.findViewById(R.id.toggle_text);
	t.setText(text);
    }
    
    public void setActive(){
	isChecked = true;
	TextView t = (TextView) toggle_button.findViewById(R.id.toggle_text);
	t.setTextColor(defaultColor);
	
	View uw = toggle_button.findViewById(R.id.under_line_t);
	View ub = toggle_button.findViewById(R.id.under_line);
	
	ViewGroup.LayoutParams ublp = ub.getLayoutParams();
    	// Heights are in pixels: the active state makes under_line 3 px and under_line_t 1 px, and
    	// setDeactive() swaps the two; setLayoutParams is called again so the changed height
    	// triggers a relayout.
    	ublp.height = 3;
    	ub.setLayoutParams(ublp);
    	
      	ViewGroup.LayoutParams uwlp = uw.getLayoutParams();
    	uwlp.height = 1;
    	uw.setLayoutParams(uwlp);
    	
    }
    
    public void setDeactive(){
	isChecked = false;
	TextView t = (TextView) toggle_button.findViewById(R.id.toggle_text);
	t.setTextColor(toggle_button.getResources().getColor(android.R.color.darker_gray));
	
	View uw = toggle_button.findViewById(R.id.under_line_t);
	View ub = toggle_button.findViewById(R.id.under_line);
	
	ViewGroup.LayoutParams ublp = ub.getLayoutParams();
    	ublp.height = 1;
    	ub.setLayoutParams(ublp);
    	
	
    	ViewGroup.LayoutParams uwlp = uw.getLayoutParams();
    	uwlp.height = 3;
    	uw.setLayoutParams(uwlp);
    	
    }
    
    public boolean isChecked(){
	return isChecked;
    }
    
    /**
     * Changes only the flag; the text colour and underlines keep their previous look.
     */
    public void setChecked(boolean isChecked){
	this.isChecked = isChecked;
    }
    
    public void setOnClickListener(View.OnClickListener l){
	toggle_button.setOnClickListener(l);
    }
    
    public void setIcon(int img){
	ImageView iv = (ImageView) toggle_button.findViewById(R.id.toggle_image);
	iv.setImageResource(img);
    }
    
    public void setTextSizeSmaller(){
	TextView t = (TextView) toggle_button.findViewById(R.id.toggle_text);
	t.setTextAppearance(searchActivity, android.R.style.TextAppearance_Medium);
    }
 
}
