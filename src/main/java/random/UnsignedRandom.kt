package random

import kotlin.random.Random
import kotlin.ranges.UIntRange
import kotlin.ranges.ULongRange

/** Throws [IllegalArgumentException] unless [until] is greater than [from]. */
internal fun checkUIntRangeBounds(from: UInt, until: UInt) = require(until > from) { boundsErrorMessage(from, until) }

/** Throws [IllegalArgumentException] unless [until] is greater than [from]. */
internal fun checkULongRangeBounds(from: ULong, until: ULong) = require(until > from) { boundsErrorMessage(from, until) }

/**
 * Generates a `UByteArray` of the specified [size] filled with random bytes.
 * This changes the current state of this random generator.
 */
@SinceKotlin("1.3")
@ExperimentalUnsignedTypes
public fun Random.nextUBytes(size: Int): UByteArray {
    // asUByteArray reinterprets the signed bytes without changing any bits.
    return nextBytes(size).asUByteArray()
}

/**
 * Fills the specified [array] with random bytes and returns it.
 * This changes the current state of this random generator.
 */
@SinceKotlin("1.3")
@ExperimentalUnsignedTypes
public fun Random.nextUBytes(array: UByteArray): UByteArray {
    // The bytes are written through the signed view into array itself, so the returned array holds
    // the new data.
    nextBytes(array.asByteArray())
    return array
}

/**
 * Fills the part of the specified [array] between [fromIndex] and [toIndex] with random bytes and returns it.
 * This changes the current state of this random generator.
 */
@SinceKotlin("1.3")
@ExperimentalUnsignedTypes
public fun Random.nextUBytes(array: UByteArray, fromIndex: Int = 0, toIndex: Int = array.size): UByteArray {
    nextBytes(array.asByteArray(), fromIndex, toIndex)
    return array
}

/**
 * Gets the next random `UInt` from the random generator.
 * This changes the current state of this random generator.
 */
@SinceKotlin("1.5")
public fun Random.nextUInt(): UInt {
    // The bits are reinterpreted, so negative Ints become values above Int.MAX_VALUE.
    return nextInt().toUInt()
}

/** Gets the next random `UInt` in the specified [range] from the random generator.
 * This changes the current state of this random generator.
 */
@SinceKotlin("1.5")
public fun Random.nextUInt(range: UIntRange): UInt = when {
    range.isEmpty() -> throw IllegalArgumentException("Cannot get random in empty range: $range")
    // A range ending below UInt.MAX_VALUE fits an exclusive bound: 3u..7u becomes 3u until 8u.
    range.last < UInt.MAX_VALUE -> nextUInt(range.first, range.last + 1u)
    // last is UInt.MAX_VALUE here, so the range is shifted down one and 1u added back: 5u..MAX
    // draws from 4u until MAX. If neither branch applies, the range is every UInt.
    range.first > UInt.MIN_VALUE -> nextUInt(range.first - 1u, range.last) + 1u
    else -> nextUInt()
}

/**
 * Gets the next random `UInt` in the specified range from the random generator.
 * This changes the current state of this random generator.
 */
@SinceKotlin("1.5")
public fun Random.nextUInt(from: UInt, until: UInt): UInt {
    // Rejects until <= from before any generator state is consumed.
    checkUIntRangeBounds(from, until)
    // Flipping the sign bit maps unsigned order onto signed order
    val signedFrom = from.toInt() xor Int.MIN_VALUE
    val signedUntil = until.toInt() xor Int.MIN_VALUE
    // Example: from 0u and until 0x80000000u become Int.MIN_VALUE and 0, keeping their order. The
    // second XOR restores the unsigned bits.
    val signedResult = nextInt(signedFrom, signedUntil) xor Int.MIN_VALUE
    return signedResult.toUInt()
}

/** Gets the next random `UInt` that's less than the specified [until] bound.
 * This changes the current state of this random generator.
 */
@SinceKotlin("1.5")
public fun Random.nextUInt(until: UInt): UInt {
    // An until of 0u fails the bounds check because no UInt lies below it.
    return nextUInt(UInt.MIN_VALUE, until)
}

/**
 * Gets the next random `ULong` from the random generator.
 * This changes the current state of this random generator.
 */
@SinceKotlin("1.5")
public fun Random.nextULong(): ULong {
    return nextLong().toULong()
}

/** Gets the next random `ULong` in the specified [range] from the random generator.
 * This changes the current state of this random generator.
 */
@SinceKotlin("1.5")
public fun Random.nextULong(range: ULongRange): ULong = when {
    range.isEmpty() -> throw IllegalArgumentException("Cannot get random in empty range: $range")
    // Same as the UInt overload: an exclusive bound is possible only while last is below
    // ULong.MAX_VALUE.
    range.last < ULong.MAX_VALUE -> nextULong(range.first, range.last + 1u)
    range.first > ULong.MIN_VALUE -> nextULong(range.first - 1u, range.last) + 1u
    else -> nextULong()
}

/**
 * Gets the next random `ULong` in the specified range from the random generator.
 * This changes the current state of this random generator.
 */
@SinceKotlin("1.5")
public fun Random.nextULong(from: ULong, until: ULong): ULong {
    checkULongRangeBounds(from, until)
    // Flipping the sign bit maps unsigned order onto signed order
    val signedFrom = from.toLong() xor Long.MIN_VALUE
    val signedUntil = until.toLong() xor Long.MIN_VALUE
    // Same sign-bit flip as nextUInt, using Long.MIN_VALUE.
    val signedResult = nextLong(signedFrom, signedUntil) xor Long.MIN_VALUE
    return signedResult.toULong()
}

/** Gets the next random `ULong` that's less than the specified [until] bound.
 * This changes the current state of this random generator.
 */
@SinceKotlin("1.5")
public fun Random.nextULong(until: ULong): ULong {
    return nextULong(ULong.MIN_VALUE, until)
}
