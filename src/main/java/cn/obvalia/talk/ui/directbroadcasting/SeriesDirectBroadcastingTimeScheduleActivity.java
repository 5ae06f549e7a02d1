/*
 * Lets the user build or adjust a list of timed lessons with a date-time picker. initData reads
 * the extras, initViews builds the ScheduleAdapter, and registerListeners needs that adapter to
 * exist. The add button and the adapter's edit callback both open the picker; editingLesson tells
 * onDateTimeSet whether to insert a lesson or change one. In root mode all changes stay in the
 * local list. Otherwise only existing lessons change: each edit goes to the server and is applied
 * locally on success.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.broadcast.LessonItem;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.api.LivecastApi;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Edits the lesson times of a series live. It takes "lessons", "duration" and "mode" extras and
 * returns the edited list as "result_lessons". onDateTimeSet(Date, String) handles a chosen start time and
 * title.
 */
public class SeriesDirectBroadcastingTimeScheduleActivity extends BaseActivity
        implements View.OnClickListener, ScheduleAdapter.OnEditClickListener, SlideDateTimeListener {
    private TextView promptView;
    private Button addLessonButton;
    private ListView lessonListView;
    private ArrayList<LessonItem> lessons;
    /**
     * Added to a begin time in seconds to get a lesson's end, so it is used as a length in
     * seconds.
     */
    private int duration;
    /**
     * When true, lessons may be added and edits apply locally; when false, the add button is
     * hidden and edits go through the server.
     */
    private boolean rootMode;
    private ScheduleAdapter adapter;
    /**
     * Null means the next picked time adds a new lesson; non-null means it changes this lesson.
     */
    private LessonItem editingLesson;

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_series_direct_broadcasting_time_schedule;
    }

    @Override
    protected void getViews() {
        promptView = findViewById(AppResources.IdResources.tvPrompt);
        addLessonButton = findViewById(AppResources.IdResources.btnAddLesson);
        lessonListView = findViewById(AppResources.IdResources.lvLesson);
    }

    @Override
    protected boolean initData() {
        lessons = (ArrayList<LessonItem>) getIntent().getSerializableExtra("lessons");
        duration = getIntent().getIntExtra("duration", 0);
        rootMode = getIntent().getBooleanExtra("mode", false);
        // A zero duration, which is also what a missing extra gives, makes initData report
        // failure, because conflict checks and new lessons depend on it.
        if (duration == 0) {
            return false;
        }
        // A missing list is replaced by an empty one so the adapter and later size and add calls
        // have a list to work on.
        if (lessons == null) {
            lessons = new ArrayList<>();
        }
        return true;
    }

    @Override
    protected void initViews() {
        promptView.setText(getString(AppResources.StringRes.time_zone_prompt, DateUtils.getTimeZoneName()));
        adapter = new ScheduleAdapter(this, isRootMode() ? ScheduleAdapter.Mode.kRootMode : ScheduleAdapter.Mode.kEditMode, lessons);
        lessonListView.setAdapter(adapter);
        if (!isRootMode()) {
            addLessonButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (AppResources.IdResources.btnAddLesson == id) {
            editingLesson = null;
            // The minimum date of now stops a new lesson from being placed in the past.
            new com.github.jjobes.slidedatetimepicker.SlideDateTimePicker.Builder(getSupportFragmentManager())
                    .setListener(this)
                    .setInitialDate(new Date())
                    .setMinDate(new Date())
                    .setIs24HourTime(false)
                    .setIndicatorColor(getResources().getColor(AppResources.ColorResources.main_green))
                    .setShowInput(true)
                    .setInputHint(getString(AppResources.StringRes.live_schedule_time_dialog_hint))
                    .build()
                    .show();
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        super.onNavBarRightViewClick();
        // The list goes back to the caller only when it has lessons; an empty list finishes
        // without setResult, so the caller gets the default canceled result.
        if (lessons.size() > 0) {
            Intent intent = new Intent();
            intent.putExtra("result_lessons", lessons);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void registerListeners() {
        addLessonButton.setOnClickListener(this);
        adapter.setEditListener(this);
    }

    private boolean isRootMode() {
        return rootMode;
    }

	@Override
	public void onEditClick(LessonItem lesson) {
		editingLesson = lesson;
        new com.github.jjobes.slidedatetimepicker.SlideDateTimePicker.Builder(getSupportFragmentManager())
        	.setListener(this)
            .setInitialDate(new Date(editingLesson.getBeginTime() * 1000L))
            .setMinDate(new Date())
            .setIs24HourTime(false)
            .setInputHint(getString(AppResources.StringRes.live_schedule_time_dialog_hint))
            .setInputText(lesson.getTitle())
            .setIndicatorColor(getResources().getColor(AppResources.ColorResources.main_green))
            .setShowInput(true)
            .build()
            .show();                
	}
	
	@Override
	public void onDateTimeSet(final Date date, final String text) {
        // reject a start time whose lesson would overlap another lesson
        if (lessons != null && !lessons.isEmpty()) {
            for (LessonItem lesson : lessons) {
                long begin = date.getTime() / 1000;
                // Example: with a duration of 3600, a start of 1000 gives an end of 4600. A lesson
                // spanning 4000 to 7600 then holds the end inside its inclusive range, so the pick
                // is refused and the dialog names that lesson by its 1-based index.
                long end = begin + duration;
                // The lesson being edited is skipped so that its own old time slot does not count
                // as a clash.
                if (lesson != editingLesson && ((begin >= lesson.getBeginTime() && begin <= lesson.getEndTime()) || (end >= lesson.getBeginTime() && end <= lesson.getEndTime()))) {
                    SDAlertDlg.show(getString(AppResources.StringRes.live_schedule_conflict_tip,
                            lessons.indexOf(lesson) + 1), this, null).setCancelVisible(false);
                    return;
                }
            }
        }
        if (isRootMode()) {
            if (editingLesson == null) {
	            lessons.add(new LessonItem(text, date.getTime() / 1000, duration));
	            // Sorting after each insert keeps the list in LessonItem's natural order.
	            Collections.sort(lessons);
            } else {
                editingLesson.setTitle(text);
                editingLesson.setBeginTime(date.getTime() / 1000);
                // Clearing the field makes the next pick an add again.
                editingLesson = null;
            }
            adapter.notifyDataSetChanged();
        } else {
            // In this mode a pick with no lesson being edited does nothing, since there is no add
            // path.
            if (editingLesson != null) {
                // The captured lesson is only changed in the success callback, so a failed server
                // call leaves the local list as it was and shows the error text.
                final LessonItem changedLesson = editingLesson;
                LivecastApi.changeBeginTime(editingLesson.getLid(), editingLesson.getLessonId(), date.getTime() / 1000, text, new LivecastApi.ChangeBeginCallback() {
                    @Override
                    public void onSuccess(LessonItem lesson) {
                        changedLesson.setTitle(text);
                        changedLesson.setBeginTime(date.getTime() / 1000);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(String msg) {
                        ToastUtil.showLongToast(msg);
                    }
                });
            }
        }
	}

	@Override
	public void onDateTimeCancel() {
	}

    /**
     * Opens the screen for a result under requestCode, passing the list, the duration and the mode
     * flag under the extra keys that initData reads.
     */
    public static void start(Activity activity, ArrayList<LessonItem> lessons, int duration, boolean mode, int requestCode) {
        Intent intent = new Intent(activity, SeriesDirectBroadcastingTimeScheduleActivity.class);
        intent.putExtra("lessons", lessons);
        intent.putExtra("duration", duration);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, requestCode);
    }
}
