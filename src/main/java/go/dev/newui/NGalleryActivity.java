/*
 * Shows the user's album photos in a four-column grid and lets the user make one the profile photo
 * or remove it. Tapping a photo stores it in selectedPhoto and opens a bottom dialog, which
 * onResume builds. The first two dialog options lead to a confirmation dialog, and confirming
 * posts an update through PhotoProcess. Each response reloads NUserData. A removal also drops the
 * photo from the local list, and the grid is then rebuilt from the user's album. After a
 * successful change the result is set to RESULT_OK for the caller, and the screen closes once the
 * album is empty.
 */
package go.dev.newui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import go.dev.matchandtalk.R;
import go.dev.newui.adapters.ProfileUpdateAlbumAdapter;
import go.dev.newui.models.NPhoto;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NDialogBottom;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.PhotoProcess;
import go.dev.newui.utility.AnalyticsController;

import alsarex.callback.CallBack;
import alsarex.callback.CallBackWithArgument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NGalleryActivity extends BaseActivity implements View.OnClickListener{

    private RecyclerView recyclePhotoListView;
    private ProfileUpdateAlbumAdapter photoAlbumeAdapter;
    /**
     * The same list instance is handed to the adapter, so updateViews refills it in place instead
     * of replacing it.
     */
    private List<NPhoto> photoList;
    private Toolbar toolbar;
    private NUserData nUser;
    private NDialogBottom nDialog;
    private NPhoto selectedPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ngallery);
        init();
    }

    private void init() {
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.gallery_title));
        setCurrentBackButton(findViewById(R.id.btnBack));
        photoList = new ArrayList<>();
        // Four columns per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this,4);
        recyclePhotoListView = findViewById(R.id.recyclePhotoList);
        recyclePhotoListView.setLayoutManager(gridLayoutManager);
        photoAlbumeAdapter = new ProfileUpdateAlbumAdapter(photoList, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Ignores positions at or beyond the list size, so a tap arriving while the list
                // shrinks cannot index past its end.
                if (i < photoList.size()) {
                    selectedPhoto = photoList.get(i);
                    // nDialog is assigned in onResume, which runs after onCreate and before any
                    // tap can arrive.
                    nDialog.show(NGalleryActivity.this);
                }
            }
        });
        nUser = NUserData.getInstance();
        recyclePhotoListView.setAdapter(photoAlbumeAdapter);
        updateViews();


    }

    @Override
    public void onClick(View view) {
        // No handling of its own; every click goes to BaseActivity.
        super.onClick(view);
    }


    private void setAsProfilePhoto(NPhoto photo) {
        NDialog.show(getString(R.string.gallery_set_as_profile_ask), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
            @Override
            public void Invoke() {
                Map<String, String> params = new HashMap<>();
                params.put("id", photo.id);
                params.put("action", "setprofile");
                PhotoProcess.updatePhoto(params, new CallBackWithArgument<JSONObject>() {
                    @Override
                    public void Invoke(JSONObject jsonObject) {
                        // The response refreshes the shared user info, and RESULT_OK lets the
                        // caller know the profile changed.
                        nUser.loadUserInfo(jsonObject);
                        setResult(RESULT_OK);
                        toast(getString(R.string.gallery_set_as_profile_profile));
                    }
                });
            }
        });

    }
    private void removeAlbumePhoto(NPhoto photo) {
        NDialog.show(getString(R.string.gallery_remove_photo_ask), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
            @Override
            public void Invoke() {
                Map<String, String> params = new HashMap<>();
                params.put("id", photo.id);
                params.put("action", "remove");
                PhotoProcess.updatePhoto(params, new CallBackWithArgument<JSONObject>() {
                    @Override
                    public void Invoke(JSONObject jsonObject) {
                        nUser.loadUserInfo(jsonObject);
                        // The loop stops at the first photo whose id matches. The break is
                        // required because removing from a list inside a for-each loop would throw
                        // ConcurrentModificationException on the next iteration.
                        for (NPhoto tmpAPh:photoList){
                            if (tmpAPh.id.equals(photo.id)) {
                                photoList.remove(tmpAPh);
                                setResult(RESULT_OK);
                                toast(getString(R.string.gallery_removed));
                                break;
                            }
                        }

                        // Rebuilds from the reloaded user info, not from photoList, so the
                        // server's album decides what the grid shows.
                        updateViews();
                    }
                });
            }
        });
    }
    private void updateViews() {
        List<NPhoto> albumList = nUser.getInfo().getAlbumList();
        // finish() does not return early, so the list is still cleared and the adapter notified
        // before the screen closes.
        if (albumList.size() == 0) {
            finish();
        }
        // Clearing and refilling keeps the list object the adapter holds, and notifyDataSetChanged
        // then redraws every cell.
        photoList.clear();
        for (int i = 0; i < albumList.size(); i++) {
            photoList.add(albumList.get(i));
        }
        photoAlbumeAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        AnalyticsController.getInstance().sendActionToFirebase("gallery_screen");

        // The dialog is rebuilt on every resume, so its items and listener belong to this screen
        // whenever it returns to the foreground.
        nDialog = NDialogBottom.getInstance();
        nDialog.addList(new String[] {getString(R.string.gallery_make_as_profile),getString(R.string.gallery_remove_photo),getString(R.string.cancel)});
        nDialog.addOnClickItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Branches on the row id l; the third entry, cancel, matches neither branch and
                // only closes the dialog.
                if (l == 0) {
                    setAsProfilePhoto(selectedPhoto);
                } else if (l == 1){
                    removeAlbumePhoto(selectedPhoto);
                }
            }
        });

        super.onResume();
    }
}
