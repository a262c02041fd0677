/*
 * Lets the user switch teen mode through TeenModeManager with a 4-character password. The mode is
 * read once when the view is built, and that reading decides both the title and what Confirm does.
 * When the mode is off, Confirm stores the password and turns the mode on. When it is on, Confirm
 * checks the password and turns the mode off only on a match; a mismatch keeps the dialog open.
 */
package com.norvovia.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.cydalix.ToastUtils
import com.norvovia.databinding.DialogTeengerPassWordInputBinding
import com.norvovia.utils.TeenModeManager

/**
 * 青少年模式密码：未开启时设置密码并开启，已开启时输入密码关闭（密码错误不关闭）
 */
class TeenagerPasswordInputDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogTeengerPassWordInputBinding.inflate(inflater, container, false)
        // Captured once, so if the mode changes elsewhere while the dialog is open, the title and
        // the Confirm branch still follow this value.
        val enabled = TeenModeManager.isTeenModeEnabled()
        binding.tvTitle.text = if (enabled) "输入密码关闭青少年模式" else "设置密码开启青少年模式"
        binding.tvCancel.setOnClickListener { dismissAllowingStateLoss() }
        binding.tvConfirm.setOnClickListener {
            val password = binding.etPassword.text.toString()
            when {
                // The length test comes first, so no entry of the wrong length reaches setPassword
                // or verifyPassword.
                password.length != 4 -> ToastUtils.show("请输入4位数字密码")
                !enabled -> {
                    // The password is stored before the mode is enabled, so a later verifyPassword
                    // has something to compare against.
                    TeenModeManager.setPassword(password)
                    TeenModeManager.setTeenModeEnabled(true)
                    ToastUtils.show("青少年模式已开启")
                    dismissAllowingStateLoss()
                }
                TeenModeManager.verifyPassword(password) -> {
                    TeenModeManager.setTeenModeEnabled(false)
                    ToastUtils.show("青少年模式已关闭")
                    dismissAllowingStateLoss()
                }
                else -> ToastUtils.show("密码错误")
            }
        }
        return binding.root
    }
}
