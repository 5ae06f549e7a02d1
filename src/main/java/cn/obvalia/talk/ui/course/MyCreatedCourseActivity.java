/*
 * Lists the courses created by the current account from a shared CourseListRequest that is bound
 * to a QueryListView and observed by this activity. On each data change the activity either shows
 * the list or swaps in an embedded WebView that loads the create-course prompt page. The nav bar's
 * right button clears a "new" badge kept in preferences, then offers a choice between
 * ordinary-course and small-class creation, or shows a refusal dialog when the account's privilege
 * is not audit-through. The adapter's add-class callback fetches full course detail and opens
 * CourseCreateActivity with request code 1000, and an OK result for that code refreshes the list.
 * The observer is added in registerListeners and removed in onDestroy, and the prompt WebView is
 * destroyed whenever it is replaced or the activity is destroyed.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.cydevex.b.paging.DataSource.Observer;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.HttpTask.HttpTaskCallback;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.curriculum.query.CourseListRequest;
import cn.obvalia.talk.chat.AuditStatus;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.adapter.MyLessonAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.TextRowFactory;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.ui.web.WebViewActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyCreatedCourseActivity extends BaseActivity implements Observer {

    /**
     * Sends the list-page entry event before starting the activity.
     */
    public static void start(Context context) {
        EventReporter.reportEvent(context, "Lesson_List_Page", "页面进入");
        context.startActivity(new Intent(context, MyCreatedCourseActivity.class));
    }

    private QueryListView listView;
    private MyLessonAdapter adapter;
    private LinearLayout promptLayout;
    /**
     * Obtained from ServiceLocator rather than created here, so it can outlive this activity; that
     * is why the observer registered on it must be removed in onDestroy.
     */
    private CourseListRequest courses;

    /**
     * A missing account counts as not passed; only the exact kAuditThrough privilege allows course
     * creation.
     */
    private boolean isAuditPassed() {
        return ServiceLocator.getServicerAccount() != null
                && ServiceLocator.getServicerAccount().getPrivilege() == AuditStatus.kAuditThrough;
    }

    /**
     * The badge stays visible until the "create_course" preference becomes true, which happens on
     * the first tap of the right nav button, and it stays hidden afterwards.
     */
    private void updateCreateBadge() {
        getMNavBar().setRightBadgeVisible(!ServiceLocator.getPrefs().getBoolean("create_course", false));
    }

    /**
     * Only the first child is checked because showCreatePrompt always clears before adding, so the
     * layout holds at most one view; the WebView is destroyed after removal to release it.
     */
    private void clearPrompt() {
        View child = promptLayout.getChildAt(0);
        promptLayout.removeAllViews();
        if (child instanceof WebView) {
            ((WebView) child).destroy();
        }
    }

    private void showCreatePrompt() {
        // Each call builds a fresh WebView and reloads the page, so repeated empty-data
        // notifications recreate the prompt every time.
        clearPrompt();
        WebView webView = new WebView(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A weight of 1 lets the WebView take the space left over in the prompt LinearLayout.
        param.weight = 1;
        webView.setLayoutParams(param);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Below KitKat the database path must be set explicitly for database storage to work; it
        // points to the app-private "database" directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setDatabasePath(getDir("database", Context.MODE_PRIVATE).getPath());
        }

        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE makes every load fetch from the network even though the app cache is
        // enabled.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed-content setting only exists from Lollipop on, so older versions keep their
            // default behaviour.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Setting a WebViewClient keeps link navigation inside this WebView, which is what gives
        // the back-key handling in onKeyDown a history to walk.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(WebUrlType.kCreateCoursePrompt.getUrl());
        promptLayout.addView(webView);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_course_purchased;
    }

    @Override
    protected void getViews() {
        listView = findViewById(IdResources.qvReserve);
        promptLayout = findViewById(IdResources.vgPrompt);
    }

    @Override
    protected boolean initData() {
        courses = ServiceLocator.getSyncService();
        return true;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void initViews() {
        getMNavBar().setLeftText(getString(StringRes.my_course));
        getMNavBar().setRightImageResource(AppResources.DrawableResources.group_add);
        updateCreateBadge();

        // The clickable span covers the whole tip, from 0 to its length, and tapping it opens the
        // same prompt URL in WebViewActivity.
        String strTip = getString(StringRes.self_no_course_tip);
        SpannableString spannableString = SpanUtils.setClickable(0, strTip.length(), strTip,
                getResources().getColor(AppResources.ColorResources.text_color_clickable), false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventReporter.reportEvent(MyCreatedCourseActivity.this, "Lesson_List_Page", "课程创建须知点击");
                        WebViewActivity.open(MyCreatedCourseActivity.this,
                                WebUrlType.kCreateCoursePrompt.getUrl());
                    }
                });

        // The tip row is added as a list header before the list is bound, so it appears above the
        // course rows.
        listView.getRefreshableView().addHeaderView(TextRowFactory.createTextRow(
                this, spannableString));

        adapter = new MyLessonAdapter(this, courses);
        adapter.setHints("Lesson_List_Page", "点击课程");
        // The list is bound to the request first and then refreshed, which starts the first load.
        listView.bind(courses, adapter);
        listView.refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 matches the request code used by the add-class flow in registerListeners; results
        // with other codes, or that are not OK, are ignored here.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            if (courses != null) {
                courses.refresh();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addObserver in registerListeners, so the shared request stops calling
        // onDataChanged on a destroyed activity.
        courses.removeObserver(this);
        clearPrompt();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps back through the prompt WebView's history; only when it cannot go back
        // does the key reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && promptLayout.getChildCount() > 0 &&
                promptLayout.getChildAt(0) instanceof WebView) {
            WebView webView = (WebView) promptLayout.getChildAt(0);
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNavBarRightViewClick() {
        // The preference is written before the privilege check, so the badge is cleared even when
        // creation is refused.
        ServiceLocator.getPrefs().edit().putBoolean("create_course", true).apply();
        updateCreateBadge();

        // Without audit-through privilege the user gets an information dialog with no cancel
        // button; otherwise an action sheet offers the two creation types.
        if (!isAuditPassed()) {
            SDAlertDlg.show(getString(StringRes.course_create_privilege_tip),
                    this, null)
                    .setCancelVisible(false)
                    .setConfirmText(getString(AppResources.StringRes.dialog_button_i_see));
        } else {
            ArrayList<String> actionList = new ArrayList<>();
            final String createCourseText = getString(StringRes.course_create);
            final String createClassText = getString(StringRes.course_class_create);
            actionList.add(createCourseText);
            actionList.add(createClassText);

            XCActionSheet.show(this, actionList, new XCActionSheet.ItemListener() {
                @Override
                public void onItemSelected(String selected) {
                    // The choice is matched by its displayed text, so the two resource strings
                    // must differ for both branches to be reachable.
                    if (selected.equals(createCourseText)) {
                        EventReporter.reportEvent(MyCreatedCourseActivity.this, "Lesson_List_Page", "点击创建普通课程");
                        CourseCreateActivity.start(MyCreatedCourseActivity.this, null,
                                CourseCreateActivity.CreateType.kOrdinaryCourse, 0);
                    } else if (selected.equals(createClassText)) {
                        EventReporter.reportEvent(MyCreatedCourseActivity.this, "Lesson_List_Page", "点击创建小班课");
                        CourseCreateActivity.start(MyCreatedCourseActivity.this, null,
                                CourseCreateActivity.CreateType.kClassCourse, 0);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume, so returning from creation or detail screens reloads the
        // list.
        courses.refresh();
    }

    @Override
    protected void registerListeners() {
        // Depends on initViews having already created the adapter and fetched courses.
        courses.addObserver(this);

        adapter.setAddClassListener(new MyLessonAdapter.OnAddClassListener() {
            @Override
            public void onAddClass(final Course course) {
                LoadingDialog.show(MyCreatedCourseActivity.this);
                // Fetches the tapped course's full detail; the loading dialog is dismissed in the
                // callback on success and on failure alike.
                CurriculumApi.getCurriculumDetail(
                        MyCreatedCourseActivity.this,
                        0L,
                        HomeModuleType.kAppLogic,
                        course.getCourseId(),
                        0L,
                        new HttpTaskCallback() {
                            @Override
                            public void onTaskFinish(HttpTask task) {
                                LoadingDialog.dismiss(MyCreatedCourseActivity.this);
                                if (task.result.success) {
                                    final JSONObject ent = task.result.data.optJSONObject("ent");
                                    // Parses the "info" object under "ent" into the existing
                                    // Course instance, updating it in place before it is passed to
                                    // the creation screen with request code 1000.
                                    course.parse(ent.optJSONObject("info"));
                                    CourseCreateActivity.start(
                                            MyCreatedCourseActivity.this, course,
                                            CourseCreateActivity.CreateType.kClassCourse,
                                            1000);
                                } else {
                                    // On failure the server's error message is shown as a long
                                    // toast and no screen opens.
                                    ToastUtil.showLongToast(task.result.errorMsg());
                                }
                            }
                        });

            }
        });
    }

    @Override
    public void onDataChanged() {
        // A count above 0 shows the list and drops the prompt; a count of 0 hides the list and
        // shows the prompt WebView instead.
        if (courses.getCount() > 0) {
            clearPrompt();
            listView.setVisibility(View.VISIBLE);
        } else {
            showCreatePrompt();
            listView.setVisibility(View.GONE);
        }
    }
}
