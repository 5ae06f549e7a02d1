/*
 * Shows the user's reading tasks: it builds a ReadTaskList, binds it to a QueryListView through
 * ReadTaskAdapter and starts a refresh. It listens for page results to close the loading dialog. A
 * task-submit event marks the matching task as waiting for review without reloading the list.
 */
package com.alvevel.reading.task.ui;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.product.data.PictureBookManager;
import com.alvevel.reading.task.data.ReadTask;
import com.alvevel.reading.task.data.ReadTaskList;

public class ReadTaskActivity extends BaseActivity implements PagingLoader.OnResultListener {

    private QueryListView queryListView;
    private ReadTaskAdapter adapter;
    private ReadTaskList readTaskList;

    public static void start(Context context) {
        Intent intent = new Intent(context, ReadTaskActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onResult(boolean success, boolean firstPage, String msg) {
        // Only the first page's result closes the dialog, whether the load succeeded or failed;
        // later pages load without it.
        if (firstPage) {
            LoadingDialog.dismiss(this);
        }
    }

    @Override
    protected int getLayoutResId() {
        return LayoutResources.activity_read_task_list;
    }

    @Override
    protected void getViews() {
        queryListView = findViewById(IdResources.lvTask);
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(StringRes.read_picture_book));
        // The list must exist here before the adapter and the list view use it; registerListeners
        // and onDestroy also dereference it.
        readTaskList = new ReadTaskList();
        adapter = new ReadTaskAdapter(this, readTaskList);
        queryListView.init(readTaskList, adapter);
        queryListView.refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        readTaskList.removeResultListener(this);
    }

    @Override
    public void onEventMainThread(EnumHolder eventHolder) {
        super.onEventMainThread(eventHolder);
        if (PictureBookManager.EventType.TaskSubmitSuccess == eventHolder.getEnumValue()) {
            // The event carries the submitted task id as a boxed Long. updateTaskState redraws
            // through the list's observers only if that id is in the loaded list.
            long taskId = (Long) eventHolder.getValue();
            readTaskList.updateTaskState(taskId, ReadTask.TaskState.WaitingReview);
        }
    }

    @Override
    protected void registerListeners() {
        readTaskList.addResultListener(this);
    }
}
