/*
 * Keeps the ViewModel and the view apart: the ViewModel is created once in onCreate, while the
 * binding exists only between onCreateView and onDestroyView. Loading state flows from the
 * ViewModel's loading LiveData into a dialog tied to the view lifecycle. showLoading and
 * dismissLoading feed that same LiveData.
 */
package com.vellevik.lib_base.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.viewbinding.ViewBinding;

/**
 * Fragment 基类：由 {@link #inflateBinding} 创建布局，ViewModel 取自 {@link #getViewModelStoreOwner()}，
 * 视图创建后依次调用 {@link #setupListeners()}、{@link #observeState()}、{@link #initData()}。
 */
public abstract class BaseFragment<VM extends BaseViewModel, VB extends ViewBinding> extends Fragment {

    private VM viewModel;
    @Nullable private VB binding;
    private LoadingDialog loadingDialog;

    @NonNull
    protected abstract Class<VM> getViewModelClass();

    @NonNull
    protected abstract VB inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container);

    /** ViewModel 的宿主，默认为本 Fragment；与 Activity 共享时返回 Activity */
    @NonNull
    protected ViewModelStoreOwner getViewModelStoreOwner() {
        return this;
    }

    @NonNull
    protected FragmentActivity getHostActivity() {
        return requireActivity();
    }

    /** 设置视图与点击事件 */
    protected void setupListeners() {
    }

    /** 订阅 ViewModel 的状态 */
    protected void observeState() {
    }

    /** 加载数据 */
    protected void initData() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The owner sets the scope. The X5 pages override getViewModelStoreOwner with the
        // activity, so they get the activity's instance.
        viewModel = new ViewModelProvider(getViewModelStoreOwner()).get(getViewModelClass());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each view gets a fresh binding. From onDestroyView until the next onCreateView,
        // getBinding throws.
        binding = inflateBinding(inflater, container);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingDialog = new LoadingDialog(requireContext());
        // Observed with the view lifecycle, so a fragment on the back stack stops driving the
        // dialog. A new dialog is made for each view.
        viewModel.getLoading().observe(getViewLifecycleOwner(), loadingDialog::update);
        setupListeners();
        observeState();
        initData();
    }

    @Override
    public void onDestroyView() {
        // Closes an open dialog, then drops the binding so the old view is no longer held.
        if (loadingDialog != null) loadingDialog.update(null);
        super.onDestroyView();
        binding = null;
    }

    @NonNull
    public VM getViewModel() {
        return viewModel;
    }

    @NonNull
    public VB getBinding() {
        if (binding == null) throw new IllegalStateException("binding read outside the view's lifetime");
        return binding;
    }

    public void showLoading(@NonNull String message) {
        // Goes through the ViewModel's postValue, so it can be called from any thread. The dialog
        // then updates on the main thread.
        viewModel.showLoadingMessage(message);
    }

    public void dismissLoading() {
        viewModel.dismissLoading();
    }

    public void hideKeyboard() {
        View view = getView();
        // Does nothing when the view is gone.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** 关闭所在页面 */
    public void closePage() {
        FragmentActivity activity = getActivity();
        // Does nothing when the fragment is detached from an activity.
        if (activity != null) activity.finish();
    }

    /** 调试用：当前 Fragment 的状态描述 */
    @NonNull
    public String debugState() {
        // hasView is true only while the binding exists.
        return getClass().getSimpleName() + "{state=" + getLifecycle().getCurrentState()
                + ", added=" + isAdded() + ", hidden=" + isHidden() + ", hasView=" + (binding != null) + "}";
    }
}
