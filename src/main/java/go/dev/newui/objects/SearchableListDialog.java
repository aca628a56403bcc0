/*
 * Shows a list of items under a search box inside an AlertDialog and narrows it on every
 * keystroke. filter refills the adapter and records in shown where each visible row sits in items,
 * so a click can be mapped back to its position in the full list. The title, button and listener
 * are read in onCreateDialog, so they must be set before the dialog is shown.
 */
package go.dev.newui.objects;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import go.dev.matchandtalk.R;

import alsarex.utility.AppControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A list dialog with a search box. Typing keeps the items whose toString() contains the text,
 * case ignored. A click closes the dialog and hands the listener the item and its position in the
 * list given to newInstance.
 */
public class SearchableListDialog extends DialogFragment {

    public interface SearchableItem {
        void onSearchableItemClicked(Object item, int position);
    }

    /**
     * Stays empty when newInstance gets null, which gives an empty list.
     */
    private List<?> items = new ArrayList<>();
    private String title;
    private String positiveButton;
    private SearchableItem onSearchableItemClickListener;

    // Positions, in items, of the rows now shown
    private final List<Integer> shown = new ArrayList<>();

    public static SearchableListDialog newInstance(List<?> items) {
        SearchableListDialog dialog = new SearchableListDialog();
        if (items != null) dialog.items = items;
        return dialog;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPositiveButton(String positiveButton) {
        this.positiveButton = positiveButton;
    }

    public void setOnSearchableItemClickListener(SearchableItem onSearchableItemClickListener) {
        this.onSearchableItemClickListener = onSearchableItemClickListener;
    }

    /**
     * For callers holding an androidx FragmentManager: the dialog is a platform fragment, so it is
     * shown on the current activity's platform FragmentManager.
     */
    public void show(androidx.fragment.app.FragmentManager manager, String tag) {
        // The manager passed in is not used, so AppControl.ActiveActivity must be set when this is
        // called.
        show(AppControl.ActiveActivity.getFragmentManager(), tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No parent is given, since the view is handed to the AlertDialog as its content.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_searchable_list, null);
        EditText search = view.findViewById(R.id.searchableListSearch);
        ListView list = view.findViewById(R.id.searchableListItems);
        final ArrayAdapter<Object> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        // An empty query matches every item, so the dialog opens with the full list.
        filter(adapter, "");
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(adapter, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        list.setOnItemClickListener((parent, row, position, id) -> {
            // Maps the shown row back to the full list. For items Ankara, Istanbul and Izmir with
            // the query "iz", shown is [2], so clicking row 0 hands over Izmir and 2.
            int original = shown.get(position);
            // The dialog is closed before the listener runs.
            dismiss();
            if (onSearchableItemClickListener != null)
                onSearchableItemClickListener.onSearchableItemClicked(items.get(original), original);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view);
        if (title != null) builder.setTitle(title);
        // The positive button only closes the dialog and never calls the listener.
        if (positiveButton != null) builder.setPositiveButton(positiveButton, (dialog, which) -> dialog.dismiss());
        return builder.create();
    }

    private void filter(ArrayAdapter<Object> adapter, String text) {
        // Spaces around the query are ignored, and case is folded with the default locale.
        String query = text.trim().toLowerCase(Locale.getDefault());
        shown.clear();
        adapter.clear();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            // String.valueOf lets a null item be matched as the text "null".
            if (String.valueOf(item).toLowerCase(Locale.getDefault()).contains(query)) {
                shown.add(i);
                adapter.add(item);
            }
        }
    }
}
