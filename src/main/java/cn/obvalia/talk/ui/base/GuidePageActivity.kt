/*
 * Shows the entry screen for guests. It has a swipeable pager of guide images with a row of
 * indicator dots, or a static background with a logo when there are no images, plus login and
 * register buttons. The image list comes from initData and must be loaded before initViews runs,
 * because initViews picks one of the two layouts and builds the dots and the pager. Each button
 * starts its screen for a result, and a successful result from either one opens MainActivity and
 * closes this screen. The page listener keeps one dot selected as pages change.
 */
package cn.obvalia.talk.ui.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import cn.cydevex.util.DisplayUtils
import cn.cydevex.util.image.DrawableUtils
import cn.obvalia.talk.AppResources
import cn.obvalia.talk.core.BaseApplication
import cn.obvalia.talk.device.ToastUtil
import cn.obvalia.talk.ui.my.account.LoginActivity
import cn.obvalia.talk.ui.my.account.RegisterInputPhoneNumberActivity
import cn.obvalia.talk.ui.utils.EventReporter

class GuidePageActivity : BaseActivity(), View.OnClickListener {
    /**
     * Image ids from BaseApplication.getTabIds(). This is null until initData runs, and every !!
     * on it assumes that call came first.
     */
    private var guideImageIds: ArrayList<Int>? = null

    /**
     * One dot per guide image, in page order. It stays empty when there are zero or one images,
     * and the page listener relies on that.
     */
    private val pointViews = ArrayList<ImageView>()

    private var guiderView: View? = null
    private var viewPager: ViewPager? = null
    private var pointContainer: LinearLayout? = null
    private var imvBack: ImageView? = null
    private var imvLogo: ImageView? = null
    private var btnRegister: Button? = null
    private var btnLogin: Button? = null


    /**
     * Request codes passed to the launched login and register screens and matched again in
     * onActivityResult.
     */
    companion object {
        private var registerRequestCode: Int = 102
        private var loginRequestCode: Int = 103
        private var mainRequestCode: Int = 104

        fun getRegisterRequestCode(): Int {
            return registerRequestCode
        }

        fun start(context: Context) {
            val intent = Intent(context, GuidePageActivity::class.java)
            // NEW_TASK lets callers pass a non-activity context. CLEAR_TOP removes the activities
            // above an existing instance of this screen in the task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intent)
        }

        fun startWithSource(context: Context, source: String?) {
            start(context)
            // The source text is shown as a toast after the start request is made.
            ToastUtil.showToast(source)
        }

        fun getLoginRequestCode(): Int {
            return loginRequestCode
        }

        fun getMainRequestCode(): Int {
            return mainRequestCode
        }
    }

    //添加底部导航点
    private fun addPointViews() {
        // Clearing first keeps pointViews in step with the pages if the dots are built again. The
        // views already added to pointContainer are not removed here.
        pointViews.clear()
        // A single image gets no dots. With two images, indices 0 and 1 become dots, and dot 0
        // starts selected to match the pager's first page.
        if (guideImageIds!!.size > 1) {
            for (i in 0..(guideImageIds!!.size - 1)) {
                val imageView = ImageView(this)
                val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                // A 5 dp left margin spaces each dot from the previous one.
                layoutParams.setMargins(DisplayUtils.dpToPx(5f, this), 0, 0, 0)
                imageView.layoutParams = layoutParams
                if (i == 0) {
                    imageView.setImageResource(AppResources.DrawableResources.guide_point_selected)
                } else {
                    imageView.setImageResource(AppResources.DrawableResources.guide_point)
                }
                pointContainer!!.addView(imageView)
                pointViews.add(imageView)
            }
        }
    }


    private fun setupPager() {
        viewPager!!.setAdapter(GuidePagerAdapter(guideImageIds, this))
    }

    override fun getLayoutResId(): Int {
        return AppResources.LayoutResources.activity_guide_page
    }

    override fun getViews() {
        guiderView = findViewById(AppResources.IdResources.vgGuider)
        viewPager = findViewById(AppResources.IdResources.viewPager) as ViewPager
        pointContainer = findViewById(AppResources.IdResources.pointContainer) as LinearLayout
        imvBack = findViewById(AppResources.IdResources.imvBack) as ImageView
        imvLogo = findViewById(AppResources.IdResources.imvLogo) as ImageView
        btnLogin = findViewById(AppResources.IdResources.btnLogin) as Button
        btnRegister = findViewById(AppResources.IdResources.btnRegister) as Button
    }


    override fun initData(): Boolean {
        guideImageIds = BaseApplication.getInstance().getTabIds()
        return true
    }


    override fun initViews() {
        // These listeners go on the same views held in btnRegister and btnLogin.
        findViewById<View>(AppResources.IdResources.btnRegister).setOnClickListener(this)
        findViewById<View>(AppResources.IdResources.btnLogin).setOnClickListener(this)

        // An empty list shows the static background and logo and hides the whole guide area, so no
        // dots or adapter are created.
        if (guideImageIds!!.isEmpty()) {
            imvBack!!.visibility = View.VISIBLE
            imvLogo!!.visibility = View.VISIBLE
            guiderView!!.visibility = View.GONE
            imvBack!!.setImageDrawable(DrawableUtils.loadDrawable(this, BaseApplication.getInstance().getLogLevel()))
        } else {
            imvBack!!.visibility = View.GONE
            imvLogo!!.visibility = View.GONE
            guiderView!!.visibility = View.VISIBLE
            addPointViews()
            setupPager()
        }

        // The logo image is set in both branches, including the one where the logo is hidden.
        imvLogo!!.setImageResource(BaseApplication.getInstance().getMaxRetry())
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Login and register share one path. Only RESULT_OK continues, so a cancelled login or
        // register leaves the guide showing.
        if (requestCode == getRegisterRequestCode() || requestCode == getLoginRequestCode()) {
            if (resultCode == RESULT_OK) {
                MainActivity.launch(this, null)
                // RESULT_OK is passed on to whatever started this activity for a result.
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        if (AppResources.IdResources.btnLogin == id) {
            EventReporter.reportEvent(this, "Register_Login_Page", "登录点击")
            LoginActivity.launch(this, getLoginRequestCode())
        } else if (AppResources.IdResources.btnRegister == id) {
            EventReporter.reportEvent(this, "Register_Login_Page", "注册点击")
            RegisterInputPhoneNumberActivity.launch(this, getRegisterRequestCode())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventReporter.reportEvent(this, "Register_Login_Page", "引导页进入")
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back also finishes a live MainActivity before the default back handling runs for this
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && MainActivity.getInstance() != null) {
            MainActivity.getInstance()!!.finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun registerListeners() {
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                if (pointViews != null) {
                    // An event is reported on every page selection.
                    EventReporter.reportEvent(this@GuidePageActivity, "Register_Login_Page", "引导图滑动")
                    // With zero dots the range 0..-1 is empty, so the modulo below never divides
                    // by zero. Otherwise position % size maps the page to its dot; for example,
                    // page 4 with 3 dots selects dot 1.
                    for (j in 0..(pointViews.size - 1)) {
                        if (j == position % pointViews.size) {
                            pointViews.get(j).setImageResource(AppResources.DrawableResources.guide_point_selected)
                        } else {
                            pointViews.get(j).setImageResource(AppResources.DrawableResources.guide_point)
                        }
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

}
