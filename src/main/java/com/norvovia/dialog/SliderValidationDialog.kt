/*
 * Shows a plain Dialog with a seek bar and reports the result through Callback only when the user
 * lifts a finger; onProgressChanged and onStartTrackingTouch do nothing. On success the dialog is
 * dismissed before onSuccess is called. On failure the bar goes back to 0 and the dialog stays
 * open for another try. The Dialog is also returned so the caller can dismiss it.
 */
package com.norvovia.dialog

import android.app.Activity
import android.app.Dialog
import android.widget.SeekBar
import com.norvovia.databinding.DialogSliderValidationBinding

/**
 * 发送验证码前的滑块验证：滑到最右端为通过，中途松手为失败
 */
object SliderValidationDialog {

    interface Callback {
        fun onSuccess()
        fun onFailure(message: String?)
    }

    fun show(activity: Activity, phone: String, callback: Callback): Dialog {
        val binding = DialogSliderValidationBinding.inflate(activity.layoutInflater)
        val dialog = Dialog(activity).apply { setContentView(binding.root) }
        // Masks the middle of the number, so an 11-digit number shows its first 3 and last 4
        // digits around "****". A number shorter than 7 characters repeats digits, e.g. "12345"
        // becomes "123****2345".
        binding.tvHint.text = "向右拖动滑块，向 ${phone.take(3)}****${phone.takeLast(4)} 发送验证码"
        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Only a release at the very end counts: with max 100, letting go at 99 takes the
                // failure branch.
                if (seekBar.progress >= seekBar.max) {
                    dialog.dismiss()
                    callback.onSuccess()
                } else {
                    seekBar.progress = 0
                    callback.onFailure("验证失败，请将滑块拖到最右侧")
                }
            }
        })
        dialog.show()
        return dialog
    }
}
