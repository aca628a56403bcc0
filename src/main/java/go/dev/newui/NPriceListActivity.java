/*
 * Lists prices passed in by the caller: the serializable list under "data" feeds a PriceRow
 * adapter, and the screen closes when that list is missing or empty.
 */
package go.dev.newui;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import go.dev.matchandtalk.R;
import go.dev.newui.adapters.PriceRow;
import go.dev.newui.models.Price;

import alsarex.utility.AppControl;

import java.util.List;

public class NPriceListActivity extends BaseActivity {
    private Toolbar toolbar;
    private ListView lstPrice;
    List<Price> priceList;
    public PriceRow priceRowAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_list);

        setCurrentBackButton(findViewById(R.id.btnBack));

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.purchase_tariffs));

        lstPrice = findViewById(R.id.lstPrice);

        priceList = (List<Price>) getIntent().getExtras().getSerializable("data");
        // A null or empty list finishes before the adapter is built, so priceRowAdapter stays
        // null.
        if (priceList == null || (priceList != null && priceList.size() == 0)) {
            finish();
            return;
        }

        // The adapter gets the application context of AppControl.ActiveActivity rather than this
        // activity.
        priceRowAdapter = new PriceRow(AppControl.ActiveActivity.getApplicationContext(), priceList);
        lstPrice.setAdapter(priceRowAdapter);
        priceRowAdapter.notifyDataSetChanged();
    }
}
