/*
 * Stand-in for the SlidingMenu library, which can't be had here: a small working replacement with
 * the members this app calls. attachToActivity lays it over the activity's content (android.R.id.content)
 * and setMenu inflates the menu layout into it. The menu stays hidden until showMenu, which shows it
 * at the left edge, as wide as the screen less the behind offset, on an opaque background, and dims
 * the uncovered content by the fade degree; a tap there, or showContent, hides it again. There is no
 * sliding, dragging or shadow: the mode, touch mode and shadow settings are accepted and ignored.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	private Activity activity;
	private View menu;
	private int behindOffset;
	private float fadeDegree;

	public SlidingMenu(Context context) {
		super(context);
		setVisibility(GONE);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showContent();
			}
		});
	}

	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		this.activity = activity;
		attach();
	}

	/** Puts this view on top of the activity's content; again after a later setContentView dropped it. */
	private void attach() {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (getParent() != content) {
			if (getParent() != null)
				((ViewGroup) getParent()).removeView(this);
			content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		bringToFront();
	}

	public void setMenu(int layoutResId) {
		if (menu != null)
			removeView(menu);
		menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		if (menu.getBackground() == null) {
			TypedValue value = new TypedValue();
			boolean themed = getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, value, true)
					&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
			menu.setBackgroundColor(themed ? (value.data | 0xff000000) : Color.WHITE);
		}
		// Taps on the menu's own background must not reach this view and close it.
		menu.setClickable(true);
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	public void showMenu() {
		if (activity != null)
			attach();
		if (menu != null)
			menu.getLayoutParams().width = Math.max(0, getResources().getDisplayMetrics().widthPixels - behindOffset);
		setBackgroundColor(Color.argb((int) (fadeDegree * 255), 0, 0, 0));
		setVisibility(VISIBLE);
		requestLayout();
	}

	public void showContent() {
		setVisibility(GONE);
	}

	public boolean isMenuShowing() {
		return getVisibility() == VISIBLE;
	}
}
