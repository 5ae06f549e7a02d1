/*
 * Collects a child's English name, birthday and English level, posts them as JSON to the server,
 * and on success opens the course returned in the reply. initViews fills the level list and seeds
 * the birthday with a default. registerListeners wires the birthday picker and the next button,
 * and the picker writes back through onDateTimeSet. The birthday is held as seconds since the
 * epoch in one field, which the picker reads as its start date and submit sends. submit refuses to
 * post until a name is typed, a date has been picked and a level is chosen.
 */
package cn.obvalia.talk.ui.my.account;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.list.ListViewInScrollView;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.detail.CourseDetailState;
import cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class InputJuniorInfoActivity extends BaseActivity implements SlideDateTimeListener {
    private EditText englishNameInput;
    private View birthdayLayout;
    private TextView birthdayText;
    private TextView nextText;
    private ListViewInScrollView levelList;
    private LevelAdapter levelAdapter;
    /**
     * Unix time in seconds; it is multiplied by 1000 wherever a Date or a formatted string is
     * needed.
     */
    private long birthday;
    /**
     * Stays false for the seeded default date, so submit requires the user to pick a date in the
     * dialog at least once.
     */
    private boolean birthdaySet = false;

    /**
     * Turns a list position into the same level string shown at that row in initViews, so the
     * server gets the displayed wording; positions outside 0 to 4 fall back to the first level.
     */
    private String getLevelText(int position) {
        String text;
        switch (position) {
            case 0:
                text = getString(AppResources.StringRes.english_level_one);
                break;
            case 1:
                text = getString(AppResources.StringRes.english_level_two);
                break;
            case 2:
                text = getString(AppResources.StringRes.english_level_three);
                break;
            case 3:
                text = getString(AppResources.StringRes.english_level_four);
                break;
            case 4:
                text = getString(AppResources.StringRes.english_level_five);
                break;
            default:
                text = getString(AppResources.StringRes.english_level_one);
                break;
        }

        return text;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, InputJuniorInfoActivity.class);
        context.startActivity(intent);
    }

    /**
     * Checks the name, the birthday flag and the adapter selection (-1 meaning none) together, and
     * shows a single prompt for any gap.
     */
    private void submit() {
        if (TextUtils.isEmpty(englishNameInput.getText().toString().trim()) || !birthdaySet
                || levelAdapter.getSelectedPosition() == -1) {
            ToastUtil.showToast(getString(AppResources.StringRes.tips_new_junior_input_empty));

            return;
        }

        final String level = getLevelText(levelAdapter.getSelectedPosition());

        JSONObject jsonObject = new JSONObject();
        // If a put throws, the error is only printed and the request still goes out with whatever
        // fields were already added.
        try {
            jsonObject.put("enname", englishNameInput.getText().toString().trim());
            jsonObject.put("birthday", birthday);
            JSONObject surveyObject = new JSONObject();
            surveyObject.put("basis", level);
            jsonObject.put("survey", surveyObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The reply is handled in the callback: only a successful result carrying an "ent" object
        // opens the course and closes this screen, while a success without it leaves the user
        // here.
        ApiClient.post("/account/kid/regguide/section", jsonObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.result.success) {
                    EventReporter.reportEvent(InputJuniorInfoActivity.this, "Kids_Information", "点击领取新人套餐成功");
                    JSONObject jsonObject = httpTask.result.json.optJSONObject("ent");
                    if (jsonObject != null) {
                        // The course id and numeric type from the reply build the Course handed to
                        // the detail screen, together with a fresh state object.
                        long kid = jsonObject.optLong("kid");
                        int courseType = jsonObject.optInt("ctype");
                        Course course = new Course(kid, CourseType.fromValue(courseType));
                        CourseDetailState courseDetailState = new CourseDetailState();
                        CourseDetailActivity.start(InputJuniorInfoActivity.this, course, courseDetailState);
                        finish();
                    }
                } else {
                    ToastUtil.showToast(httpTask.result.getErrorMessage());
                }
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_input_junior_info;
    }

    @Override
    protected void getViews() {
        englishNameInput = findViewById(AppResources.IdResources.etEnglishName);
        birthdayLayout = findViewById(AppResources.IdResources.vgBirthday);
        birthdayText = findViewById(AppResources.IdResources.tvBirthday);
        nextText = findViewById(AppResources.IdResources.tvNext);
        levelList = findViewById(AppResources.IdResources.lvEnglishLevel);
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void initViews() {
        getMNavBar().setBackImageResource(AppResources.DrawableResources.close_question);
        // The single-letter month and day pattern still parses the zero-padded "2010-01-01"; the
        // result is in milliseconds in the device time zone and is cut to seconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
        birthday = DateUtils.parseTime(format, "2010-01-01") / 1000;

        ArrayList<String> data = new ArrayList<>();
        data.add(getString(AppResources.StringRes.english_level_one));
        data.add(getString(AppResources.StringRes.english_level_two));
        data.add(getString(AppResources.StringRes.english_level_three));
        data.add(getString(AppResources.StringRes.english_level_four));
        data.add(getString(AppResources.StringRes.english_level_five));
        levelAdapter = new LevelAdapter(data);
        levelList.setAdapter(levelAdapter);
    }

    @Override
    protected void registerListeners() {
        birthdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker at the currently held birthday, either the seeded default or
                // the last picked date.
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(InputJuniorInfoActivity.this)
                        .setInitialDate(new Date(birthday * 1000))
                        .setIs24HourTime(false)
                        .setIndicatorColor(getResources().getColor(AppResources.ColorResources.main_green))
                        .build().show();
            }
        });
        nextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        // The close icon set in initViews sits on the back view; tapping it reports the exit event
        // before normal back handling.
        getMNavBar().getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventReporter.reportEvent(InputJuniorInfoActivity.this, "Kids_Information", "点击退出该页面");
                onBackPressed();
            }
        });
    }

    /**
     * Cancelling leaves the held birthday and the set flag as they were.
     */
    @Override
    public void onDateTimeCancel() {
    }

    @Override
    public void onDateTimeSet(Date date, String s) {
        // Converts the picked date to seconds, marks the birthday as set and shows it as
        // year-month-day, e.g. 2012-03-05.
        birthdaySet = true;
        birthday = date.getTime() / 1000;
        birthdayText.setText(DateUtils.formatTime(birthday * 1000, "yyyy-MM-dd"));
    }
}
