/*
 * Grid of recorded videos from the release directory, in descending name order, with a selection
 * mode for batch deletion. Outside selection mode a tap opens the share screen for that file;
 * inside it, taps toggle positions in selectedIndexes, mirrored in the adapter, and the count text
 * and delete button follow the selection size. Deleting removes each selected video and its
 * thumbnail, drops its entry from the stored URL map, removes it from the adapter and leaves
 * selection mode.
 */
package com.cysavan.color.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysavan.color.AppDirs;
import com.cysavan.color.CysavanApp;
import com.cysavan.color.R;
import com.cysavan.color.b.VideoListAdapter;
import com.cysavan.color.b.VideoListAdapter.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.and.lib.base.BaseActivity;
import org.and.lib.util.AppUtil;
import org.and.lib.util.FileUtil;

public class VideoListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Package-private so VideoItemLongClickListener can drive the same selection UI.
     */
    GridView videoGrid;
    View bottomBar;
    TextView selectionNumText, cancelText, backText, deleteText;
    private TextView emptyText;
    private TextView emptyTopText;

    VideoListAdapter adapter;

    private PopupWindow deletePopup;
    private List<String> videoFiles = new ArrayList<String>();

    boolean selectionMode = false;

    /**
     * Selected grid positions as decimal strings, for example "3", kept in step with the adapter's
     * selected ids.
     */
    List<String> selectedIndexes = new ArrayList<String>();
    /**
     * Pixel height for 45dp; in selection mode the grid gets this bottom padding so the bar does
     * not cover the last row.
     */
    int bottomBarHeight;

    @Override
    public int contentView() {
        return R.layout.activity_videolist;
    }

    @Override
    public void findViewsById() {
        videoGrid = findViewById(R.id.video_list);

        bottomBar = findViewById(R.id.video_list_bottom);
        selectionNumText = findTextView(R.id.video_sel_num);
        cancelText = findTextView(R.id.video_sel_cancle);
        backText = findTextView(R.id.video_back);
        deleteText = findTextView(R.id.video_delete);
        emptyText = findTextView(R.id.video_null);
        emptyTopText = findTextView(R.id.video_null_top);

    }

    @Override
    public void initValue() {
        videoFiles = FileUtil.getFileNameForType(AppDirs.RELEASE_DIR, ".mp4");
        // An empty folder shows both empty-state texts and greys out and disables the select
        // button.
        if (videoFiles != null && videoFiles.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            emptyTopText.setVisibility(View.VISIBLE);
            cancelText.setClickable(false);
            cancelText.setTextColor(getResources().getColor(R.color.share_pop_text));
        }
        // Sorting ascending then reversing gives descending name order; for example names 1, 3, 2
        // end up as 3, 2, 1.
        Collections.sort(videoFiles);
        Collections.reverse(videoFiles);
        adapter = new VideoListAdapter(getActivity(), videoFiles);
        videoGrid.setAdapter(adapter);

        bottomBarHeight = AppUtil.dip2px(this, 45);
    }

    @Override
    public void initListener() {
        findViewById(R.id.video_select_all).setOnClickListener(this);
        findViewById(R.id.video_sel_cancle).setOnClickListener(this);
        findViewById(R.id.video_delete).setOnClickListener(this);
        findViewById(R.id.video_back).setOnClickListener(this);
        videoGrid.setOnItemClickListener(this);
        videoGrid.setOnItemLongClickListener(new VideoItemLongClickListener(this));

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In selection mode a tap toggles the position instead of opening the video.
        if (selectionMode) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (selectedIndexes.contains("" + position)) {
                selectedIndexes.remove("" + position);
                holder.checkMark.setVisibility(View.GONE);
                adapter.removeSelectedId("" + position);
            } else {
                selectedIndexes.add("" + position);
                holder.checkMark.setVisibility(View.VISIBLE);
                adapter.addSelectedId(position + "");
            }

            // With nothing left selected the count hides and delete is disabled and greyed, but
            // selection mode stays on.
            if (selectedIndexes.size() > 0) {
                selectionNumText.setVisibility(View.VISIBLE);
                deleteText.setClickable(true);
                deleteText.setTextColor(getResources().getColor(R.color.video_delete));
                selectionNumText.setText(getSelectionText(selectedIndexes.size()));
            } else {
                selectionNumText.setVisibility(View.INVISIBLE);
                deleteText.setClickable(false);
                deleteText.setTextColor(getResources().getColor(R.color.share_pop_text));
            }
        } else {
            Intent intent = new Intent(this, ShareActivity.class);
            // Positions map straight into videoFiles, which was given to the adapter in the same
            // order.
            intent.putExtra("path", videoFiles.get(position));
            intent.putExtra("fromActivity", "VideoListActivity");
            startActivity(intent);
            MobclickAgent.onEvent(this, "library_item");
        }
    }

    final String getSelectionText(int count) {
        return String.format(getString(R.string.selection), count);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_back:
                onBackPressed();
                break;
            case R.id.video_sel_cancle:
                // The same button toggles: in selection mode it cancels and clears; otherwise it
                // enters selection mode only when there are videos.
                if (selectionMode) {
                    exitSelectionMode();
                    cancelText.setText("选择");
                    backText.setVisibility(View.VISIBLE);
                } else {
                    if (videoFiles.size() > 0) {
                        selectionMode = true;
                        videoGrid.setPadding(0, 0, 0, bottomBarHeight);
                        bottomBar.setVisibility(View.VISIBLE);
                        // Entering this way starts with no selection, so delete stays disabled
                        // until a tap selects something.
                        selectionNumText.setText(getSelectionText(selectedIndexes.size()));
                        cancelText.setText("取消");
                        backText.setVisibility(View.GONE);
                        selectionNumText.setVisibility(View.INVISIBLE);
                        deleteText.setClickable(false);
                        deleteText.setTextColor(getResources().getColor(R.color.share_pop_text));
                    }
                }
                break;
            case R.id.video_select_all:
                selectAll();
                break;
            case R.id.video_delete:
                confirmDelete();
                break;
            // These two ids belong to the delete popup's buttons, which showDeletePopup wires to
            // this listener.
            case R.id.v_video_delete:
                deleteSelected();
                break;
            case R.id.v_video_cancle:
                dismissDeletePopup();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.activity_top_out);

    }

    /**
     * Selects every position up to the grid count, skipping ones already selected so no duplicates
     * enter the list.
     */
    private void selectAll() {
        int count = videoGrid.getCount();
        for (int i = 0; i < count; i++) {
            if (!selectedIndexes.contains(i + "")) {
                // getChildAt takes an index among the grid's current child views, not an adapter
                // position; a null child is skipped and only the selection lists are updated.
                View view = videoGrid.getChildAt(i);
                if (view != null) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    holder.checkMark.setVisibility(View.VISIBLE);
                }

                adapter.addSelectedId(i + "");
                selectedIndexes.add("" + i);
            }
        }
        deleteText.setClickable(true);
        deleteText.setTextColor(getResources().getColor(R.color.video_delete));
        selectionNumText.setVisibility(View.VISIBLE);
        selectionNumText.setText(getSelectionText(selectedIndexes.size()));
    }

    /**
     * Hides the bottom bar and shows a full-width popup at the bottom whose delete and cancel
     * buttons come back through onClick.
     */
    private void showDeletePopup() {
        bottomBar.setVisibility(View.GONE);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.v_video_deletepop, null);
        deletePopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        deletePopup.setFocusable(true);
        deletePopup.setOutsideTouchable(true);
        // A non-null background lets the outside-touchable popup close on outside taps.
        deletePopup.setBackgroundDrawable(new BitmapDrawable());
        deletePopup.showAtLocation((View) findViewById(R.id.video_delete), Gravity.BOTTOM, 0, 0);
        View.OnClickListener listener = VideoListActivity.this;
        layout.findViewById(R.id.v_video_delete).setOnClickListener(listener);
        layout.findViewById(R.id.v_video_cancle).setOnClickListener(listener);
    }

    /**
     * Asks for confirmation in an alert dialog; its delete button reaches deleteSelected through
     * DeleteConfirmListener.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要删除吗？");
        builder.setPositiveButton("删除", new DeleteConfirmListener(this));
        builder.setNegativeButton("取消", new DeleteCancelListener(this));
        // Remember, create doesn't show the dialog
        builder.show();
    }

    /**
     * Positions are resolved against videoFiles, whose names key the video, the thumbnail and the
     * URL map entry; for example name v1 deletes RELEASE_DIR + v1.mp4 and THUMBNAIL_DIR + v1.jpg.
     */
    final void deleteSelected() {
        String key;
        List<String> deleteFiles = new ArrayList<String>();
        for (String index : selectedIndexes) {
            key = videoFiles.get(Integer.parseInt(index));
            deleteFiles.add(key);
            /*删除对应的文件*/
            FileUtil.deleteFile(AppDirs.RELEASE_DIR + key + ".mp4");
            FileUtil.deleteFile(AppDirs.THUMBNAIL_DIR + key + ".jpg");
            /*删除配置文件中的视频*/
            if (CysavanApp.videoUrls.containsKey(key)) {
                CysavanApp.videoUrls.remove(key);
            }
        }
        // The URL map is saved once after the loop, so one write covers all removals.
        CysavanApp.prefStore.saveObject("videoUrlMap", CysavanApp.videoUrls);
        selectedIndexes.clear();
        adapter.clearSelection();
        // Removes by name rather than position, after every position has already been resolved.
        adapter.removeItems(deleteFiles);

        exitSelectionMode();
    }

    private void dismissDeletePopup() {
        if (deletePopup != null && deletePopup.isShowing()) {
            deletePopup.dismiss();
        }
    }

    /**
     * Clears both selection lists, restores the normal bar texts and grid padding, and shows the
     * empty state when no videos remain.
     */
    private void exitSelectionMode() {
        adapter.clearSelection();
        selectedIndexes.clear();
        cancelText.setText("选择");
        backText.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.GONE);
        selectionMode = false;
        videoGrid.setPadding(0, 0, 0, 0);
        if (adapter.getCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            emptyTopText.setVisibility(View.VISIBLE);
            cancelText.setClickable(false);
            cancelText.setTextColor(getResources().getColor(R.color.share_pop_text));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

}
