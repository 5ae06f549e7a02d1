/*
 * Runs the call screen for a session held by the call monitor in ServiceLocator, with ringing, a
 * waiting view, an in-call view, a running timer and nav bar actions. The static entry points
 * build an intent and pass it through launchCall, which may check free minutes on the server and
 * show a one-time prompt before starting the activity. initData attaches to the current session or
 * starts one, registerListeners subscribes to it, and each onSessionUpdate then refreshes the
 * ringtone and swaps fragments until the state is closed and the activity finishes. For course
 * calls, loadCourseInfo fills the session stats that the nav bar icon and the course picture
 * screen read. A handler loop repeating every second updates the hang-up text and a final
 * countdown.
 */
package cn.obvalia.talk.ui.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.call.BaseCallManager;
import cn.obvalia.talk.call.CallSession;
import cn.obvalia.talk.call.CallState;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.course.CourseLevel;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.course.LessonRecord;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.classroom.rtc.CourseWare;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.model.topic.Topic;
import cn.obvalia.talk.device.NotificationHelper;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.CourseEvent;
import cn.obvalia.talk.ui.dialog.SelectCourseLevelDialog;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.api.CallHelper;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.ui.widget.VideoContainerForCall;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to three sources: touches on the balance panel, session callbacks, and remote video
 * show/hide events from the in-call video container.
 */
public class CallNewActivity extends BaseActivity implements View.OnTouchListener, CallSession.Listener, VideoContainerForCall.RemoteVideoStateListener {

    private TextView networkQualityView;
    private View callBalanceView;
    private TextView balanceView;
    private TextView availableTimeView;
    private TextView lastTimeView;
    private ImageView backgroundView;

    /**
     * Set the first time the timer loop shows the insufficient balance prompt, so the prompt
     * appears at most once per activity.
     */
    private boolean lowBalanceNotified;
    /**
     * Chooses what the nav bar right button does. Only the servicer-app video callbacks change it:
     * true when remote video hides (profile or level picker), false when it shows with course
     * pages present.
     */
    private boolean isCourseAvailable;
    /**
     * Keeps the audio permission dialog to a single showing, however often the permission-denied
     * event arrives.
     */
    private boolean permissionDialogShown;
    /**
     * True between onPause and onResume; updateCallState reads it so that it does not commit the
     * in-call fragment while the activity is in the background.
     */
    private boolean paused = false;

    private GroupMember teacher;
    /**
     * Replaced in initData by the session's getRoomConfig result. A null value changes how
     * updateRightImage, onNavBarRightViewClick and the timer loop behave.
     */
    private TeacherInfo servicer;
    /**
     * The live session shared with the call monitor. It is non-null once initData returns true,
     * and all the UI state is read back from it.
     */
    private CallSession callManager;
    /**
     * Created lazily by startRingtone and released by stopRingtone; a null value means no ringing
     * is in progress.
     */
    private MediaPlayer ringPlayer;
    /**
     * Main-thread handler for the one-second timer loop and for the one-minute hide of
     * lastTimeView.
     */
    private Handler handler = new Handler();

    /**
     * Read from the "call_type" extra, defaulting to 1, and used only when initData has to start a
     * new session.
     */
    private int callType;
    private ClassOrder course;
    private Topic topic;

    /**
     * Created once on the first connected state and reused afterwards, so later state updates do
     * not recreate it.
     */
    private InCallFragment callFragment;

    /**
     * One tick of the timer loop. updateCallTimer reposts this runnable, so each run schedules the
     * next one a second later, and onDestroy removes it to end the loop.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateCallTimer();

            // The low-balance check runs only when getVideoHeight is not 3 and a servicer is
            // known. The prompt then fires once, the first time the session error count is at most
            // 2.
            if (callManager.getVideoHeight() != 3 && servicer != null) {
                int callErrorCount = callManager.getErrorCount();
                boolean belowLimit = callErrorCount <= 2;

                if (!lowBalanceNotified && belowLimit) {
                    lowBalanceNotified = true;
                    CallHelper.showInsufficientBalance(CallNewActivity.this, 2);
                }
            }
        }
    };

    /**
     * Returns null rather than an empty list for a missing or empty array, so callers receive null
     * in both cases. Each element becomes one CourseWare, in array order.
     */
    private ArrayList<CourseWare> parseCoursewares(JSONArray array) {
        if (array == null || array.length() == 0) {
            return null;
        }
        ArrayList<CourseWare> coursewares = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            coursewares.add(new CourseWare().parse(array.optJSONObject(i)));
        }
        return coursewares;
    }

    /**
     * Resumes the current session's screen. With no session it passes call type 1 and a null
     * servicer, so launchCall skips the free-minutes check and initData later returns false
     * because there is no servicer extra.
     */
    public static void start(Context context) {
        CallSession mgr = ServiceLocator.getCallMonitor().getCurrentSession();
        CallNewActivity.startCourseCall(context, null, mgr == null ? 1 : mgr.getVideoHeight(), null);
    }

    /**
     * Shared launch path. It builds the prompt text, stamps the call type and flags on the intent,
     * and starts the activity either directly, after the one-time prompt, or after the
     * free-minutes check.
     */
    private static void launchCall(final Context context,
                                   final Intent intent,
                                   TeacherInfo servicer,
                                   int callType, long classOrderId) {
        final String title = context.getResources().getString(cn.obvalia.talk.AppResources.StringRes.call_start_prompt_title);
        final String agree = context.getResources().getString(cn.obvalia.talk.AppResources.StringRes.call_start_pormpt_confirm);
        String authority = context.getResources().getString(cn.obvalia.talk.AppResources.StringRes.call_start_pormpt_content_authority);
        String tip = context.getString(cn.obvalia.talk.AppResources.StringRes.call_start_pormpt_content_tip);
        // The message is the authority text and the tip on two lines. The authority part is
        // coloured main yellow and the tip is coloured grey and sized 14 dp, located by indexOf
        // within the combined string.
        String content = authority + "\n" + tip;
        SpannableString spannableString = SpanUtils.setColor(content.indexOf(authority), authority.length(), content, context.getResources().getColor(cn.obvalia.talk.AppResources.ColorResources.main_yellow));
        final CharSequence message = SpanUtils.setColorAndSize(spannableString.toString().indexOf(tip), tip.length(), spannableString, context.getResources().getColor(cn.obvalia.talk.AppResources.ColorResources.text_color_92), DisplayUtils.dipToPx(14.0F, context));

        intent.putExtra("call_type", callType);
        // NEW_TASK allows starting from a non-activity context; CLEAR_TOP brings an existing
        // instance of this screen forward instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The server free-minutes check runs only for call types 6 and 1, only when no session is
        // running, and only with a known servicer. Every other launch goes straight to the
        // prompt-or-start branch below.
        if ((callType == 6 || callType == 1) &&
                ServiceLocator.getCallMonitor().getCurrentSession() == null &&
                servicer != null) {
            CallHelper.checkFreeTalk(servicer.getId(), callType, classOrderId, new CallHelper.FreeTalkCallback() {
                @Override
                public void onNoFreeMinutes() {
                    // Out of free minutes: the activity is not started, and the
                    // insufficient-balance prompt is shown with code 3.
                    CallHelper.showInsufficientBalance(context, 3);
                }

                @Override
                public void onFreeMinutes(final int minutes) {

                    /*判断是否展示语音权限的dialog的条件:
                    1.没有展示过
                    2.当前可用的免费时间不足1小时
                     */
                    if (!ServiceLocator.getPrefs().getBoolean("audio_authority_dialog", false) &&
                            (context instanceof Activity) && ServiceLocator.getAccountCache().getDuration() <= 3600L) {
                        SDAlertDlg.showWithTitle(title, message, (Activity) context, new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean confirmed) {
                                // The flag is stored whichever button is pressed, so the prompt
                                // never appears again. Only a confirm actually starts the call.
                                ServiceLocator.getPrefs().edit().putBoolean("audio_authority_dialog", true).apply();
                                if (confirmed) {
                                    VoicePlayer.getInstance().pause();
                                    // The granted minutes travel as an extra; initData hands them
                                    // to monitor.startCall, with 0 when the extra is absent.
                                    intent.putExtra("minutes", minutes);
                                    context.startActivity(intent);
                                }
                            }
                        }).setCancelVisible(false).setCancelable(false).setConfirmText(agree).setMessageGravity(Gravity.CENTER_HORIZONTAL)
                                .setTitleGravity(Gravity.CENTER_HORIZONTAL).setConfirmColor(cn.obvalia.talk.AppResources.ColorResources.main_green);
                    } else {
                        VoicePlayer.getInstance().pause();
                        intent.putExtra("minutes", minutes);
                        context.startActivity(intent);
                    }

                }

                @Override
                public void onError(String error) {
                    // On a failed check only a toast is shown and no call starts.
                    ToastUtil.showLongToast(error);
                }
            });
        } else {
            // Same one-time prompt as above, except that the servicer app never shows it. No
            // "minutes" extra is added on this path.
            if (!BaseApplication.isServicerApp() &&
                    !ServiceLocator.getPrefs().getBoolean("audio_authority_dialog", false) &&
                    (context instanceof Activity) && ServiceLocator.getAccountCache().getDuration() <= 3600L) {
                SDAlertDlg.showWithTitle(title, message, (Activity) context, new SDAlertDlg.ResultListener() {
                    @Override
                    public void onResult(boolean confirmed) {
                        ServiceLocator.getPrefs().edit().putBoolean("audio_authority_dialog", true).apply();
                        if (confirmed) {
                            VoicePlayer.getInstance().pause();
                            context.startActivity(intent);
                        }
                    }
                }).setCancelVisible(false).setCancelable(false).setConfirmText(agree).setMessageGravity(Gravity.CENTER_HORIZONTAL)
                        .setTitleGravity(Gravity.CENTER_HORIZONTAL).setConfirmColor(cn.obvalia.talk.AppResources.ColorResources.main_green);
            } else {
                VoicePlayer.getInstance().pause();
                context.startActivity(intent);
            }
        }
    }

    /**
     * Course entry point. The order id passed on is the order's id, or 0 when there is no order;
     * it only matters for the free-minutes check.
     */
    public static void startCourseCall(final Context context,
                                       TeacherInfo servicer,
                                       int callType,
                                       ClassOrder classOrder) {
        Intent it = new Intent(context, CallNewActivity.class);
        if (servicer != null) {
            it.putExtra("Servicer", servicer);
        }
        if (classOrder != null) {
            it.putExtra("Course", classOrder);
        }
        CallNewActivity.launchCall(context, it, servicer, callType,
                classOrder != null ? classOrder.getOrderId() : 0L);
    }

    /**
     * Topic entry point. It always uses call type 6, so with a servicer and no running session it
     * goes through the free-minutes check using the topic id.
     */
    public static void startTopicCall(final Context context,
                                      TeacherInfo servicer,
                                      Topic topic) {
        Intent it = new Intent(context, CallNewActivity.class);
        if (servicer != null) {
            it.putExtra("Servicer", servicer);
        }
        if (topic != null) {
            it.putExtra("topic", topic);
        }
        CallNewActivity.launchCall(context, it, servicer, 6,
                topic != null ? topic.getTopicId() : 0L);
    }

    /**
     * Builds the lastTimeView label. Official courses show the level name when a level id is set,
     * then either the trial text (service type 1) or the hours learned. Other courses show
     * learned/total, e.g. 10 total hours with 4 left gives learned 6 out of 10.
     */
    private void updateCourseText(Course course) {
        if (course.getCourseType() == CourseType.kOfficial) {
            StringBuilder builder = new StringBuilder();
            if (course.getCourseType() == CourseType.kOfficial && this.course.getLevelId() != 0L) {
                builder.append(course.findLevel(this.course.getLevelId()).getName());
                builder.append(" ");
            }

            if (course.getCourseType() == CourseType.kOfficial &&
                    this.course.getServiceTypeId() == 1) {
                builder.append(getString(cn.obvalia.talk.AppResources.StringRes.official_course_trail));
            } else {
                builder.append(getString(cn.obvalia.talk.AppResources.StringRes.buy_course_learned, this.course.getDurationHours() - this.course.getLeftHours()));
            }
            lastTimeView.setText(builder.toString());
        } else {
            lastTimeView.setText(getString(cn.obvalia.talk.AppResources.StringRes.buy_course_learned, this.course.getDurationHours() - this.course.getLeftHours()) + "/" + getString(cn.obvalia.talk.AppResources.StringRes.buy_course_total, this.course.getDurationHours()));
        }
    }

    /**
     * Fetches course details and writes them into the session stats and the order before
     * refreshing the title, icon and label. The refresh argument is true after a level change, so
     * the whiteboard is reset as well.
     */
    private void loadCourseInfo(final boolean refresh) {
        CurriculumApi.getCurriculumDetail(this, course.getOrderId(),
                HomeModuleType.kAppLogic, course.getCourseId(), new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            // The "ent" object holds info, category and buyinfo; the "ext" object
                            // holds the teacher users array, recordinfo and coursewareinfos.
                            JSONObject courseJson = task.result.data.optJSONObject("ent");
                            JSONObject servicerJson = task.result.data.optJSONObject("ext");
                            Course courseInfo = new Course().parse(courseJson.optJSONObject("info"));
                            Logger.info("array = " + courseJson.optJSONObject("info").optJSONArray("pictures"));
                            courseInfo.setTeacher(new GroupMember()
                                    .fromJson(servicerJson.optJSONArray("users")
                                            .optJSONObject(0)));

                            CourseCategory category = new CourseCategory().parse(courseJson.optJSONObject("category"));
                            CourseCategoryManager.getInstance().saveCategory(category);

                            ClassOrder order = new ClassOrder().fromJson(courseJson.optJSONObject("buyinfo"));
                            courseInfo.setHolder(order);

                            LessonRecord record = new LessonRecord().fromJson(servicerJson.optJSONObject("recordinfo"));
                            callManager.getStats().setPlayer(record);

                            callManager.getStats().setLessons(parseCoursewares(servicerJson.optJSONArray("coursewareinfos")));

                            // The order must hold its course before the next line reads its
                            // pictures into the stats.
                            course.setCourse(courseInfo);

                            callManager.getStats().setPages(course.getCourse().getPictures());

                            getMNavBar().setLeftText(course.getCourse().getTitle());
                            // Runs after the pages are stored, because the icon choice depends on
                            // whether the pages are empty.
                            updateRightImage();

                            if (callFragment != null) {
                                callFragment.onTimeChanged(course.getOrderId());
                                if (refresh) {
                                    callFragment.resetWhiteBoard();
                                }
                            }

                            updateCourseText(courseInfo);
                        }
                    }
                });
    }

    /**
     * With a servicer the course icon shows only when getVideoHeight is 3 and there are course
     * pages. Without one it shows whenever pages exist. Resource 0 clears the icon.
     */
    private void updateRightImage() {
        if (servicer != null) {
            if (callManager.getVideoHeight() == 3) {
                if (callManager.getStats().getPages().isEmpty()) {
                    getMNavBar().setRightImageResource(0);
                } else {
                    getMNavBar().setRightImageResource(cn.obvalia.talk.AppResources.ImageResources.course_image);
                }
            } else {
                getMNavBar().setRightImageResource(0);
            }
        } else {
            if (callManager.getStats().getPages().isEmpty()) {
                getMNavBar().setRightImageResource(0);
            } else {
                getMNavBar().setRightImageResource(cn.obvalia.talk.AppResources.ImageResources.course_image);
            }
        }
    }

    /**
     * Does nothing if a player already exists, so repeated session updates while ringing do not
     * restart the sound. The player loops on the ring stream until stopRingtone releases it.
     */
    private void startRingtone() {
        if (ringPlayer == null) {
            AssetFileDescriptor file = getResources().openRawResourceFd(cn.obvalia.talk.AppResources.RawResources.ring_1);
            if (file != null) {
                ringPlayer = new MediaPlayer();
                ringPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                ringPlayer.setLooping(true);
                try {
                    ringPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                    // The player has already been given the descriptor range, so closing the asset
                    // file here does not stop playback.
                    file.close();
                    ringPlayer.prepare();
                    ringPlayer.start();

                    // Vibration is added only for an incoming call, not while waiting for the
                    // other side to answer.
                    if (CallState.kReceivedCall == callManager.getCallState()) {
                        DisplayUtils.vibrate(new long[]{}, 0, this);
                    }

                    EventReporter.reportEvent(CallNewActivity.this, "call", "");
                } catch (Exception e) {
                    e.printStackTrace();
                    EventReporter.reportEvent(this, "call", "" + e.getClass().getSimpleName() + e.getMessage());
                }
            }
        }
    }

    /**
     * Cancels vibration and frees the player; the field is cleared so that a later startRingtone
     * can create a new one.
     */
    private void stopRingtone() {
        if (ringPlayer != null) {
            DisplayUtils.cancelVibrate(this);
            ringPlayer.release();
            ringPlayer = null;
        }
    }

    /**
     * Ringing lasts only while waiting for an answer or holding an incoming call; any other state
     * stops it.
     */
    private void updateRingtone() {
        if (CallState.kWaitingCallAnswer == callManager.getCallState() ||
                CallState.kReceivedCall == callManager.getCallState()) {
            startRingtone();
        } else {
            stopRingtone();
        }
    }

    private void hideBackButton() {
        getMNavBar().setBackViewVisible(false);
    }

    /**
     * Replaces the container content only if it is not already a StartCallFragment, so repeated
     * updates in the same state do not rebuild the waiting view.
     */
    private void showWaitingFragment() {
        if (!(getSupportFragmentManager().findFragmentById(cn.obvalia.talk.AppResources.IdResources.flFragmentContainer) instanceof StartCallFragment)) {
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.replace(cn.obvalia.talk.AppResources.IdResources.flFragmentContainer, StartCallFragment.newInstance(teacher));
            tx.commit();
        }
    }

    /**
     * Maps the session state to the back button and the fragment in the container. It is called on
     * each session update and on resume, so every branch has to tolerate running again in the same
     * state.
     */
    private void updateCallState() {

        //只有在呼叫或电话接通的情况下，支持返回到后台
        hideBackButton();

        switch (callManager.getCallState()) {
            case kSendingCall:
            case kWaitingCallAnswer: {
                getMNavBar().setBackViewVisible(true);
                showWaitingFragment();
            }
            break;
            case kConnected: {
                // Hides the last-time label one minute after this update. Each connected update
                // posts another hide.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lastTimeView.setVisibility(View.GONE);
                    }
                }, 60 * 1000);

                if (callFragment == null) {
                    callFragment = InCallFragment.newInstance(teacher, servicer);
                    callFragment.setRemoteVideoStateListener(this);
                }
                // The fragment is swapped in only while resumed, because committing a transaction
                // after state is saved throws. onResume calls this method again, which completes
                // the swap later.
                if (!(getSupportFragmentManager().findFragmentById(cn.obvalia.talk.AppResources.IdResources.flFragmentContainer) instanceof InCallFragment) &&
                        !paused) {
                    FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
                    // Passes the order id, or 0 for non-course calls, before the fragment is
                    // attached.
                    callFragment.onTimeChanged(course != null ? course.getOrderId() : 0L);
                    tx.replace(cn.obvalia.talk.AppResources.IdResources.flFragmentContainer, callFragment);
                    tx.commit();
                }
            }
            // falls through: the back button stays visible once connected
            case kConnecting:
            case kReconnecting: {
                getMNavBar().setBackViewVisible(true);
            }
            break;
            // An incoming call hides back, and onBackPressed also ignores back in this state, so
            // the user has to answer or decline.
            case kReceivedCall: {
                getMNavBar().setBackViewVisible(false);
                showWaitingFragment();
            }
            break;
            default:
                break;
        }

        // Starts or refreshes the one-second timer loop only once connected.
        if (CallState.kConnected == callManager.getCallState()) {
            updateCallTimer();
        }
    }

    /**
     * Shows the elapsed time, switching to the remaining time when getVideoHeight is 3 and two
     * minutes or less are left. For example, 30 left minutes is 1800 s, so at 1680 s elapsed the
     * countdown shows 120 s and needRun becomes true.
     */
    private void updateCallTimer() {
        String timeString = FormatUtils.formatDuration(callManager.getElapsedSeconds());
        boolean needRun = false;

        if (callManager.getVideoHeight() == 3 &&
                course.getLeftMinutes() * 60 - callManager.getElapsedSeconds() <= 120) {
            timeString = FormatUtils.formatDuration(course.getLeftMinutes() * 60 - callManager.getElapsedSeconds());
            needRun = true;
        }

        if (callFragment != null) {
            callFragment.setHangUpText(timeString, needRun);
        }

        // Removing the pending tick before posting keeps a single loop running, even though this
        // method is reached both from the runnable and from updateCallState.
        handler.removeCallbacks(timerRunnable);
        handler.postDelayed(timerRunnable, 1000);
    }

    /**
     * Opens the balance panel, which the next touch on it closes. The balance is shown with two
     * decimals, e.g. 7 becomes "7.00" and 0.5 becomes "0.50".
     */
    private void showBalance() {

        callBalanceView.setVisibility(View.VISIBLE);

        DecimalFormat df = new DecimalFormat("##0.00");
        balanceView.setText("" + df.format(getBalance()));

        availableTimeView.setText(getString(cn.obvalia.talk.AppResources.StringRes.call_activity_available_time_format, getAvailableMinutes()));
    }

    /**
     * Subtracts whole elapsed minutes times the price and never goes below zero. For example, a
     * balance of 10, 150 s elapsed and a price of 1.5 give 150/60 = 2 minutes, so 10 - 3 = 7.
     */
    private double getBalance() {
        return Math.max(ServiceLocator.getCallBus().getBalance() - (callManager.getElapsedSeconds() / 60 * servicer.getPrice()), 0.0);
    }

    /**
     * A price of zero or less yields 0 minutes instead of dividing by zero. With the numbers
     * above, 7 / 1.5 = 4.67 is truncated to 4.
     */
    private int getAvailableMinutes() {
        return servicer.getPrice() > 0.0 ? (int) (getBalance() / servicer.getPrice()) : 0;
    }

    private void trackCallEvent() {
        EventReporter.reportEvent(this, "call", "");
    }

    /**
     * In the servicer app, showing remote video switches the right button to the course picture
     * path when course pages exist.
     */
    @Override
    public void onRemoteVideoShown() {
        if (BaseApplication.isServicerApp()) {
            if (callManager.getStats().getPages().isEmpty()) {
                getMNavBar().setRightImageResource(0);
            } else {
                isCourseAvailable = false;
                getMNavBar().setRightImageResource(cn.obvalia.talk.AppResources.ImageResources.course_image);
            }
        }
    }

    @Override
    public void onError(int errorCode, String responseString, int category) {
        Logger.info("errCode: " + errorCode + ", errMsg: " + responseString + ", errCate: " + category);

        ToastUtil.showToast(responseString);
    }

    /**
     * Poor, bad, very bad and down all show the same warning, in Chinese or English depending on
     * the device language; good or excellent clears it.
     */
    @Override
    public void onQualityChanged(final CallSession.NetworkQuality quality) {
        switch (quality) {
            case kQualityPoor:
            case kQualityBad:
            case kQualityVeryBad:
            case kQualityDown:
                networkQualityView.setText(DisplayUtils.isChinese() ? "您的网络不太稳定，可能会影响通话" : "Your network is unstable");
                break;
            case kQualityExcellent:
            case kQualityGood:
            default:
                networkQualityView.setText("");
                break;
        }
    }

    /**
     * In the servicer app, hiding remote video sets the button to the profile/level path and shows
     * the profile icon.
     */
    @Override
    public void onRemoteVideoHidden() {
        if (BaseApplication.isServicerApp()) {
            isCourseAvailable = true;
            getMNavBar().setRightImageResource(cn.obvalia.talk.AppResources.DrawableResources.customer_profile_small);
        }
    }

    @Override
    public void onRecovered() {

    }

    /**
     * The closed state finishes the screen. Any other state refreshes the ringtone first and then
     * the views.
     */
    @Override
    public void onSessionUpdate() {
        if (CallState.kClosed == callManager.getCallState()) {
            finish();
        } else {
            updateRingtone();
            updateCallState();
        }
    }

    /**
     * A touch on the visible balance panel only hides it and consumes the event; otherwise the
     * touch passes through.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (callBalanceView.getVisibility() == View.VISIBLE) {
            callBalanceView.setVisibility(View.GONE);
            return true;
        }

        return false;
    }

    @Override
    protected int getLayoutResId() {
        return cn.obvalia.talk.AppResources.LayoutResources.activity_call_new;
    }

    @Override
    protected void getViews() {

        networkQualityView = findViewById(cn.obvalia.talk.AppResources.IdResources.tvNetworkQuality);
        callBalanceView = findViewById(cn.obvalia.talk.AppResources.IdResources.vgCallBalance);
        balanceView = findViewById(cn.obvalia.talk.AppResources.IdResources.tvBalance);
        lastTimeView = findViewById(cn.obvalia.talk.AppResources.IdResources.tvLastTime);
        availableTimeView = findViewById(cn.obvalia.talk.AppResources.IdResources.tvAvailableTime);
        backgroundView = findViewById(cn.obvalia.talk.AppResources.IdResources.pvBackground);
    }

    /**
     * Reads the extras, then reuses the monitor's current session or starts one from the Servicer
     * extra. Returns false without a servicer, when startCall returns null, or when the session
     * has no peer.
     */
    @Override
    protected boolean initData() {
        NotificationHelper.cancel(1470016305);

        // Only used if no session is running yet, as the call type for startCall.
        callType = getIntent().getIntExtra("call_type", 1);

        if (getIntent().hasExtra("Course")) {
            course = (ClassOrder) getIntent().getSerializableExtra("Course");
        } else {
            course = null;
        }

        if (getIntent().hasExtra("topic")) {
            topic = (Topic) getIntent().getSerializableExtra("topic");
        } else {
            topic = null;
        }

        BaseCallManager monitor = ServiceLocator.getCallMonitor();
        callManager = monitor.getCurrentSession();

        // no running session yet: start one with the servicer passed in
        if (callManager == null) {
            Serializable servicerExtra = getIntent().getSerializableExtra("Servicer");
            if (!(servicerExtra instanceof TeacherInfo)) {
                return false;
            }
            servicer = (TeacherInfo) servicerExtra;
            callManager = monitor.startCall(servicer, course, topic, callType, false, getIntent().getIntExtra("minutes", 0));
            if (callManager == null) {
                return false;
            }
        }

        // These fields are taken from the session even when the activity started it, so the
        // session's values win. Course and topic keep the intent values when those are present.
        servicer = callManager.getRoomConfig();
        teacher = callManager.getPeerInfo();
        if (course == null) {
            course = callManager.getDeviceInfo();
        }
        if (topic == null) {
            topic = callManager.getNetworkInfo();
        }

        if (teacher != null) {
            EventReporter.reportEvent(this, "call", "");
            return true;
        }
        return false;
    }

    /**
     * Sets the title from the course (type 3 with an order, loaded asynchronously), the topic
     * (type 6 with a topic), or the peer's remark name, and starts ringing if the state calls for
     * it.
     */
    @Override
    protected void initViews() {
        backgroundView.setImageDrawable(DrawableUtils.getDrawable(this, cn.obvalia.talk.AppResources.ImageResources.direct_broadcasting_player_bg));

        callBalanceView.setVisibility(View.GONE);

        updateRightImage();
        updateRingtone();
        getMNavBar().setLeftTextColor(getResources().getColor(cn.obvalia.talk.AppResources.ColorResources.white));

        if (callManager.getVideoHeight() == 3 && course != null) {
            loadCourseInfo(false);
            getMNavBar().setBackViewVisible(true);
        } else if (callManager.getVideoHeight() == 6 && topic != null) {
            getMNavBar().setLeftText(topic.getLocalizedTitle());
        } else {
            getMNavBar().setLeftText(teacher.getRemarkName());
        }

        // Only the servicer app shows lastTimeView, and only for the first minute of the call. For
        // example, 45 s elapsed leaves a 15 s delay, i.e. 15000 ms, before it is hidden.
        if (!BaseApplication.isServicerApp()) {
            lastTimeView.setVisibility(View.GONE);
        } else {
            if (callManager.getCallState() == CallState.kConnected) {
                if (callManager.getElapsedSeconds() > 60) {
                    lastTimeView.setVisibility(View.GONE);
                } else {
                    int delay = 60 - callManager.getElapsedSeconds();
                    lastTimeView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lastTimeView.setVisibility(View.GONE);
                        }
                    }, delay * 1000);
                }
            }
        }
    }

    @Override
    protected boolean needMonitorKeyboard() {
        return true;
    }

    /**
     * The result goes to the in-call fragment first. Request 1003 is the level picker opened from
     * onNavBarRightViewClick; an OK result with data posts the chosen level and then reloads with
     * refresh.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callFragment != null) {
            callFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (Activity.RESULT_OK == resultCode && 1003 == requestCode && data != null) {
            final ClassOrder order = callManager.getDeviceInfo();
            final CourseLevel level = (CourseLevel) data.getSerializableExtra("selected_level");

            CurriculumApi.updateTeacherPurchase(order.getCourseId(),
                    order.getOrderId(), order.getServiceTypeId(),
                    order.getCourse().getCourseType(),
                    level, ServiceLocator.getHttpClient().getUserId(),
                    callManager.getPeerInfo().getId(), new HttpTask.HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            if (task.result.success) {
                                // The local order gets the new level id only after the server
                                // accepts it, so updateCourseText then shows the new level name.
                                course.setLevelId(level.getLevelId());
                                loadCourseInfo(true);
                            }
                        }
                    });

        }

    }

    /**
     * An incoming call swallows back entirely; in any other state leaving requires confirming the
     * dialog.
     */
    @Override
    public void onBackPressed() {
        if (CallState.kReceivedCall != callManager.getCallState()) {
            SDAlertDlg.showWithTitle(
                    getString(cn.obvalia.talk.AppResources.StringRes.call_activity_backward_title),
                    getString(cn.obvalia.talk.AppResources.StringRes.call_activity_backward_tip), this, new SDAlertDlg.ResultListener() {
                        @Override
                        public void onResult(boolean confirmed) {
                            if (confirmed) {
                                CallNewActivity.super.onBackPressed();
                            }
                        }
                    });
        }
    }

    /**
     * Stops the timer loop and unsubscribes before the session is told anything, so no callbacks
     * reach this destroyed activity; then the ringer is released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(timerRunnable);
        if (callManager != null) {
            callManager.removeListener(this);
            callManager.stop();
            callManager.start();
        }

        stopRingtone();
    }

    /**
     * Shows the permission-denied dialog once, and only within the first 60 s of the call. A level
     * update event reloads the course with a whiteboard reset.
     */
    @Override
    public void onEventMainThread(EnumHolder enumHolder) {
        super.onEventMainThread(enumHolder);
        if (enumHolder.getEnumValue() == CallSession.AudioError.kAudioRecordPermissionDenied) {

            if (!permissionDialogShown && callManager.getElapsedSeconds() < 60) {
                permissionDialogShown = true;
                SDAlertDlg.showWithTitle(getString(cn.obvalia.talk.AppResources.StringRes.call_audio_permission_prompt_title),
                        getString(cn.obvalia.talk.AppResources.StringRes.call_audio_permission_prompt), this, new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean confirmed) {

                            }
                        }).setCancelVisible(false).setCancelable(false)
                        .setConfirmText(getString(cn.obvalia.talk.AppResources.StringRes.dialog_button_i_see))
                        .setConfirmColor(cn.obvalia.talk.AppResources.ColorResources.main_green);
            }
        } else if (CourseEvent.kEventLevelUpdate == enumHolder.getEnumValue()) {
            loadCourseInfo(true);
        }
    }

    /**
     * Passes keyboard visibility to the in-call fragment so it can adjust its input layout; before
     * connection there is no fragment and nothing happens.
     */
    @Override
    public void onKeyboardStateChange(boolean shown) {
        if (callFragment != null) {
            callFragment.setInputMode(shown);
        }
    }

    /**
     * When isCourseAvailable is set, it opens the level picker (request 1003) if the course has
     * levels, otherwise the peer profile. Otherwise it opens course pictures for type 3 calls or
     * the balance panel. With no servicer and a type other than 3, a tap does nothing.
     */
    @Override
    protected void onNavBarRightViewClick() {
        if (isCourseAvailable) {
            EventReporter.reportEvent(CallNewActivity.this, "call", "学生信息按钮点击");
            if (callManager.getDeviceInfo() != null &&
                    callManager.getDeviceInfo().getCourse() != null &&
                    !callManager.getDeviceInfo().getCourse().getLevels().isEmpty()) {
                SelectCourseLevelDialog.show(callManager.getPeerInfo(),
                        callManager.getDeviceInfo().getCourse().getLevels(),
                        callManager.getDeviceInfo().getCourse().findLevel(callManager.getDeviceInfo().getLevelId()),
                        this, 1003, null);
            } else {
                ProfileLauncher.launchProfile(this, callManager.getPeerInfo());
            }
        } else if (callManager != null && servicer == null) {
            if (callManager.getVideoHeight() == 3) {
                trackCallEvent();
                ShowCoursePictureActivity.start(this, callManager.getStats().getPages(), callManager.getStats().getPlayer()
);
            }
        } else if (callManager != null && callManager.getVideoHeight() == 3) {
            trackCallEvent();
            ShowCoursePictureActivity.start(this, callManager.getStats().getPages(), callManager.getStats().getPlayer()
);
        } else {
            showBalance();
            EventReporter.reportEvent(CallNewActivity.this, "call", "");
        }
    }

    /**
     * Marks the activity paused for updateCallState and stops keeping the screen awake while it is
     * hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Keeps the screen on during the call and reruns updateCallState, which commits any in-call
     * fragment skipped while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateCallState();
    }

    /**
     * Subscribes to the session; onDestroy removes this listener.
     */
    @Override
    protected void registerListeners() {
        callBalanceView.setOnTouchListener(this);
        callManager.addListener(this);
    }
}
