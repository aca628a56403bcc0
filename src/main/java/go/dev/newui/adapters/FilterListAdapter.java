/*
 * Shows filter options as text rows and highlights the one whose id equals the stored "filter_key"
 * preference, which defaults to "sortPopular". When the adapter is built with isSearchActive true,
 * no row is highlighted.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import go.dev.matchandtalk.R;
import go.dev.newui.BaseActivity;
import go.dev.newui.models.FilterListModel;
import go.dev.newui.utility.MyPreference;

import alsarex.utility.AppControl;

import java.util.List;

public class FilterListAdapter extends ArrayAdapter<FilterListModel> {

    LayoutInflater inflater;
    int resource;
    boolean isSearchActive;

    public FilterListAdapter(Context context, int resource, List<FilterListModel> objects, boolean isSearchActive) {
        super(context, resource, objects);
        this.resource = resource;
        this.isSearchActive = isSearchActive;
        // Built from AppControl.ActiveActivity, while getView inflates through getContext().
        inflater = LayoutInflater.from(AppControl.ActiveActivity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        // Inflates only when no row can be reused; a reused row keeps its views and gets new text
        // and background.
        if (rowView == null) rowView = LayoutInflater.from(getContext()).inflate(resource, parent, false);

        TextView txtFilterTitle = rowView.findViewById(R.id.txtFilterTitle);
        txtFilterTitle.setText(String.valueOf(getItem(position).getValue()));

        // Read on every getView, so a changed key shows up on the next redraw.
        String filterKey = MyPreference.getInstance().getString(BaseActivity.instance, "filter_key", "sortPopular");


        if (filterKey.equals(getItem(position).getId()) && !isSearchActive) {
            txtFilterTitle.setBackgroundColor(getContext().getResources().getColor(R.color.listNameBgColor));
        } else {
            // A recycled row must lose a highlight from its earlier item.
            txtFilterTitle.setBackgroundColor(Color.TRANSPARENT);
        }

        return rowView;
    }
}
