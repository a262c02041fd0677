/*
 * Implements the xorwow generator as a Kotlin Random: five xorshift words x0 to x4 plus a Weyl
 * counter x5. Each nextInt call shifts the words down and returns x5 + x4, and nextBits takes the
 * upper bits of that output. Construction rejects an all-zero xorshift state and then discards 64
 * outputs. Deserialization rechecks the state through readResolve.
 */
package random

import java.io.InvalidObjectException
import java.io.Serializable
import kotlin.random.Random

internal class XorWowRandom(
    var x0: Int,
    var x1: Int,
    var x2: Int,
    var x3: Int,
    var x4: Int,
    var x5: Int
) : Random(), Serializable {

    init {
        checkNotAllZero()

        // Discard the first outputs to mix the seed into the state
        for (i in 0 until 64) nextInt()
    }

    constructor(seed1: Int, seed2: Int) : this(seed1, seed2, 0, 0, seed1.inv(), (seed1 shl 10) xor (seed2 ushr 4))

    override fun nextBits(bitCount: Int) = takeUpperBits(nextInt(), bitCount)

    override fun nextInt(): Int {
        // Step 1: calculate `t`
        var t = x0
        t = t xor (t ushr 2)
        x0 = x1
        x1 = x2
        x2 = x3
        x3 = x4
        x4 = t xor (t shl 1) xor x3 xor (x3 shl 4) // x3 now holds the previous x4
        // Step 2: increase counter by Weyl sequence
        x5 += 362437
        return x5 + x4
    }

    companion object {
        private const val serialVersionUID = 0L
    }

    fun checkNotAllZero() {
        // x5 is left out because an all-zero x0 to x4 would stay zero forever, whatever the
        // counter holds.
        if ((x0 or x1 or x2 or x3 or x4) == 0) {
            throw IllegalArgumentException("Initial state must have at least one non-zero element.")
        }
    }

    fun readResolve(): Any {
        try {
            checkNotAllZero()
            return this
        } catch (e: Throwable) {
            throw InvalidObjectException(e.message).also { it.initCause(e) }
        }
    }
}
