/*
 * Lists interests with their names and icons, with rows reused through an InterestHolder kept in
 * each row's tag. Each icon's resource id comes from the name "interest_" plus the interest id,
 * and Glide loads it into the row.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import go.dev.matchandtalk.R;
import go.dev.newui.BaseActivity;
import go.dev.newui.db.DBModel;
import go.dev.newui.utility.AppUtil;

import java.util.List;

public class NInterestAdapter extends ArrayAdapter<DBModel.Interest>
{
	private int resourceId;

	public NInterestAdapter(Context context, int resource, List<DBModel.Interest> objects)
	{
		super(context, resource, objects);
		resourceId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		InterestHolder holder;

		// Views are looked up only when a new row is inflated; reused rows return the holder
		// stored in their tag.
		if (row == null)
		{
			LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			row = inflater.inflate(resourceId, parent, false);

			holder = new InterestHolder();

			holder.txtName = row.findViewById(R.id.txtName);
			holder.imgIcon = row.findViewById(R.id.imgIcon);

			row.setTag(holder);
		}
		else
		{
			holder = (InterestHolder) row.getTag();
		}

		// Skips binding for a position beyond the count or a null item, leaving the row as it was.
		if (position < getCount() && getItem(position) != null)
		{
			DBModel.Interest item = getItem(position);

			holder.txtName.setText(item.name);

			// Glide is bound to BaseActivity.instance rather than the adapter's context, and loads
			// the drawable id, e.g. "interest_5" for id 5.
			Glide.with(BaseActivity.instance).load(Integer.valueOf(AppUtil.getDrawableByName(getContext(), "interest_" + item.id))).into(holder.imgIcon);
		}

		return row;
	}

	static class InterestHolder
	{
		public TextView txtName;
		public ImageView imgIcon;
	}
}
