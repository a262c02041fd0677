/*
 * Customizes the JVerification SDK's one-click phone login page and reports whether that login can
 * be offered. setCustomUIWithConfig builds a JVerifyUIConfig from layout and color values held in
 * app resources. It passes the builder through addCustomViewOtherPhones, which may attach a button
 * leading to the app's ordinary login screen, and then hands the built config to the SDK.
 * isCanPhoneLogin is separate from the UI and only queries the SDK's state. The object holds no
 * state beyond its log tag.
 */
package com.norvovia.utils

import density.DimensionUtils
import app.core.MainApplication
import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import app.resources.ColorResolver
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.JVerifyUIClickCallback
import cn.jiguang.verifysdk.api.JVerifyUIConfig
import cn.jiguang.verifysdk.api.PrivacyBean
import com.norvovia.R
import app.cydalix.Logger
import app.cydalix.SpUtils
object JVerifyUIPageUtils {

    private const val TAG: String = "JVerifyUIPageUtils ==>"

    /**
     * 添加其他手机号登录按钮，审核版本的部分渠道不添加
     */
    private fun addCustomViewOtherPhones(
        builder: JVerifyUIConfig.Builder,
        activity: Activity
    ): JVerifyUIConfig.Builder {
        // A finishing activity gets no custom view; the builder is returned untouched so the
        // caller can still build a config from it.
        if (activity.isFinishing) {
            return builder
        }

        Logger.log(
            TAG,
            "addCustomViewOtherPhones isAuditVersion = ${SpUtils.isAuditVersion()} 需要隐藏手机号的渠道： vivo、oppo、xiaomi、yingyongbao、huawei、honor UMChannelName = ${InitResourcesUtils.getUMChannelName()}"
        )

        // In audit builds the button is left out for the listed channels. The test searches for
        // the channel name as a substring of one joined string, so a name matches wherever it
        // occurs in it, not only as a whole entry. Outside audit builds the channel is not
        // consulted and the button is always added.
        if (SpUtils.isAuditVersion() && "vivo、oppo、xiaomi、yingyongbao、huawei、honor".contains(
                InitResourcesUtils.getUMChannelName()
            )
        ) {
            return builder
        }

        val customView = TextView(activity)
        customView.text = "其他手机号登录"
        customView.width = ViewGroup.LayoutParams.MATCH_PARENT
        customView.height = ViewGroup.LayoutParams.MATCH_PARENT
        // Text size, width and height reuse the main login button's resource values, so both
        // buttons share one size. Text size is in sp, and the width and height are dp values
        // converted to pixels by DimensionUtils.dp2px.
        customView.textSize = activity.resources.getInteger(
            R.integer.jiguang_phone_login_log_btn_text_size
        ).toFloat()
        customView.gravity = Gravity.CENTER
        customView.setTextColor(ColorResolver.getColor(R.color.btn_main_color))
        customView.setBackgroundResource(R.drawable.shape_jiguang_other_phone_bg)
        val btnParams = RelativeLayout.LayoutParams(
            DimensionUtils.dp2px(
                activity.resources.getInteger(
                    R.integer.jiguang_phone_login_log_btn_width
                )
            ), DimensionUtils.dp2px(
                activity.resources.getInteger(
                    R.integer.jiguang_phone_login_log_btn_height
                )
            )
        )
        // Only the top margin sets the vertical position inside the RelativeLayout, and the rule
        // below centers the button horizontally. Changing the y resource moves the button without
        // changing its size.
        btnParams.topMargin = DimensionUtils.dp2px(
            activity.resources.getInteger(
                R.integer.jiguang_phone_login_other_phone_btn_y
            )
        )
        btnParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
        customView.setLayoutParams(btnParams)

        // The click opens the regular login screen from the activity passed in here, not from the
        // context the SDK hands to the callback.
        builder.addCustomView(customView, false, object : JVerifyUIClickCallback {
            override fun onClicked(context: Context?, view: View?) {
                Logger.log(TAG, "addCustomViewOtherPhones onClicked")
                IntentUtils.startLoginActivity(activity)
            }
        })

        return builder
    }

    /**
     * 判断是否可以一键登录
     */
    fun isCanPhoneLogin(): Boolean {
        // The flag stays false when checkVerifyEnable fails, so true means both checkVerifyEnable
        // and isInitSuccess held. Both SDK checks are repeated inside the log call, so the logged
        // values come from second calls and may differ from the returned one.
        var isInitSuccess = false
        if (JVerificationInterface.checkVerifyEnable(MainApplication.appContext)) {
            isInitSuccess = JVerificationInterface.isInitSuccess()

            Logger.log(
                TAG, "isCanPhoneLogin " + isInitSuccess + " checkVerifyEnable = " + JVerificationInterface.checkVerifyEnable(
                    MainApplication.appContext
                ) + " isInitSuccess = " + JVerificationInterface.isInitSuccess()
            )
            return isInitSuccess
        }

        return isInitSuccess
    }

    /**
     * 设置自定义UI
     */
    fun setCustomUIWithConfig(act: Activity) {
        if (act.isFinishing) {
            return
        }

        // The page config is built in one chain. Offsets, sizes and even colors are stored as
        // integer resources and read with getInteger, while images are named by strings.
        // setPrivacyText wraps each agreement name in brackets. Each PrivacyBean's third argument
        // closes one name and opens the next, so the names follow each other bracketed. The two
        // colors for setAppPrivacyColor come from the application context, not from act.
        val builder = JVerifyUIConfig.Builder()
            //状态栏
            .setAuthBGImgPath("icon_logo_jiguang_phone_login_bg")
            .setStatusBarTransparent(true)
            .setNavHidden(true)
            //logo
            .setLogoImgPath(
                "icon_logo_jiguang_phone_login"
            )
            .setLogoOffsetY(
                act.resources.getInteger(R.integer.jiguang_phone_login_logo_y)
            )
            .setLogoWidth(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_logo_width
                )
            )
            .setLogoHeight(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_logo_height
                )
            )
            //手机号码
            .setNumberColor(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_number_color
                )
            )
            .setNumberSize(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_number_size
                )
            )
            .setNumFieldOffsetY(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_number_y
                )
            )
            //标语
            .setSloganTextColor(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_slogan_text_color
                )
            )
            .setSloganTextSize(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_slogan_text_size
                )
            )
            .setSloganOffsetY(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_slogan_y
                )
            )
            //登录按钮
            .setLogBtnText(
                act.resources.getString(
                    R.string.jiguang_phone_login_log_btn_text
                )
            )
            .setLogBtnTextColor(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_log_btn_text_color
                )
            )
            .setLogBtnTextSize(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_log_btn_text_size
                )
            )
            .setLogBtnOffsetY(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_log_btn_y
                )
            )
            .setLogBtnWidth(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_log_btn_width
                )
            )
            .setLogBtnHeight(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_log_btn_height
                )
            )
            .setLogBtnImgPath(
                act.resources.getString(
                    R.string.jiguang_phone_login_btn_img_path
                )
            )
            //复选框
            .setCheckedImgPath(
                act.resources.getString(
                    R.string.jiguang_phone_login_checked_img_path
                )
            )
            .setUncheckedImgPath(
                act.resources.getString(
                    R.string.jiguang_phone_login_unchecked_img_path
                )
            )
            .setPrivacyCheckboxSize(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_checkbox_size
                )
            )
            .setPrivacyCheckboxInCenter(true)
            //隐私条款名汉字和链接名添加符号
            .setPrivacyText("同意该《", "》")
            //隐私条款
            .setPrivacyTextSize(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_privacy_text_size
                )
            )
            //添加自定义隐私协议
            .setPrivacyNameAndUrlBeanList(
                mutableListOf(
                    PrivacyBean(
                        "用户协议",
                        "https://protocol.example/live/page/protocol?id=com.example.app&type=userAgreement",
                        "》和《"
                    ),
                    PrivacyBean(
                        "隐私政策",
                        "https://protocol.example/live/page/protocol?id=com.example.app&type=privacyAgreement",
                        "》及《"
                    )
                )
            )
            //隐私条款 字体颜色
            .setAppPrivacyColor(
                MainApplication.appContext.getColor(R.color.tab_text_color),
                MainApplication.appContext.getColor(R.color.colorAccent)
            )
            //隐私条款边距
            .setPrivacyMarginL(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_privacy_margin_left
                )
            )
            .setPrivacyMarginR(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_privacy_margin_right
                )
            )
            .setPrivacyMarginB(
                act.resources.getInteger(
                    R.integer.jiguang_phone_login_privacy_margin_bottom
                )
            )

        // The optional other-number button is attached to the builder, so it must be added before
        // build() to be part of the config handed to the SDK.
        JVerificationInterface.setCustomUIWithConfig(addCustomViewOtherPhones(builder, act).build())
    }

}
