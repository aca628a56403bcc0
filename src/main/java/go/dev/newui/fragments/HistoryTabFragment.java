/*
 * Shows a paged list of the member's records for one record type and lets rows be deleted one at a
 * time or all together. Pages come from ListProcess.recordList: a refresh asks for page 1 and
 * replaces the list, while scrolling to the last row asks for the next page and appends it.
 * recordList is shared with NRecordsAdapter and changed in place, and updateList then redraws it
 * and shows the empty text. Deletions change the local list first and then tell the server through
 * ListProcess.recordRemove, and every response is passed to NUserData.
 */
package go.dev.newui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import go.dev.matchandtalk.R;
import go.dev.newui.adapters.NRecordsAdapter;
import go.dev.newui.models.NRecord;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.SlideAnimation;
import go.dev.newui.services.ListProcess;
import go.dev.newui.utility.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One tab of NRecordsActivity: the member's records of one type ("all", "video", "voice", "gift" or
 * "outgoing"), 20 a page, loaded again by pulling down and further by scrolling to the end. A row
 * swiped open can be deleted, and shows the footer that deletes them all.
 */
public class HistoryTabFragment extends Fragment implements View.OnClickListener {
    /**
     * The adapter holds this same list, so rows are added and removed here and shown only after
     * updateList calls notifyDataSetChanged.
     */
    private final List<NRecord> recordList = new ArrayList<>();
    private NRecordsAdapter adapter;
    private SwipeRefreshLayout swipeContainer;
    private TextView txtEmptyData;
    private View btnAllDelete;
    private SlideAnimation slideAnimation;
    /**
     * currentPageNumber is the next page to ask for and totalPageCount is the server's pageCount,
     * so paging stops once the first passes the second.
     */
    private int currentPageNumber = 1, totalPageCount = 1;
    /**
     * True from a request until its response, so the many onScroll calls at the end of the list
     * send only one page request.
     */
    private boolean loading;

    public HistoryTabFragment() {
    }

    /**
     * Kept in the arguments, so a tab that the pager rebuilds from saved state keeps its type.
     */
    public void setRecordType(String recordType) {
        Bundle arguments = new Bundle();
        arguments.putString("record_type", recordType);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history_tab, container, false);
        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        txtEmptyData = rootView.findViewById(R.id.txtEmptyData);
        btnAllDelete = rootView.findViewById(R.id.btnAllDelete);
        btnAllDelete.setOnClickListener(this);
        // The footer with the delete-all button starts closed, which leaves it GONE until a row is
        // swiped open.
        slideAnimation = new SlideAnimation.AnimBuilder(getActivity()).setAnimLayout(rootView.findViewById(R.id.layoutFooter))
                .setDefaultOpen(false)
                .load();

        ListView listViewRecords = rootView.findViewById(R.id.listViewRecords);
        // The adapter deletes a row through removeRecord with the row's index, and opens or closes
        // the footer through slideBy.
        adapter = new NRecordsAdapter(getActivity(), R.layout.row_record_list, recordList, this::removeRecord, slideAnimation::slideBy);
        listViewRecords.setAdapter(adapter);
        listViewRecords.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last row is on screen. For example, with 20 rows, the first
                // visible at 12 and 8 visible, 12 + 8 >= 20 asks for the next page. An empty list
                // never asks, so the first page comes only from the request below.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
                    makeRequest(false);
            }
        });
        swipeContainer.setOnRefreshListener(() -> makeRequest(true));
        // Loads page 1 as soon as the view exists.
        makeRequest(true);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view == btnAllDelete)
            NDialog.show(getString(R.string.record_all_delete_ask), NDialog.DialogTypeMultiOptions.YesCancel, () -> {
                // The rows are cleared here before the server is told, so the list empties at
                // once.
                recordList.clear();
                updateList();
                removeOnServer("all");
            });
    }

    /**
     * A refresh loads page 1 again at any time; the next page is asked for once the one before has
     * come, and not past the last page.
     */
    private void makeRequest(boolean refresh) {
        // The pull-down spinner is hidden right away rather than when the response comes.
        swipeContainer.setRefreshing(false);
        if (!refresh && (loading || currentPageNumber > totalPageCount))
            return;
        // A refresh always asks for page 1, even while another page is still loading.
        final int page = refresh ? 1 : currentPageNumber;
        loading = true;
        Map<String, String> params = new HashMap<>();
        // A tab with no type in its arguments asks for "all".
        params.put("type", getArguments() == null ? "all" : getArguments().getString("record_type", "all"));
        params.put("page", page + "");
        params.put("limit", "20");
        ListProcess.recordList(params, refresh, object -> {
            loading = false;
            NUserData.getInstance().loadUserInfo(object);
            // Page 1 replaces the rows and later pages are appended.
            if (page == 1)
                recordList.clear();
            try {
                // Missing pageCount is taken as 1, so no further page is asked for.
                totalPageCount = object.optInt("pageCount", 1);
                JSONArray array = object.getJSONArray("recordList");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    NRecord record = new NRecord();
                    record.recordID = item.getString("record_id");
                    record.date = item.getString("date");
                    record.userID = item.getString("user_id");
                    record.username = item.getString("user_name");
                    record.photo = item.getString("photo");
                    record.titleTimestamp = item.getString("title_timestamp");
                    record.titleDuration = item.getString("title_duration");
                    record.duration = item.getString("duration");
                    record.titleAmount = item.getString("title_amount");
                    record.total = item.getString("total");
                    record.unit = item.getString("unit");
                    record.giftID = item.getString("gift_id");
                    // A status that names no RecordStatus constant throws and ends the loop in the
                    // catch below. The rows read before it stay, and the page number is not
                    // advanced.
                    record.recordStatus = NRecord.RecordStatus.valueOf(item.getString("status"));
                    recordList.add(record);
                }
                // Only reached when the whole page parsed. For example, after page 1 with
                // pageCount 2 this is 2, and after page 2 it is 3, which is past 2 and ends
                // paging.
                currentPageNumber = page + 1;
            } catch (Exception ex) {
                AppUtil.printError(ex);
            }
            updateList();
        });
    }

    private void removeRecord(int index) {
        // index is the adapter's position, which matches recordList because the adapter shows this
        // list.
        NRecord record = recordList.remove(index);
        updateList();
        removeOnServer(record.recordID);
    }

    private void removeOnServer(String id) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        ListProcess.recordRemove(params, object -> NUserData.getInstance().loadUserInfo(object));
    }

    private void updateList() {
        adapter.notifyDataSetChanged();
        // The empty text shows whenever no row is left, after loading as well as after deletions.
        txtEmptyData.setVisibility(recordList.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
