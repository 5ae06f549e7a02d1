/*
 * Collects a written reason for cancelling one lesson, which arrives as a serialized extra, and
 * sends it through ReserveApi.tryUnsubscribe. On success it sets RESULT_OK and finishes, so the
 * launching activity can match the result by its request code. On failure the screen stays open
 * and shows the server message. Backing out with text entered asks for confirmation first.
 */
package cn.obvalia.talk.ui.appointment.kt

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cn.cydevex.net.HttpTask
import cn.cydevex.ui.widget.SDAlertDlg
import cn.obvalia.talk.R
import cn.obvalia.talk.core.BaseApplication
import cn.obvalia.talk.device.ToastUtil
import cn.obvalia.talk.schedule.ClassType
import cn.obvalia.talk.schedule.Lesson
import cn.obvalia.talk.ui.base.BaseActivity
import cn.obvalia.talk.ui.utils.FormatUtils
import cn.obvalia.talk.ui.utils.api.ReserveApi

class CancelAppointmentReasonActivity : BaseActivity() {
    private var appointment: Lesson? = null
    private var commentInput: EditText? = null
    private var confirmButton: Button? = null
    private var promptView: TextView? = null

    override fun getLayoutResId(): Int = R.layout.activity_cancel_reason

    override fun getViews() {
        commentInput = findViewById(R.id.etComment) as EditText
        confirmButton = findViewById(R.id.bnConfirm) as Button
        promptView = findViewById(R.id.tvPrompt) as TextView
    }

    override fun initData(): Boolean {
        // Returns false when no lesson was passed.
        appointment = intent.getSerializableExtra(extraKey) as Lesson?
        return appointment != null
    }

    override fun initViews() {
        // Hides the prompt only for single-class lessons; other types keep it visible.
        if (appointment?.getType() == ClassType.kSingleClass) {
            promptView?.setVisibility(View.GONE)
        }
    }

    override fun onBackPressed() {
        // Any typed text, even only spaces, triggers the discard confirmation. finish runs only on
        // confirm, so declining keeps the screen open.
        if (!TextUtils.isEmpty(commentInput!!.getText())) {
            SDAlertDlg.showWithTitle(
                getString(R.string.prompt),
                getString(R.string.appointment_cancel_return),
                this,
                object : SDAlertDlg.ResultListener {
                    override fun onResult(confirm: Boolean) {
                        if (confirm) {
                            this@CancelAppointmentReasonActivity.finish()
                        }
                    }
                })
        } else {
            super.onBackPressed()
        }
    }

    override fun registerListeners() {
        confirmButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Empty input is rejected in every build; only the servicer app also requires a
                // minimum word count.
                if (TextUtils.isEmpty(commentInput!!.getText())) {
                    ToastUtil.showLongToast(getString(R.string.cancel_appointment_reason_hint))
                    return
                }

                if (BaseApplication.isServicerApp()) {
                    val len = FormatUtils.countWords(commentInput!!.getText())
                    // Example: if FormatUtils.countWords counts 22 words, the toast reports 30 -
                    // 22 = 8 more needed.
                    if (len < minReasonLength) {
                        ToastUtil.showLongToast(
                            getString(
                                R.string.cancel_appointment_reason_hint_count_tip,
                                minReasonLength - len
                            )
                        )
                        return
                    }
                }

                // The reason is sent as entered, without trimming.
                ReserveApi.tryUnsubscribe(
                    this@CancelAppointmentReasonActivity,
                    appointment,
                    commentInput!!.getText().toString(),
                    object : HttpTask.HttpTaskCallback {
                        override fun onTaskFinish(task: HttpTask) {
                            if (task.result.success) {
                                // Only this path sets a result, so backing out leaves the caller
                                // with the default canceled result.
                                setResult(Activity.RESULT_OK)
                                this@CancelAppointmentReasonActivity.finish()
                            } else {
                                ToastUtil.showToast(task.result.message)
                            }
                        }
                    })
            }
        })
    }

    companion object {
        private val extraKey = "schedule"
        /**
         * Compared against countWords, and only in servicer builds.
         */
        private val minReasonLength = 30

        /**
         * Requires an Activity so that the result comes back to its onActivityResult with
         * requestCode.
         */
        fun start(context: Activity, appointment: Lesson?, requestCode: Int) {
            val intent = Intent(context, CancelAppointmentReasonActivity::class.java)
            intent.putExtra(extraKey, appointment)
            context.startActivityForResult(intent, requestCode)
        }
    }
}
