package go.dev.newui.objects;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * One shared list sheet at the bottom of the screen. Screens set its items and click listener
 * (usually in onResume) and show it on their activity. A click closes the sheet and reaches the
 * listener with id equal to the item's position, as ArrayAdapter gives.
 */
public class NDialogBottom {
    private static NDialogBottom instance;

    private String[] items;
    private AdapterView.OnItemClickListener onItemClickListener;
    private Dialog dialog;

    public static NDialogBottom getInstance() {
        if (instance == null) instance = new NDialogBottom();
        return instance;
    }

    /**
     * Replaces the items shown before.
     */
    public void addList(String[] items) {
        this.items = items;
    }

    public void addOnClickItemListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * True when there are items to show and the sheet is not already open.
     */
    public boolean isShowReady() {
        return items != null && items.length > 0 && (dialog == null || !dialog.isShowing());
    }

    public void show(Activity activity) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        final Dialog sheet = new Dialog(activity);
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items != null ? items : new String[0]));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            sheet.dismiss();
            if (onItemClickListener != null) onItemClickListener.onItemClick(parent, view, position, id);
        });
        sheet.setContentView(listView);
        Window window = sheet.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        sheet.setOnDismissListener(d -> {
            if (dialog == d) dialog = null;
        });
        dialog = sheet;
        sheet.show();
    }
}
