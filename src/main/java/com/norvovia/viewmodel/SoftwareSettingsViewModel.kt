package com.norvovia.viewmodel

import com.vellevik.lib_base.base.BaseViewModel

/**
 * 设置页的 ViewModel（设置项读写都在 SpUtils / CacheUtils 中）
 */
class SoftwareSettingsViewModel : BaseViewModel()
