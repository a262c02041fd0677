package app.marker

import meta.KeepMarker
import meta.RetentionMarker
import meta.RetentionPolicyValue
import meta.TargetMarker
import meta.TargetTypeValue

@Repeatable
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS)
@KeepMarker
@RetentionMarker(RetentionPolicyValue.SOURCE)
@TargetMarker(allowedTargets = [TargetTypeValue.CLASS, TargetTypeValue.PROPERTY])
annotation class SourceMarker
