/*
 * Collects a written reason for vacating a lesson and submits it. start() puts the Lesson into the
 * intent, and initData reads it back. initViews then loads the vacate fee and shows it in a prompt
 * with a clickable link to the rule page. The confirm button validates the reason and posts the
 * cancellation. After success, the form is locked and the activity returns RESULT_OK. The lesson's
 * class type selects both the fee and cancel endpoints and the rule page. The submitted flag
 * decides what the back button does.
 */
package cn.obvalia.talk.ui.appointment.kt

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cn.cydevex.ui.widget.SDAlertDlg
import cn.obvalia.talk.R
import cn.obvalia.talk.core.BaseApplication
import cn.obvalia.talk.model.config.WebUrlType
import cn.obvalia.talk.schedule.ClassType
import cn.obvalia.talk.schedule.Lesson
import cn.obvalia.talk.device.ToastUtil
import cn.obvalia.talk.ui.base.BaseActivity
import cn.obvalia.talk.ui.utils.FormatUtils
import cn.obvalia.talk.ui.utils.api.ReserveApi
import cn.obvalia.talk.ui.utils.text.SpanUtils
import cn.obvalia.talk.ui.web.WebViewActivity

class VacateAppointmentReasonActivity : BaseActivity() {

    private lateinit var commentEdit: EditText
    private lateinit var confirmButton: Button
    private lateinit var promptView: TextView
    private var appointment: Lesson? = null
    /**
     * Set to true once the success dialog is answered; from then on, back returns RESULT_OK
     * instead of prompting.
     */
    private var submitted = false

    override fun getLayoutResId(): Int {
        return R.layout.activity_vocate_reason
    }

    override fun getViews() {
        commentEdit = findViewById(R.id.etComment) as EditText
        confirmButton = findViewById(R.id.bnConfirm) as Button
        promptView = findViewById(R.id.tvPrompt) as TextView
    }

    /**
     * Reports whether a Lesson extra was present, and clears submitted for the newly loaded
     * lesson.
     */
    override fun initData(): Boolean {
        appointment = intent.getSerializableExtra(readExtraKey()) as Lesson?
        if (appointment != null) {
            submitted = false
            return true
        }
        return false
    }

    override fun initViews() {
        promptView.movementMethod = LinkMovementMethod.getInstance()

        val feeUrl: String
        val vacateRule: String
        // kSingleClass uses the classroom endpoints and the single-class rule page; every other
        // type uses the section endpoints and the general rule.
        if (appointment!!.type == ClassType.kSingleClass) {
            feeUrl = "/ugc/curriculum/classroom/tea/try/vacate"
            vacateRule = WebUrlType.kSingleClassVacateRule.url
        } else {
            feeUrl = "/ugc/curriculum/section/tea/try/vacate"
            vacateRule = WebUrlType.kVacateRule.url
        }

        // Fetches the fee before the user submits; if this fails, confirm is disabled, so a cancel
        // cannot be sent without a known fee.
        ReserveApi.getReserveFee(appointment, feeUrl, object : ReserveApi.FeeCallback {
            override fun onFeeLoaded(fee: Int) {
                val rule = getString(R.string.vacate_appointment_tip2)
                val prompt = getString(R.string.vacate_appointment_tip, rule, FormatUtils.formatCents(fee.toLong()))
                // The rule text is made clickable at its position inside the formatted prompt,
                // spanning exactly its length; a click opens the matching rule page.
                promptView.text = SpanUtils.setClickable(prompt.indexOf(rule), rule.length, prompt,
                        resources.getColor(R.color.text_color_clickable), false, object : View.OnClickListener {
                    override fun onClick(v: View) {
                        WebViewActivity.open(this@VacateAppointmentReasonActivity, vacateRule)
                    }
                })
            }

            override fun onFailed(msg: String) {
                ToastUtil.showToast(msg)
                // The reason can still be typed, but it cannot be submitted until the activity is
                // opened again.
                confirmButton.isEnabled = false
            }
        })
    }

    override fun onBackPressed() {
        if (submitted) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            // Unsent text asks for confirmation first; confirming finishes with no result set, so
            // the caller sees a cancel.
            if (!TextUtils.isEmpty(commentEdit.text)) {
                SDAlertDlg.showWithTitle(getString(R.string.prompt), getString(R.string.appointment_vacate_return),
                        this@VacateAppointmentReasonActivity, object : SDAlertDlg.ResultListener {
                    override fun onResult(confirmed: Boolean) {
                        if (confirmed) {
                            finish()
                        }
                    }
                })
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun registerListeners() {
        confirmButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (TextUtils.isEmpty(commentEdit.text)) {
                    ToastUtil.showToast(getString(R.string.vacate_appointment_reason_hint))
                    return
                }

                // The servicer app requires a minimum reason length
                if (BaseApplication.isServicerApp()) {
                    // For example, with the minimum of 30 and a 12-word reason, the toast reports
                    // 18 more words needed.
                    val reasonCount = FormatUtils.countWords(commentEdit.text)
                    if (reasonCount < readMinReasonCount()) {
                        ToastUtil.showToast(getString(R.string.cancel_appointment_reason_hint_count_tip,
                                readMinReasonCount() - reasonCount))
                        return
                    }
                }

                val url: String
                if (appointment!!.type == ClassType.kSingleClass) {
                    url = "/ugc/curriculum/classroom/tea/vacate"
                } else {
                    url = "/ugc/curriculum/section/tea/vacate"
                }

                ReserveApi.cancelWithReason(appointment, url, commentEdit.text.toString(),
                        object : ReserveApi.CancelCallback {
                    override fun onSucceed() {
                        // This dialog shows no cancel button. Any answer locks the form and marks
                        // it submitted, but only a confirmed answer finishes right away.
                        SDAlertDlg.show(getString(R.string.vacate_appointment_success), this@VacateAppointmentReasonActivity, object : SDAlertDlg.ResultListener {
                            override fun onResult(confirmed: Boolean) {
                                confirmButton.isEnabled = false
                                commentEdit.isEnabled = false
                                submitted = true
                                if (confirmed) {
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }
                            }
                        }).setCancelVisible(false)
                    }

                    override fun onFailed(msg: String) {
                        ToastUtil.showToast(msg)
                    }
                })
            }
        })
    }

    companion object {
        /**
         * start and initData share this key, so the Lesson written by start is the one read back.
         */
        private fun readExtraKey(): String {
            return "schedule"
        }

        private fun readMinReasonCount(): Int {
            // The minimum word count for a servicer's reason, checked in the confirm handler.
            return 30
        }

        /**
         * Launched for a result; the caller receives RESULT_OK once the cancellation has succeeded
         * and the dialog or back press closes the activity.
         */
        fun start(context: Activity, appointment: Lesson?, requestCode: Int) {
            val intent = Intent(context, VacateAppointmentReasonActivity::class.java)
            intent.putExtra(readExtraKey(), appointment)
            context.startActivityForResult(intent, requestCode)
        }
    }
}
