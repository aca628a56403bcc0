/*
 * Lists gift records, each with its price text and an icon found by the resource name "gift_" plus
 * the gift id. Inflated rows keep a GiftHolder in their tag, so later binds skip the view lookups.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import go.dev.matchandtalk.R;
import go.dev.newui.db.DBModel;
import go.dev.newui.utility.AppUtil;

import java.util.List;

public class NGiftAdapter extends ArrayAdapter<DBModel.Gift>
{
	private int resourceId;

	public NGiftAdapter(Context context, int resource, List<DBModel.Gift> objects)
	{
		super(context, resource, objects);
		resourceId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		GiftHolder holder = null;
		View row = convertView;

		// A null convertView gets a new row and holder; a reused one yields its stored holder.
		if (row == null)
		{
			LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			row = inflater.inflate(resourceId, parent, false);

			holder = new GiftHolder();

			holder.txtPrice = row.findViewById(R.id.txtPrice);
			holder.imgIcon = row.findViewById(R.id.imgIcon);

			row.setTag(holder);
		}
		else
		{
			holder = (GiftHolder) row.getTag();
		}

		// Leaves the row as it was for an out-of-range position or a null item.
		if (position < getCount() && getItem(position) != null)
		{
			DBModel.Gift item = getItem(position);

			holder.txtPrice.setText(item.price);

			// Icon name is built from the id, e.g. id 3 looks up "gift_3".
			holder.imgIcon.setImageResource(AppUtil.getDrawableByName(getContext(), "gift_" + item.id));
		}

		return row;
	}

	static class GiftHolder
	{
		public TextView txtPrice;
		public ImageView imgIcon;
	}
}
