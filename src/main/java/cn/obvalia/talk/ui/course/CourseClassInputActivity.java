/*
 * Edits an ordered list of class titles for a course and returns them to the caller as JSON.
 * Titles arrive as a JSON array of objects, each with a "title" field, and are loaded into the
 * adapter. The add button appends placeholder entries. Tapping an entry opens a rename dialog, and
 * a prompt view is shown while the list is empty. Saving from the nav bar returns the same JSON
 * shape, but only once no entry still carries the placeholder title. Back asks before discarding a
 * non-empty list.
 */
package cn.obvalia.talk.ui.course;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.SDInputAlertDlg;
import cn.obvalia.talk.R;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseClassInputActivity extends BaseActivity {

    private CourseClassInputAdapter adapter;
    private TextView promptView;
    private Button addButton;
    private ListView listView;

    /**
     * A null list leaves the extra out, so the screen opens empty.
     */
    public static void start(Activity context, JSONArray titles, int requestCode) {
        Intent intent = new Intent(context, CourseClassInputActivity.class);
        if (titles != null) {
            intent.putExtra("course_class_titles", titles.toString());
        }
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_course_class_input;
    }

    @Override
    protected void getViews() {
        promptView = findViewById(R.id.tvPrompt);
        addButton = findViewById(R.id.btnAddClass);
        listView = findViewById(R.id.lvCourseClass);
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void initViews() {
        adapter = new CourseClassInputAdapter(this, new CourseClassInputAdapter.OnItemChangeListener() {
            @Override
            public void onItemsChanged() {
                // The prompt is visible only while the adapter has no entries.
                if (adapter.getCount() > 0) {
                    promptView.setVisibility(View.GONE);
                } else {
                    promptView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onItemEdited(final int position, String preString) {
                // The dialog starts with the entry's current text; cancelling it or confirming an
                // empty value leaves the entry unchanged.
                SDInputAlertDlg dlg = SDInputAlertDlg.show(getString(R.string.course_create_class_schedule_input_title), preString, CourseClassInputActivity.this, new SDInputAlertDlg.InputResultListener() {
                    @Override
                    public void onInputResult(boolean confirmed, String value) {
                        if (confirmed && !TextUtils.isEmpty(value)) {
                            adapter.updateItem(value, position);
                        }
                    }
                });
                dlg.setSingleLine(true);
            }
        });
        // The items are added to the adapter only after the whole array has been read, so a parse
        // error loads none of them.
        String scheduleStrings = getIntent().getStringExtra("course_class_titles");
        if (!TextUtils.isEmpty(scheduleStrings)) {
            ArrayList<String> items = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(scheduleStrings);
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject object = array.optJSONObject(i);
                    items.add(object.optString("title"));
                }
                adapter.addItems(items);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        listView.setAdapter(adapter);
    }

    /**
     * Leaving with entries discards them without setting a result, so the caller gets the default
     * cancelled result; a confirmation is asked for first.
     */
    @Override
    public void onBackPressed() {
        ArrayList<String> items = adapter.getItems();
        if (items == null || items.isEmpty()) {
            super.onBackPressed();
        } else {
            SDAlertDlg.show(getString(R.string.course_create_class_schedule_input_title_exit_tip),
                    this,
                    new SDAlertDlg.ResultListener() {
                        @Override
                        public void onResult(boolean confirm) {
                            if (confirm) {
                                finish();
                            }
                        }
                    });
        }
    }

    /**
     * Returns false as soon as any title equals the localized placeholder title. For example,
     * ["Intro", placeholder] gives false.
     */
    private boolean isTitleAvailable(final ArrayList<String> titles) {
        for (String item : titles) {
            if (getString(R.string.course_create_class_schedule_default_title).equals(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty list closes the screen without a result. Otherwise the titles are saved only when
     * none is still the placeholder, and if one is, a toast is shown and the screen stays open.
     */
    @Override
    protected void onNavBarRightViewClick() {
        ArrayList<String> items = adapter.getItems();
        if (items == null || items.isEmpty()) {
            finish();
        } else {
            if (isTitleAvailable(items)) {
                JSONArray array = new JSONArray();
                // Each title becomes {"title": ...}, the same shape that initViews reads in, so
                // the result can be passed back to start later.
                for (String title : items) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("title", title);
                        array.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("course_class_titles", array.toString());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                ToastUtil.showLongToast(R.string.course_create_class_schedule_complete_tip);
            }
        }
    }

    @Override
    protected void registerListeners() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New entries carry the placeholder title, so each must be renamed through the
                // edit dialog before the list can be saved.
                adapter.addDefaultItem();
            }
        });
    }
}
