package com.norvovia.bean

import kotlinx.parcelize.Parcelize

import android.os.Parcelable

/**
 * - 历史记录实体
 */
@Parcelize
data class HistoryTopicBean @JvmOverloads constructor(
    var tpId: String? = null,
    var zbId: String? = null,
    var cover: String? = null,
    var title: String? = null,
    var lastViewedAt: String? = null,
    var liveUrl: String? = null,
    var topicUrl: String? = null,
    var url: String? = null,
    var isAgent: Boolean? = null,
): Parcelable
