/*
 * Handles status bar setup, window insets and the loading dialog once for every subclass, all from
 * onCreate. Subclasses supply only the binding, the ViewModel class and optional overrides.
 */
package com.vellevik.lib_base.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewbinding.ViewBinding;

/**
 * Activity 基类：由 {@link #createBinding()} 创建布局，由 {@link #getViewModelClass()} 取得 ViewModel，
 * 然后依次调用 {@link #initView()}、{@link #initData()}。
 */
public abstract class BaseActivity<VM extends BaseViewModel, VB extends ViewBinding> extends FragmentActivity {

    protected VM mViewModel;
    protected VB mBinding;
    private LoadingDialog loadingDialog;

    @NonNull
    protected abstract Class<VM> getViewModelClass();

    @NonNull
    protected abstract VB createBinding();

    protected void initView() {
    }

    protected void initData() {
    }

    /** 内容是否避开状态栏 */
    protected boolean isFitStatusBar() {
        return true;
    }

    /** 状态栏是否为浅色背景（深色图标） */
    protected boolean isLightStatusBar() {
        return true;
    }

    /** 根布局收到的窗口 insets，子类按需处理 */
    @NonNull
    protected WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat insets) {
        return insets;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView and reads the subclass overrides; both default to true, which
        // means fitting with dark icons.
        AdaptsUtils.applyStatusBar(this, isFitStatusBar(), isLightStatusBar());
        mBinding = createBinding();
        setContentView(mBinding.getRoot());
        // Sends root insets to the overridable onApplyWindowInsets. The default returns them
        // unchanged, so any padding is up to the subclass.
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.getRoot(), this::onApplyWindowInsets);
        // Scoped to this activity, so the same instance survives configuration changes.
        mViewModel = new ViewModelProvider(this).get(getViewModelClass());
        loadingDialog = new LoadingDialog(this);
        // Observed with the activity lifecycle: a non-null value shows the dialog and null hides
        // it.
        mViewModel.getLoading().observe(this, loadingDialog::update);
        // initView runs before initData, and both run after the binding and ViewModel exist.
        initView();
        initData();
    }

    @NonNull
    public VB getBinding() {
        return mBinding;
    }

    @NonNull
    public VM getViewModel() {
        return mViewModel;
    }

    @Override
    protected void onDestroy() {
        // Closes a dialog that is still showing before the window goes away.
        loadingDialog.update(null);
        super.onDestroy();
    }
}
