/*
 * Checks that XorWowRandom reproduces kotlin.random.Random for a seed, that its unsigned draws
 * stay inside ranges even at the top edge, and that empty ranges fail with the library's messages.
 * It also checks that an all-zero register state is refused both by the constructor and when read
 * back through Java serialisation. The last test covers FlowForcedRefresh's identity equality,
 * StackFrameContinuation's forwarding to its delegate, and SourceMarker's retention.
 */
package random

import app.continuation.StackFrameContinuation
import app.core.FlowForcedRefresh
import app.marker.SourceMarker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InvalidObjectException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.random.Random

/**
 * Marked twice, which compiles only if SourceMarker is repeatable; the last test reads the marks
 * back at runtime.
 */
@SourceMarker
@SourceMarker
private class MarkedTwice

// Robolectric: kotlin.random reads android.os.Build, which only works in its sandbox
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalUnsignedTypes::class)
class UnsignedRandomTest {

    /** A2: the copies draw as the Kotlin library does, in unsigned ranges up to the MAX edge. */
    @Test
    fun unsignedDrawsStayInTheirRanges() {
        // the copied XorWow generator gives the library's own sequence for a seed
        val seeded = Random(42)
        // Random(seed) in the Kotlin library builds XorWowRandom(seed, seed shr 31); for 42 the
        // second argument is 0.
        val copy = XorWowRandom(42, 42 shr 31)
        repeat(5) { assertEquals(seeded.nextInt(), copy.nextInt()) }
        assertEquals(seeded.nextInt(1000), copy.nextInt(1000))

        val r = XorWowRandom(7, 0)
        // A one-value range at the top edge, where upper + 1 would overflow, must still return
        // that value.
        assertEquals(UInt.MAX_VALUE, r.nextUInt(UInt.MAX_VALUE..UInt.MAX_VALUE))
        assertEquals(ULong.MAX_VALUE, r.nextULong(ULong.MAX_VALUE..ULong.MAX_VALUE))
        repeat(200) {
            assertTrue(r.nextUInt(UInt.MAX_VALUE - 2u..UInt.MAX_VALUE) >= UInt.MAX_VALUE - 2u)
            assertTrue(r.nextULong(ULong.MAX_VALUE - 2u..ULong.MAX_VALUE) >= ULong.MAX_VALUE - 2u)
            assertTrue(r.nextUInt(3u..7u) in 3u..7u)
            // The two-argument form is half-open, so the upper bound ...0003 is never drawn; these
            // values also lie above Long.MAX_VALUE.
            assertTrue(r.nextULong(0x8000_0000_0000_0000uL, 0x8000_0000_0000_0003uL) in 0x8000_0000_0000_0000uL..0x8000_0000_0000_0002uL)
            assertTrue(r.nextUInt(10u) < 10u)
        }
        // Full ranges assert nothing; the draw only has to finish without throwing, although their
        // size overflows the type.
        r.nextUInt(UInt.MIN_VALUE..UInt.MAX_VALUE)
        r.nextULong(ULong.MIN_VALUE..ULong.MAX_VALUE)

        assertEquals(16, r.nextUBytes(16).size)
        val array = UByteArray(8)
        // The array form fills the given array in place and returns that same array.
        assertSame(array.asByteArray(), r.nextUBytes(array).asByteArray())
        assertTrue(array.any { it != 0.toUByte() })
        val part = UByteArray(8)
        // Writes only indices 2 and 3; the checks below show the bytes on either side stay zero.
        r.nextUBytes(part, 2, 4)
        assertArrayEquals(byteArrayOf(0, 0), part.asByteArray().copyOfRange(0, 2))
        assertArrayEquals(ByteArray(4), part.asByteArray().copyOfRange(4, 8))
    }

    @Test
    fun emptyRangesAreRefused() {
        val r = XorWowRandom(1, 2)
        val empty = assertThrows(IllegalArgumentException::class.java) { r.nextUInt(5u..4u) }
        assertEquals("Cannot get random in empty range: 5..4", empty.message)
        assertThrows(IllegalArgumentException::class.java) { r.nextULong(9uL..1uL) }
        // from == until is empty for a half-open range.
        val bounds = assertThrows(IllegalArgumentException::class.java) { r.nextUInt(3u, 3u) }
        assertEquals("Random range is empty: [3, 3).", bounds.message)
        assertThrows(IllegalArgumentException::class.java) { r.nextUInt(0u) }
        assertThrows(IllegalArgumentException::class.java) { r.nextULong(4uL, 2uL) }
    }

    @Test
    fun allZeroStateIsRefusedAlsoAfterDeserialisation() {
        // Five zero registers are refused; the sixth argument does not rescue the state.
        assertThrows(IllegalArgumentException::class.java) { XorWowRandom(0, 0, 0, 0, 0, 5) }
        XorWowRandom(0, 0, 0, 0, 1, 0) // one non-zero register is enough

        val valid = XorWowRandom(3, 4)
        val copy = deserialise(serialise(valid)) as XorWowRandom
        assertEquals(valid.nextInt(), copy.nextInt())

        // Zeroing the registers after construction gets past the constructor check, so only
        // deserialisation can refuse this state.
        valid.apply { x0 = 0; x1 = 0; x2 = 0; x3 = 0; x4 = 0 }
        assertThrows(InvalidObjectException::class.java) { deserialise(serialise(valid)) }
    }

    /** A2: FlowForcedRefresh, StackFrameContinuation and SourceMarker as offered. */
    @Test
    fun coroutineAndFlowHelpers() {
        val a = FlowForcedRefresh("same")
        val b = FlowForcedRefresh("same")
        assertEquals(a.data, b.data)
        // Equal data does not make them equal, so each FlowForcedRefresh differs from the one
        // before.
        assertNotEquals(a, b)

        var resumed: Result<String>? = null
        val delegate = object : Continuation<String>, CoroutineStackFrame {
            override val context = EmptyCoroutineContext
            override fun resumeWith(result: Result<String>) { resumed = result }
            override val callerFrame: CoroutineStackFrame? = null
            override fun getStackTraceElement(): StackTraceElement? = null
        }
        val frame = StackFrameContinuation(delegate, EmptyCoroutineContext)
        frame.resumeWith(Result.success("done"))
        assertEquals("done", resumed!!.getOrThrow())
        // The continuation reports its delegate as its caller frame.
        assertSame(delegate, frame.callerFrame)
        assertEquals(0, MarkedTwice::class.java.getAnnotationsByType(SourceMarker::class.java).size) // source retention
    }

    private fun serialise(value: Any) = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(value) }.toByteArray()
    private fun deserialise(bytes: ByteArray) = ObjectInputStream(ByteArrayInputStream(bytes)).readObject()
}
