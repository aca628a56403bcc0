/*
 * Shows interests as checkable rows in a dialog list and caps selections at 10. The checked state
 * lives in each Interest object, so a recycled row shows the right box when getView reads
 * isChecked. Tapping a row unchecks it freely, checks it only while fewer than 10 are checked, and
 * otherwise shows a toast. isMaxSelected recounts the whole list on each such tap.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import go.dev.matchandtalk.R;
import go.dev.newui.BaseActivity;
import go.dev.newui.db.DBModel;
import go.dev.newui.utility.AppUtil;

import java.util.List;

public class NInterestDialogAdapter extends ArrayAdapter<DBModel.Interest> {
    private int resourceId;
    /**
     * Scratch counter that isMaxSelected resets and refills on each call.
     */
    private int countSelected;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final InterestHolder holder;

        if (row == null) {
            LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            row = inflater.inflate(resourceId, parent, false);

            holder = new InterestHolder();

            holder.txtName = row.findViewById(R.id.txtName);
            holder.imgIcon = row.findViewById(R.id.imgIcon);
            holder.checkBox = row.findViewById(R.id.checkBox);
            holder.root = row.findViewById(R.id.root);

            row.setTag(holder);
        } else {
            holder = (InterestHolder) row.getTag();
        }

        if (getItem(position) != null && position < getCount()) {
            final DBModel.Interest interest = getItem(position);

            holder.txtName.setText(interest.name);
            holder.imgIcon.setImageResource(AppUtil.getDrawableByName(getContext(), "interest_" + interest.id));

            // Restores the state from the model, not from the recycled checkbox.
            holder.checkBox.setChecked(interest.isChecked());
            // Re-set on every bind so a recycled row's listener acts on the current interest, not
            // the one it showed before.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unchecking never hits the limit; only the checking path consults
                    // isMaxSelected.
                    if (holder.checkBox.isChecked()) {
                        holder.checkBox.setChecked(false);
                        interest.setChecked(false);
                    } else if (!isMaxSelected()) {
                        // Box and model are updated together so the state survives scrolling and
                        // recycling.
                        holder.checkBox.setChecked(true);
                        interest.setChecked(true);
                    } else {
                        BaseActivity.instance.toast(BaseActivity.instance.getString(R.string.profile_update_max_interest));
                    }
                }
            });


        }

        return row;
    }

    /**
     * Counts checked items across the whole list, e.g. with 10 checked it returns true and the
     * next check is refused.
     */
    private boolean isMaxSelected()
    {
        countSelected = 0;

        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).isChecked()) {
                countSelected++;
            }
        }

        // The limit of 10 includes items scrolled out of view, since the count runs over the
        // adapter data.
        if (countSelected >= 10) {
            return true;
        }

        return false;
    }

    public NInterestDialogAdapter(Context context, int resource, List<DBModel.Interest> objects) {
        super(context, resource, objects);

        resourceId = resource;
        countSelected = 0;
    }

    static class InterestHolder {
        public TextView txtName;
        public ImageView imgIcon;
        public CheckBox checkBox;
        public LinearLayout root;
    }
}
