/*
 * Builds the option dialogs that let a user save a location, route or line as a favorite through
 * FavoritesAndHistory, or send a location or route back to SearchActivity as search input. Each
 * save handler starts with res at -1, so both an exception, which is reported to Google Analytics,
 * and a negative return value produce the failure toast. The "set" options pack the JSON into a
 * fresh SearchParameters. returnToMain then hands it back as this activity's result, using the
 * matching SET_* code, and finishes the activity.
 */
package com.prilatia.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilatia.model.FavoritesAndHistory;
import com.prilatia.model.SearchParameters;
import com.fenvario.SearchActivity;
import com.welsavan.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import org.json.JSONObject;

public class GUIHelper {

	/**
	 * Each dialog option calls a FavoritesAndHistory save method or passes obj back to
	 * SearchActivity as the from or to value. The two save rows and their divider lines are made
	 * visible only when their flag is true; the set_from and set_to rows are always wired.
	 */
	public static void showLocationSelect(final Activity activity, final JSONObject obj, final boolean saveAsFavorite, final boolean saveStop) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final LayoutInflater inflater = activity.getLayoutInflater();
		final ScrollView opts = (ScrollView) inflater.inflate(R.layout.location_options, null);
		builder.setView(opts);
		// The dialog is created before the click listeners are attached, because each listener
		// captures it so that it can dismiss it.
		final AlertDialog dialog = builder.create();
		dialog.show();
		TextView saveAsFav = (TextView) opts.findViewById(R.id.save_as_fav);
		if (saveAsFavorite) {
			saveAsFav.setVisibility(View.VISIBLE);
			opts.findViewById(R.id.save_as_fav_line).setVisibility(View.VISIBLE);
		}
		saveAsFav.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// If savePoint throws, res stays -1 and the failure toast is shown. Any value of 0
				// or more counts as success.
				long res = -1;
				try {
					// "FAVORITES" is passed as the list the point is stored under; the route saves
					// below use the same value.
					res = FavoritesAndHistory.savePoint(activity, obj, "FAVORITES");
				} catch (Exception e) {
					EasyTracker.getInstance(activity).send(MapBuilder.createException("id=16;" + e.getMessage(), false).build());
				}
				dialog.dismiss();
				if (res < 0) {
					Toast.makeText(activity, activity.getString(R.string.ADD_FAVORITE_FAILED), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, activity.getString(R.string.ADD_FAVORITE_SUCCESS), Toast.LENGTH_SHORT).show();
				}
			}
		});
		TextView saveAsStop = (TextView) opts.findViewById(R.id.save_as_stop);
		if (saveStop) {
			saveAsStop.setVisibility(View.VISIBLE);
			opts.findViewById(R.id.save_as_stop_line).setVisibility(View.VISIBLE);
		}
		saveAsStop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				long res = -1;
				try {
					// saveStop takes no list name, unlike savePoint and saveRoute.
					res = FavoritesAndHistory.saveStop(activity, obj);
				} catch (Exception e) {
					EasyTracker.getInstance(activity).send(MapBuilder.createException("id=16;" + e.getMessage(), false).build());
				}
				dialog.dismiss();
				if (res < 0) {
					Toast.makeText(activity, activity.getString(R.string.ADD_FAVORITE_FAILED), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, activity.getString(R.string.ADD_FAVORITE_SUCCESS), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		final TextView setFrom = (TextView) opts.findViewById(R.id.set_from);
		setFrom.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// Only the from end is filled; the to end of this SearchParameters is left as the
				// constructor sets it.
				SearchParameters sp = new SearchParameters();
				sp.setFrom(obj);
				// The set value matches the result code passed to returnToMain: SET_FROM, SET_TO,
				// or SET_BOTH for a whole route.
				sp.setSet(SearchActivity.SET_FROM);
				closeAlertDialogAndReturnToMain(dialog, activity, SearchActivity.SET_FROM, sp);
				
			}
		});
		final TextView setTo = (TextView) opts.findViewById(R.id.set_to);
		setTo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SearchParameters sp = new SearchParameters();
				sp.setTo(obj);
				sp.setSet(SearchActivity.SET_TO);
				closeAlertDialogAndReturnToMain(dialog, activity, SearchActivity.SET_TO, sp);
				
			}
		});
	}

	/**
	 * Dismisses the dialog before finishing the activity, then delegates to returnToMain.
	 */
	public static void closeAlertDialogAndReturnToMain(AlertDialog dialog, Activity activity, int set, SearchParameters sp) {
		dialog.dismiss();
		returnToMain(activity, set, sp);
	}

	/**
	 * The result code equals set, so the receiving activity can tell SET_FROM, SET_TO and SET_BOTH
	 * apart by resultCode alone. SearchParameters must be Parcelable or Serializable for putExtra
	 * to accept it.
	 */
	public static void returnToMain(Activity activity, int set, SearchParameters sp) {
		Intent intent = new Intent(activity, SearchActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(SearchParameters.SEARCH_PARAMETERS_KEY, sp);
		activity.setResult(set, intent);
		// finish() comes after setResult, so the intent is delivered as the result to the activity
		// that started this one for a result.
		activity.finish();
	}

	/**
	 * Returns the dialog without showing it, so the caller must call show(). It displays an
	 * indeterminate spinner and can be cancelled with the back key.
	 */
	public static ProgressDialog createProgressDialog(String text, final Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(text);
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		return progressDialog;
	}
	
	/**
	 * obj must hold JSON objects under "from" and "to". When saveAsFavorite is false, no dialog is
	 * shown and the route is returned at once with SET_BOTH. If "to" is missing, from is already
	 * set when getJSONObject throws, so the error is reported as id=18 and returnToMain still runs
	 * with a partly filled SearchParameters.
	 */
	public static void showRouteSelect(final Activity activity, final JSONObject obj, final boolean saveAsFavorite) {
		if (!saveAsFavorite) {
			SearchParameters sp = new SearchParameters();
			try {
				sp.setFrom(obj.getJSONObject("from"));
				sp.setTo(obj.getJSONObject("to"));
				sp.setSet(SearchActivity.SET_BOTH);
			} catch (Exception e) {
				EasyTracker.getInstance(activity).send(MapBuilder.createException("id=18;" + e.getMessage(), false).build());
			}
			returnToMain(activity, SearchActivity.SET_BOTH, sp);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			final LayoutInflater inflater = activity.getLayoutInflater();
			final ScrollView opts = (ScrollView) inflater.inflate(R.layout.route_options, null);
			builder.setView(opts);
			final AlertDialog dialog = builder.create();
			dialog.show();
			final TextView saveAsFav = (TextView) opts.findViewById(R.id.save_as_fav);
			saveAsFav.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					long res = -1;
					try {
						// Both getJSONObject calls are inside the try block, so a missing "from"
						// or "to" key reports id=17 and shows the failure toast instead of
						// crashing.
						res = FavoritesAndHistory.saveRoute(activity, obj.getJSONObject("from"), obj.getJSONObject("to"), "FAVORITES");
					} catch (Exception e) {
						EasyTracker.getInstance(activity).send(MapBuilder.createException("id=17;" + e.getMessage(), false).build());
					}
					dialog.dismiss();
					if (res < 0) {
						Toast.makeText(activity, activity.getString(R.string.ADD_FAVORITE_FAILED), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity, activity.getString(R.string.ADD_FAVORITE_SUCCESS), Toast.LENGTH_SHORT).show();
					}
				}
			});
			final TextView setRoute = (TextView) opts.findViewById(R.id.set_route);
			setRoute.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					SearchParameters sp = new SearchParameters();
					try {
						sp.setFrom(obj.getJSONObject("from"));
						sp.setTo(obj.getJSONObject("to"));
						sp.setSet(SearchActivity.SET_BOTH);
					} catch (Exception e) {
						EasyTracker.getInstance(activity).send(MapBuilder.createException("id=18;" + e.getMessage(), false).build());
					}
					// This runs even when the JSON lookup above failed, returning whatever the
					// SearchParameters holds by then.
					closeAlertDialogAndReturnToMain(dialog, activity, SearchActivity.SET_BOTH, sp);
				}
			});
		}
	}
	
	/**
	 * Offers three saves built from the current search parameters: the whole route, only the from
	 * point, or only the to point. Each option reports failures under its own id (19, 20 and 21).
	 */
	public static void showSaveFavorite(final Activity activity, final SearchParameters params) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final LayoutInflater inflater = activity.getLayoutInflater();
		final ScrollView opts = (ScrollView) inflater.inflate(R.layout.favorite_options, null);
		builder.setView(opts);
		final AlertDialog dialog = builder.create();
		dialog.show();
		final TextView saveRoute = (TextView) opts.findViewById(R.id.save_route_as_fav);
		FavoritesAndHistory.getInstance(activity);
		saveRoute.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				long res = -1;
				try {
					res = FavoritesAndHistory.saveRoute(activity, params.getFrom(), params.getTo(), "FAVORITES");
				} catch (Exception e) {
					EasyTracker.getInstance(activity).send(MapBuilder.createException("id=19;" + e.getMessage(), false).build());
				}
				dialog.dismiss();
				if (res < 0) {
					Toast.makeText(activity, activity.getString(R.string.ADD_FAVORITE_FAILED), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, activity.getString(R.string.ADD_FAVORITE_SUCCESS), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		final TextView saveFrom = (TextView) opts.findViewById(R.id.save_from_as_fav);
		saveFrom.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				long res = -1;
				try {
					res = FavoritesAndHistory.savePoint(activity, params.getFrom(), "FAVORITES");
				} catch (Exception e) {
					EasyTracker.getInstance(activity).send(MapBuilder.createException("id=20;" + e.getMessage(), false).build());
				}
				dialog.dismiss();
				if (res < 0) {
					Toast.makeText(activity, activity.getString(R.string.ADD_FAVORITE_FAILED), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, activity.getString(R.string.ADD_FAVORITE_SUCCESS), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		final TextView saveTo = (TextView) opts.findViewById(R.id.save_to_as_fav);
		saveTo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				long res = -1;
				try {
					res = FavoritesAndHistory.savePoint(activity, params.getTo(), "FAVORITES");
				} catch (Exception e) {
					EasyTracker.getInstance(activity).send(MapBuilder.createException("id=21;" + e.getMessage(), false).build());
				}
				dialog.dismiss();
				if (res < 0) {
					Toast.makeText(activity, activity.getString(R.string.ADD_FAVORITE_FAILED), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, activity.getString(R.string.ADD_FAVORITE_SUCCESS), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Saves item through FavoritesAndHistory.saveLine. Unlike the other dialogs, this one is shown
	 * only after its listener is attached.
	 */
	public static void showSaveLine(final Activity activity, final JSONObject item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final LayoutInflater inflater = activity.getLayoutInflater();
		final ScrollView opts = (ScrollView) inflater.inflate(R.layout.line_options, null);
		builder.setView(opts);
		final AlertDialog dialog = builder.create();
		final TextView saveLine = (TextView) opts.findViewById(R.id.save_line_as_fav);
		FavoritesAndHistory.getInstance(activity);
		saveLine.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				long res = -1;
				try {
					res = FavoritesAndHistory.saveLine(activity, item);
				} catch (Exception e) {
					// The exception message is prefixed with a fixed tag so these reports can be
					// told apart from the id-numbered ones above.
					EasyTracker.getInstance(activity).send(MapBuilder.createException("GUIHelper358;" + e.getMessage(), false).build());
				}
				dialog.dismiss();
				if (res < 0) {
					Toast.makeText(activity, activity.getString(R.string.ADD_FAVORITE_FAILED), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, activity.getString(R.string.ADD_FAVORITE_SUCCESS), Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialog.show();
	}
}
