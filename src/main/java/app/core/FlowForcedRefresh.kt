/*
 * Pairs optional data with a random Int, so two instances holding equal data usually compare
 * unequal.
 */
package app.core

import kotlin.random.Random

data class FlowForcedRefresh<T>(
    val data: T? = null,
    val random: Int = Random.nextInt(),
)
