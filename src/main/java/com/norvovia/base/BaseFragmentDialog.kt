/*
 * Keeps the view binding only between onCreateView and onDestroyView, so getViewBinding throws
 * outside that window. An example is a callback that fires after the view is gone. Subclasses
 * supply the binding and listeners, and may override the window-size and insets hooks.
 */
package com.norvovia.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBinding

/**
 * DialogFragment 基类：createViewBinding 创建布局，视图创建后调用 initListeners、observeWindowInsets，
 * onStart 时（窗口已存在）调用 setFullScreenLayout。
 */
abstract class BaseFragmentDialog<VB : ViewBinding> : DialogFragment() {

    private var binding: VB? = null

    abstract fun createViewBinding(inflater: LayoutInflater, container: ViewGroup?): VB

    abstract fun initListeners()

    /** 设置窗口大小 */
    open fun setFullScreenLayout() {}

    /** 订阅窗口 insets */
    open fun observeWindowInsets() {}

    fun getViewBinding(): VB = binding ?: throw IllegalStateException("binding read outside the view's lifetime")

    /**
     * Dismisses even after the host has saved its state, where dismiss() would throw.
     */
    fun dismissDialog() = dismissAllowingStateLoss()

    /**
     * Stores the binding before returning root, so getViewBinding works from onViewCreated on.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        createViewBinding(inflater, container).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListeners()
        observeWindowInsets()
    }

    override fun onStart() {
        super.onStart()
        setFullScreenLayout()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference releases the old view hierarchy, because a DialogFragment can
        // outlive its view.
        binding = null
    }
}
