package random

/**
 * The [bitCount] upper bits of [value], as a random Int of that many bits
 * (the Kotlin library keeps this helper internal).
 */
internal fun takeUpperBits(value: Int, bitCount: Int): Int =
    value.ushr(32 - bitCount) and (-bitCount).shr(31)

/** Message of the range checks in UnsignedRandom.kt. */
internal fun boundsErrorMessage(from: Any, until: Any) = "Random range is empty: [$from, $until)."
