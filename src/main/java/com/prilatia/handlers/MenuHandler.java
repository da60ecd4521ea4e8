/*
 * Sets up the search screen's action bar with custom menu, refresh, favorites and swap buttons,
 * and configures the sliding side menu whose entries lead to the map, history, favorites, search,
 * info, alarms, settings, warnings and a store page. The buttons and most entries call back into
 * SearchActivity. Entries that open another activity first close the side panel with showContent.
 * All wiring happens once in the constructor, and the side entries can only be looked up after
 * setMenu has inflated the menu layout.
 */
package com.prilatia.handlers;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.fenvario.AlarmPopup;
import com.fenvario.InformationView;
import com.fenvario.SearchActivity;
import com.fenvario.SettingsActivity;
import com.fenvario.WarningView;
import com.welsavan.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MenuHandler {
	
	SlidingMenu menu;
	SearchActivity searchActivity;

	public MenuHandler(SearchActivity searchActivity, SlidingMenu menu){
		this.searchActivity = searchActivity;
		// Disables the home icon and title so the custom action_bar layout fills the bar; its
		// buttons are found through getCustomView.
		searchActivity.getSupportActionBar().setDisplayShowCustomEnabled(true);
		searchActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
		searchActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
		searchActivity.getSupportActionBar().setCustomView(R.layout.action_bar);
		
		ImageButton slidemenu = (ImageButton) searchActivity.getSupportActionBar().getCustomView().findViewById(R.id.menu_slidemenu);
		slidemenu.setOnClickListener(new MenuClicked());
		
		ImageButton refresh = (ImageButton) searchActivity.getSupportActionBar().getCustomView().findViewById(R.id.menu_refresh);
		refresh.setOnClickListener(new RefreshClicked());
		
		ImageButton fav = (ImageButton) searchActivity.getSupportActionBar().getCustomView().findViewById(R.id.menu_fav);
		fav.setOnClickListener(new FavClicked());
		
		ImageButton swap = (ImageButton) searchActivity.getSupportActionBar().getCustomView().findViewById(R.id.menu_swap);
		swap.setOnClickListener(new SwapClicked());
		
		// Stored for the MenuClicked and showContent calls made after construction.
		this.menu = menu;
		
		menu.setMode(0);
		menu.setTouchModeAbove(1);        
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(searchActivity, 0);
		menu.setMenu(R.layout.side_menu);
		//Side menu views are inflated by setMenu; the handlers are added after that.
				
		LinearLayout map = (LinearLayout) menu.findViewById(R.id.sidemenu_map);
		map.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0 is the side-menu mode; the location fields pass SET_FROM and SET_TO.
				MenuHandler.this.searchActivity.showEmptyMap(0);					
				
			}
		});
		
		
		LinearLayout history = (LinearLayout) menu.findViewById(R.id.sidemenu_history);
		history.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The side menu passes 0 here, while the action-bar favorites button passes 1 to
				// the same method.
				MenuHandler.this.searchActivity.displayFavoritesAndHistory("HISTORY",0);	
				
			}
			
		});
		
		
		LinearLayout info = (LinearLayout) menu.findViewById(R.id.sidemenu_info);
		info.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the panel before starting the activity means the main content shows, not
				// the open menu, when the user returns.
				MenuHandler.this.menu.showContent();
				Intent intent = new Intent(MenuHandler.this.searchActivity, InformationView.class);
				MenuHandler.this.searchActivity.startActivity(intent);
			}
			
		});
		
		
		
		LinearLayout favorites = (LinearLayout) menu.findViewById(R.id.sidemenu_favorites);
		favorites.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuHandler.this.searchActivity.displayFavoritesAndHistory("FAVORITES",0);	
				
			}
		});
		
		LinearLayout alarms = (LinearLayout) menu.findViewById(R.id.sidemenu_alarm);
		alarms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuHandler.this.menu.showContent();
				Intent intent = new Intent(MenuHandler.this.searchActivity, AlarmPopup.class);
				// The "display" extra is set only when AlarmPopup is opened from this menu entry.
				intent.putExtra("display", true);
				MenuHandler.this.searchActivity.startActivity(intent);
			}
			
		});
		
		LinearLayout settings = (LinearLayout) menu.findViewById(R.id.sidemenu_settings);
		settings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuHandler.this.menu.showContent();
				Intent intent = new Intent(MenuHandler.this.searchActivity, SettingsActivity.class);
				MenuHandler.this.searchActivity.startActivity(intent);
			}
			
		});
		
		LinearLayout search = (LinearLayout) menu.findViewById(R.id.sidemenu_search);
		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuHandler.this.searchActivity.displaySideSearch();
			}
		});
				
		
		LinearLayout warnings = (LinearLayout) menu.findViewById(R.id.sidemenu_warning);
		warnings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuHandler.this.menu.showContent();
				Intent intent = new Intent(MenuHandler.this.searchActivity, WarningView.class);
				MenuHandler.this.searchActivity.startActivity(intent);
			}
			
		});
		
		try{
			// The pro entry and its divider line are made visible here, not in the layout, and are
			// only shown if both lookups succeed.
			LinearLayout pro = (LinearLayout) menu.findViewById(R.id.sidemenu_pro);
			pro.setVisibility(View.VISIBLE);
			menu.findViewById(R.id.line_pro).setVisibility(View.VISIBLE);
			pro.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MenuHandler.this.menu.showContent();
					// Opens the market details page for the listed package through an ACTION_VIEW
					// intent.
					MenuHandler.this.searchActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenvario.noad")));
				}
				
			});
		}
		catch (Exception e) {
			// Failures while setting up the pro item are ignored
		}
	}
	
	/**
	 * Opens the side panel from the action-bar menu button.
	 */
	public class MenuClicked implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			menu.showMenu();
		}    	
	}

	public class FavClicked implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			searchActivity.displayFavoritesAndHistory("FAVORITES",1);
			
		}    	
	}
	
	/**
	 * Delegates to SearchActivity.refresh(); this class keeps no state of its own to reset.
	 */
	public class RefreshClicked implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			searchActivity.refresh();
		}    	
	}
	
	/**
	 * Delegates swapping of the two locations to SearchActivity.swap().
	 */
	public class SwapClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			searchActivity.swap();
		}
	}
}
