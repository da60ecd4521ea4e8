/*
 * Shows a list of transit lines in a fragment whose vertical LinearLayout is built in code and
 * rebuilt on every refresh. In "FAVORITES" mode the rows come from FavoritesAndHistory and are
 * reloaded on creation, on resume, after clearing and after each single delete. In "SEARCH" mode
 * rows arrive only through renewLineView from the caller. Each refresh empties the layout, appends
 * the new records to the lines field and gives a copy of it to a LineAdapter, which inflates one
 * row per record with map and info buttons that start other activities. Delete and clear fade the
 * affected view and reload favorites when the fade ends.
 */
package com.fenvario;

import android.animation.Animator;
import android.animation.ObjectAnimator;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prilatia.model.FavoritesAndHistory;
import com.prilatia.model.RouteInformation;
import com.prilatia.utilities.GUIHelper;
import com.welsavan.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements HistoryAndFavoritesView.HistoryClearable through clear and renew. setType has to be
 * called before onCreateView for favorites to load at creation, because type decides both the
 * loading and the row layout.
 */
public class LineView extends Fragment implements HistoryAndFavoritesView.HistoryClearable {


    /**
     * Root of the fragment's view; it is null until onCreateView, and renewLineView does nothing
     * while it is null.
     */
    LinearLayout linearLayout = null;
    /**
     * Either "SEARCH", the default, or "FAVORITES", compared by exact string.
     */
    String type = "SEARCH";
    /**
     * Records shown by the last refresh. renewLineView appends to this list, so callers empty it
     * with clearList before they supply a new result set.
     */
    ArrayList<JSONObject> lines = new ArrayList<JSONObject>();


    /**
     * Reloads favorites each time the fragment resumes, so the list matches the stored favorites
     * whenever the fragment comes back to the foreground.
     */
    public void onResume() {
        super.onResume();
        if (type != null && type.equals("FAVORITES")) {
            renewLineWithFavoritesView();
        }
    }

    /**
     * Only "FAVORITES" and "SEARCH" change behaviour; any other value shows rows like search
     * results but without the tap to save.
     */
    public void setType(String t) {
        type = t;
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout fills its parent and stacks the optional empty-favorites hint above the list.
        linearLayout = new LinearLayout(getActivity());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Search results have no source here, so only favorites are loaded; a search tab stays
        // empty until renewLineView is called with results.
        if (type != null && type.equals("FAVORITES")) {
            renewLineWithFavoritesView();
        }
        return linearLayout;
    }


    public void clearList() {
        lines.clear();
    }


    /**
     * Clears first because renewLineView appends; without this, each reload would show every
     * stored favorite again.
     */
    public void renewLineWithFavoritesView() {
        clearList();
        renewLineView(FavoritesAndHistory.getLines(getActivity()));
    }

    /**
     * A null list or a missing layout leaves the view unchanged. Otherwise all old children are
     * removed, the given records are appended to lines, and a new ListView is built over a copy of
     * lines, so later changes to the field do not reach the adapter already on screen.
     */
    public void renewLineView(ArrayList<JSONObject> lines) {
        if (linearLayout != null && lines != null) {
            linearLayout.removeAllViews();
            this.lines.addAll(lines);
            ListView l = new ListView(getActivity());
            try {
                LineAdapter adapter = new LineAdapter(new ArrayList<JSONObject>(this.lines));
                l.setAdapter(adapter);
                int count = adapter.getCount();
                // With no favorites, a tappable hint is added before the list, so it sits above
                // the empty ListView. Tapping it opens SideSearchActivity with request code 1, and
                // its result goes to the hosting activity.
                if (count == 0 && type != null && type.equals("FAVORITES")) {
                    TextView textView = new TextView(getActivity());
                    textView.setText(getActivity().getString(R.string.add));
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextAppearance(getActivity(),android.R.style.TextAppearance_Large);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent target = new Intent(getActivity(),
                                    SideSearchActivity.class);
                            getActivity().startActivityForResult(target,
                                    1);
                        }
                    });
                    linearLayout.addView(textView);
                }
            } catch (Exception e) {
            }
            // The list is added even when it is empty, so the layout always ends with it. clear
            // fades child 0, which is the hint when there are no favorites and the list otherwise.
            linearLayout.addView(l);
        }
    }

    /**
     * Deletes every stored line at once, then fades the first child from opaque to transparent and
     * reloads favorites in onAnimationEnd, so the rebuilt view replaces the faded one only after
     * the fade. With no layout or no child, nothing is deleted.
     */
    @Override
    public void clear() {
        if (linearLayout != null) {
            final View firstChild = linearLayout.getChildAt(0);
            if (firstChild != null) {
                FavoritesAndHistory.deleteAllLine(getActivity());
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

                        renewLineWithFavoritesView();

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                });
                fadeOut.start();
            }
        }
    }

    /**
     * Passing null makes renewLineView return at once, so the current rows stay as they are.
     */
    @Override
    public void renew() {
        renewLineView(null);
    }


    /**
     * Row adapter over a snapshot of the fragment's lines. It reads type from the enclosing
     * fragment for each row, so rows follow the mode that is current when they are drawn.
     */
    private class LineAdapter extends ArrayAdapter<JSONObject> {
        public LineAdapter(ArrayList<JSONObject> lines) {
            super(LineView.this.getActivity(), R.layout.single_line, lines);
        }

        /**
         * Inflates a new row on each call instead of reusing convertView. A favorites record wraps
         * the line under "line" and keeps its own "id" for deletion, while a search record is the
         * line itself; item is the line and itemOrg is the stored record.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final JSONObject itemOrg = getItem(position);
            try {
                JSONObject temp;
                if (type.equals("FAVORITES")) {
                    temp = itemOrg.getJSONObject("line");
                } else {
                    temp = itemOrg;
                }
                final JSONObject item = temp;
                convertView = getLayoutInflater(getArguments()).inflate(R.layout.single_line, null, false);
                ImageView icon = (ImageView) convertView.findViewById(R.id.line_pic);
                TextView t = (TextView) convertView.findViewById(R.id.line_name);
                // The numeric id becomes a string for both the icon lookup and the choice of name.
                // For example, an id of 6 gives "6", so the row is named with the METRO string
                // instead of the line's code_short, and 7 uses the SHIP string.
                String transportType = item.getInt("transport_type_id") + "";
                icon.setImageResource(RouteInformation.transportTypeToImage(transportType));
                final String name;
                if (transportType.equals("6")) {
                    name = getActivity().getString(R.string.METRO);
                } else if (transportType.equals("7")) {
                    name = getActivity().getString(R.string.SHIP);
                } else {
                    name = item.getString("code_short");
                }
                // Html.fromHtml renders the bold name on the first line and "line_start-line_end"
                // under it. A missing key throws JSONException and produces the empty row below.
                String stopHTML = "<b>" + name + "</b><br>"
                        + item.getString("line_start") + "-"
                        + item.getString("line_end");
                t.setText(Html.fromHtml(stopHTML));
                ImageButton map = (ImageButton) convertView.findViewById(R.id.line_map);
                // Opens RouteMapView for this line, passing the JSON as text and
                // RouteInformation.LINE as "index"; request code 1 reports back to the hosting
                // activity.
                map.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent target = new Intent(getActivity(),
                                RouteMapView.class);
                        target.putExtra("line", item.toString());
                        target.putExtra("index", RouteInformation.LINE);
                        getActivity().startActivityForResult(target,
                                1);
                    }
                });
                ImageButton info = (ImageButton) convertView
                        .findViewById(R.id.line_info);
                // Opens LineInformationView with the same line JSON as text.
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent target = new Intent(getActivity(),
                                LineInformationView.class);
                        target.putExtra("line", item.toString());
                        getActivity().startActivityForResult(target,
                                1);
                    }
                });

                // Only search rows offer saving: tapping the text passes the line to
                // GUIHelper.showSaveLine.
                if (type.equals("SEARCH")) {
                    t.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GUIHelper.showSaveLine(getActivity(), item);
                        }
                    });
                }

                // The delete button is shown only in favorites mode. A tap removes the stored
                // record by the outer record's "id", fades this row out and reloads favorites when
                // the fade ends. If that fails, the error is printed and the row is left as it is.
                if (type != null && type.equals("FAVORITES")) {
                    ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.line_delete);
                    deleteButton.setVisibility(View.VISIBLE);
                    final View row = convertView;
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                FavoritesAndHistory.deleteIDLine(getActivity(), itemOrg.getLong("id"));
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

                                        renewLineWithFavoritesView();

                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }
                                });
                                fadeOut.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A row that can't be read shows empty, not null or another position's row.
                convertView = new View(getActivity());
            }
            return convertView;
        }
    }
}
