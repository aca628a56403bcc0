/*
 * Shows each Price as a row_price row with its key and value in two text views for a list built on
 * ArrayAdapter. getView inflates a new row on every call and never reuses the recycled view passed
 * in.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import go.dev.matchandtalk.R;
import go.dev.newui.models.Price;

import java.util.List;

public class PriceRow extends ArrayAdapter<Price> {

    private Context context;
    private List<Price> priceList;

    // constructor
    public PriceRow(Context context, List<Price> objects) {
        // The row count comes from the base adapter, while getView reads priceList; both are given
        // the same list, so they stay in step.
        super(context, R.layout.row_price, objects);
        this.context = context;
        this.priceList = objects;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        // inflate the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the list adds the row itself, while passing parent still
        // lets the row's XML layout params apply.
        View itemView = inflater.inflate(R.layout.row_price, parent, false);

        TextView txtValue = itemView.findViewById(R.id.txtValue);
        TextView txtKey = itemView.findViewById(R.id.txtKey);

        // get the price at this position
        Price p = priceList.get(position);

        // set the text
        txtValue.setText(p.value);
        txtKey.setText(p.key);
        return itemView;
    }
}
