/*
 * Shows a vertical list of address or stop JSON objects and opens follow-up screens from each row.
 * In FAVORITES mode the stored stops from FavoritesAndHistory are reloaded when the view is built
 * and on every resume, an empty list gets a tap-to-search prompt, and each row gets a delete
 * button. Other modes stay blank until a caller passes data to renewAddressView. renewAddressView
 * appends to the shared address list, so callers that want a replacement must call clearList
 * first, as renewAddressWithFavoritesView does. The HistoryClearable methods clear and renew let a
 * host screen wipe or refresh the list.
 */
package com.fenvario;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prilatia.model.FavoritesAndHistory;
import com.prilatia.model.JSONHandler;
import com.prilatia.model.RouteInformation;
import com.prilatia.utilities.GUIHelper;
import com.welsavan.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When the system recreates this fragment it uses the no-argument constructor, so addressType
 * returns to true and type to SEARCH unless they are set again.
 */
@SuppressLint("ValidFragment")
public class AddressView extends Fragment implements  HistoryAndFavoritesView.HistoryClearable {

	/**
	 * Stays null until onCreateView runs, and renewAddressView does nothing while it is null.
	 */
	LinearLayout linearLayout = null;
	/**
	 * False adds the stop-info button to each row and can change the last argument given to
	 * showLocationSelect.
	 */
	boolean addressType = true;
	/**
	 * Only "FAVORITES" is tested, so any other value behaves like SEARCH.
	 */
	String type = "SEARCH";
	/**
	 * Grows with every renewAddressView call until clearList empties it.
	 */
	ArrayList<JSONObject> address = new ArrayList<JSONObject>();


	public AddressView(boolean addressType)
	{
		this.addressType=addressType;
	}
	public AddressView()
	{
		this(true);
	}
	
	
	/**
	 * Stored favourites are read again on each resume, so stops saved or deleted while another
	 * activity was in front appear here.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if(type!=null  && type.equals("FAVORITES"))
		{
			renewAddressWithFavoritesView();
		}
		
		
	}
	
	/**
	 * Must be called before onCreateView for the first build to use it.
	 */
	public void setType(String t)
	{
		type =t;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		linearLayout = new LinearLayout(getActivity());
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// For other types the layout starts empty and waits for renewAddressView.
		if(type!=null  && type.equals("FAVORITES"))
		{
			renewAddressWithFavoritesView();
		}
		return linearLayout;
	}
	
	public void clearList()
	{
		address.clear();
	}

	/**
	 * Clearing first makes the reload replace the rows rather than add the stored stops a second
	 * time.
	 */
	public void renewAddressWithFavoritesView()
	{
		
		clearList();
		renewAddressView(FavoritesAndHistory.getStops(getActivity()));
		
	}
	
	/**
	 * Needs a built layout and a non-null list, otherwise nothing changes. Items are appended, so
	 * with 2 rows shown, a call with 3 items shows 5.
	 */
	public void renewAddressView(ArrayList<JSONObject> address) {
		if (linearLayout != null && address != null) {
			linearLayout.removeAllViews();
			this.address.addAll(address);

			try {
				
				ListView l = new ListView(getActivity());
				// The adapter gets a copy, so a later clearList does not empty a list that is
				// already on screen.
				AddressAdapter addressAdapter = new AddressAdapter(new ArrayList<JSONObject>(this.address));
				l.setAdapter(addressAdapter);
				int count = addressAdapter.getCount();
				// The prompt sits above the empty ListView, which is still added below.
				if(count==0 && type!=null  && type.equals("FAVORITES"))
				{
					TextView textView = new TextView(getActivity());
					textView.setText(getActivity().getString(R.string.add));
					textView.setGravity(Gravity.CENTER);
					textView.setTextAppearance(getActivity(),android.R.style.TextAppearance_Large);
					textView.setOnClickListener(new View.OnClickListener()  {
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), SideSearchActivity.class);
							// Started from the activity, so the result with request code 1 goes to
							// the activity, not to this fragment.
							getActivity().startActivityForResult(intent,1);
						}

					});
					linearLayout.addView(textView);
					
				}

				linearLayout.addView(l);
				
			} catch (Exception e) {
				try {
					EasyTracker tracker = EasyTracker.getInstance(getActivity());
					tracker.send(MapBuilder.createException("AddressView126"+e.getMessage(), false).build());
				} catch (Exception e2) {

				}
			}

		}
	}

	/**
	 * Does nothing when no row or prompt is shown. Otherwise every stored stop is deleted at once,
	 * and only the fade of the first child waits, with the reload running when the fade ends.
	 */
	@Override
	public void clear() {
		if(linearLayout!=null){
			View firstChild = linearLayout.getChildAt(0);
			if(firstChild!=null)
			{
				FavoritesAndHistory.deleteAllStop(getActivity());
				ObjectAnimator fadeOut = ObjectAnimator.ofFloat(firstChild, "alpha", 1.0f,0.0f);
				fadeOut.addListener(new AnimatorListenerAdapter() {
					public void onAnimationEnd(Animator animation) {
						renewAddressWithFavoritesView();
					}
				});
			    fadeOut.start();
			}
		}
	}
	/**
	 * Passing null makes renewAddressView return without changing anything.
	 */
	@Override
	public void renew() {
		renewAddressView(null);
	}

	
	
	/**
	 * Each getView call inflates a new row and ignores convertView.
	 */
	private class AddressAdapter extends ArrayAdapter<JSONObject> {
		public AddressAdapter(ArrayList<JSONObject> address) {
			super(getActivity(), R.layout.single_address, address);
		}
		
		public View getView(int position, View convertView,ViewGroup parent) {

			final JSONObject item = getItem(position);
			LayoutInflater inflater = getLayoutInflater(getArguments());
			final View view = inflater.inflate(R.layout.single_address, null, false);
			TextView t = (TextView) view.findViewById(R.id.address_name);
			
			try {
				String stopHTML;
				// Favourite rows show the name and a bold shortCode. A missing key leaves the row
				// text empty.
				if(type!=null  && type.equals("FAVORITES"))
				{
					stopHTML=item.getString("name")+"<br><b>" + item.getString("shortCode")+"</b>";
				}else
				{
					stopHTML = JSONHandler.getStopHTML(item); 
				}

				t.setText(Html.fromHtml(stopHTML));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The stop-info button appears only when addressType is false.
			if (!addressType) {
				ImageButton stopinfo = (ImageButton) view.findViewById(R.id.stop_info);
				stopinfo.setVisibility(View.VISIBLE);
				stopinfo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), StopInformationView.class);
						try {
							// Code lookup order is details.code, then details' non-empty shortCode,
							// then item code, shortCode, and non-empty code_short; with none of
							// these nothing is started.
							if (item.has("details")) {
								JSONObject details = item.getJSONObject("details");
								if (details.has("code")) {
									intent.putExtra("code", details.getString("code"));
								} else if (details.has("shortCode") && details.getString("shortCode").length() > 0) {
									intent.putExtra("code",details.getString("shortCode"));
								} else {
									return;
								}
							} else if (item.has("code")) {
								intent.putExtra("code",item.getString("code"));

							} else if (item.has("shortCode")) {
								intent.putExtra("code",item.getString("shortCode"));
							} else if (item.has("code_short") && item.getString("code_short").length() > 0) {
								intent.putExtra("code",item.getString("code_short"));
							} else {
								return;
							}
						} catch (Exception e) {
						}
						// Also reached when a lookup above throws, and then the intent carries no
						// code extra.
						getActivity().startActivityForResult(intent,1);

					}

				});
			}
			t.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The last argument is true only when addressType is false and type is not
					// FAVORITES.
					GUIHelper.showLocationSelect(getActivity(),item, true,!(addressType || type.equals("FAVORITES")));
				}
			});
			
			ImageButton map = (ImageButton) view.findViewById(R.id.address_map);
			map.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), RouteMapView.class);
					// The whole item goes as JSON text, marked with RouteInformation.POINT.
					intent.putExtra("point", item.toString());
					intent.putExtra("index", RouteInformation.POINT);
					getActivity().startActivityForResult(intent,1);
				}
			});

			
			if(type!=null  && type.equals("FAVORITES") )
			{
				ImageButton deleteButton = (ImageButton) view.findViewById(R.id.address_delete);
				deleteButton.setVisibility(View.VISIBLE);
				final View row = view;
				deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							// The stored stop is deleted before the fade starts, and the reload
							// after the fade rebuilds every row. If the item has no id, the error
							// is printed and nothing is deleted.
							FavoritesAndHistory.deleteIDStop(getActivity(), item.getLong("id"));
							ObjectAnimator fadeOut = ObjectAnimator.ofFloat(row, "alpha", 1.0f,0.0f);
							fadeOut.addListener(new AnimatorListenerAdapter() {
								public void onAnimationEnd(Animator animation) {
									renewAddressWithFavoritesView();
								}
							});
						    fadeOut.start();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			}

			return view;
		}

	};

	

}
