/*
 * Lists the saved points or routes from FavoritesAndHistory for one category, such as favorites or
 * history, inside a vertical LinearLayout that onCreateView builds and returns. renewHistory
 * empties that layout and refills it with a new ListView backed by HistoryAdapter, which reads its
 * rows once, when it is constructed; if no rows are stored, a clickable prompt is placed above the
 * empty list. Deleting one row or clearing everything first changes the store, then fades out a
 * view and rebuilds the whole list when the fade ends. setType must set point and type before the
 * view is built, because the adapter, clear and the click handlers compare both with equals().
 */
package com.fenvario;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prilatia.model.FavoritesAndHistory;
import com.prilatia.model.RouteInformation;
import com.prilatia.utilities.GUIHelper;
import com.welsavan.R;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryView extends Fragment implements HistoryAndFavoritesView.HistoryClearable {

	/**
	 * Root view of the fragment. It stays null until onCreateView runs, and until then
	 * renewHistory and clear leave the screen alone.
	 */
	LinearLayout linearLayout;
	/**
	 * Points or routes
	 */
	String point;

	/**
	 * favorites/history
	 */
	String type;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		FavoritesAndHistory.getInstance(getActivity());
		
		linearLayout = new LinearLayout(getActivity());
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// Fills the layout before it is returned, so the first frame already shows either the list
		// or the prompt.
		renewHistory();
		
		return linearLayout;
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		// Rebuilds on every resume so entries saved on another screen appear here. On first
		// creation this means the list is built twice: once in onCreateView and once here.
		renew();
	}
	


	@Override
	public void clear() {
		// Only the exact value "POINT" deletes from the point store; any other value clears the
		// route store. type picks the category to delete in both cases.
		if (point.equals("POINT")) {
			FavoritesAndHistory.deleteAll(getActivity(), type);
		}
		else {
			FavoritesAndHistory.deleteAllRoute(getActivity(), type);
		}
		if(linearLayout != null) {
			// Child 0 is the prompt when the list was empty, otherwise the ListView. Only that
			// child fades, and renew then replaces every child. If the layout has no children,
			// nothing fades and nothing is rebuilt.
			View firstChild = linearLayout.getChildAt(0);
			if(firstChild != null) {
				ObjectAnimator fadeOut = ObjectAnimator.ofFloat(firstChild, "alpha", 1f, 0f);
				fadeOut.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						// Rebuilding after the fade replaces the faded view with a list read again
						// from the store, which is now empty.
						renew();
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				fadeOut.start();
			}
		}
	}
	
	@Override
	public void renew() {
		renewHistory();
	}
	
	public void renewHistory() {
		if(linearLayout != null) {
			// Clearing first keeps repeated calls from stacking one list on top of another.
			linearLayout.removeAllViews();
			try {
				ListView l = new ListView(getActivity());
				HistoryAdapter historyAdapter = new HistoryAdapter();
				l.setAdapter(historyAdapter);
				// The adapter loads its data only in its constructor, so any later change to the
				// store needs a new adapter. That is why renew rebuilds everything rather than
				// refreshing the list.
				int count = historyAdapter.getCount();
				if (count == 0) {
					TextView textView = new TextView(getActivity());
					textView.setText(getActivity().getString(R.string.add));
					textView.setGravity(android.view.Gravity.CENTER);
					textView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
					textView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Only favorite points open a search for a new point. In every other
							// case, tapping the prompt closes the host activity.
							if(type.equals("FAVORITES") && point.equals("POINT")) {
								Intent intent = new Intent(getActivity(), SideSearchActivity.class);
								// The request is started on the activity, so its result goes to
								// the activity and not to this fragment.
								getActivity().startActivityForResult(intent, 1);
							}
							else {
								getActivity().finish();
							}
						}
					});
					linearLayout.addView(textView);
				}
				// The ListView is added even when it is empty, so it sits under the prompt.
				linearLayout.addView(l);
			}
			catch (Exception e) {
			}
		}
		
	}

	/**
	 * Both values are read again on every rebuild and click, so a change made after creation takes
	 * effect at the next renew.
	 */
	public void setType(String point, String type) {
		this.point = point;
		this.type = type;
	}
	
	private class HistoryAdapter extends ArrayAdapter<JSONObject> {

		public HistoryAdapter() {
			// Picks the data source once: points when point is "POINT", otherwise routes, both
			// filtered by type.
			super(HistoryView.this.getActivity(), R.layout.single_history, HistoryView.this.point.equals("POINT") ? FavoritesAndHistory.getPoints(HistoryView.this.getActivity(), HistoryView.this.type) : FavoritesAndHistory.getRoutes(HistoryView.this.getActivity(), HistoryView.this.type));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final JSONObject item = getItem(position);
			
			View view = getLayoutInflater(getArguments()).inflate(HistoryView.this.point.equals("POINT") ? R.layout.single_history : R.layout.single_history_route , null, false);
			
			if (HistoryView.this.point.equals("POINT")) {
				TextView t = (TextView) view.findViewById(R.id.history_name);
				try {
					t.setText(item.getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				t.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The third argument is true for history entries and false for favorites.
						GUIHelper.showLocationSelect(getActivity(), item, !HistoryView.this.type.equals("FAVORITES"), false);
					}
				});
					
				ImageButton map = (ImageButton) view.findViewById(R.id.history_map);
				map.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Intent intent = new Intent(getActivity(), RouteMapView.class);
						// Sends the point as a JSON string together with RouteInformation.POINT as
						// the index for the map screen.
						intent.putExtra("point", item.toString());
						intent.putExtra("index", RouteInformation.POINT);
						getActivity().startActivityForResult(intent, 1);
					}
				});
			}
			else {
				TextView tf = (TextView) view.findViewById(R.id.history_from);
				TextView tt = (TextView) view.findViewById(R.id.history_to);
				try {
					// A route item needs "from" and "to" objects, each with a "name". If a key is
					// missing, the stack trace is printed and the row keeps its layout text.
					JSONObject fromObj = item.getJSONObject("from");
					JSONObject toObj = item.getJSONObject("to");
					tf.setText(fromObj.getString("name"));
					tt.setText(toObj.getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				LinearLayout t = (LinearLayout) view.findViewById(R.id.history_route_click);
				t.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GUIHelper.showRouteSelect(getActivity(), item, !HistoryView.this.type.equals("FAVORITES"));
					}
				});
			}
			ImageButton deleteButton = (ImageButton) view.findViewById(R.id.history_delete);
			final View row = view;
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Deletes by the item's "id" from the point or route store. If "id" is
						// missing, the exception is caught and the row does not fade.
						if (HistoryView.this.point.equals("POINT"))	
							FavoritesAndHistory.deleteID(getActivity(), item.getLong("id"));
						else
							FavoritesAndHistory.deleteIDRoute(getActivity(), item.getLong("id"));
						
						// Only this row fades; renew then rebuilds the whole list from the store.
						ObjectAnimator fadeOut = ObjectAnimator.ofFloat(row, "alpha", 1f, 0f);
						fadeOut.addListener(new Animator.AnimatorListener() {
							
							@Override
							public void onAnimationStart(Animator animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animator animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animator animation) {
								
								renew();
							}
							
							@Override
							public void onAnimationCancel(Animator animation) {
							}
						});
						fadeOut.start();
						
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return view;
		}

	}
}
