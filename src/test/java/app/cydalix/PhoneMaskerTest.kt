package app.cydalix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PhoneMaskerTest {

    /** A3: mainland mobile numbers in a text are masked. */
    @Test
    fun masksMobileNumbersInText() {
        assertEquals("联系 138****5678 咨询", PhoneMasker.maskPhoneNumber("联系 13812345678 咨询"))
    }

    @Test
    fun masksEveryNumberAndLeavesOtherDigitsAlone() {
        assertEquals("A:139****0000,B:150****4321", PhoneMasker.maskPhoneNumber("A:13911110000,B:15087654321"))
        // longer digit runs, a second digit below 3 and ten digits are no mobile numbers
        assertEquals("订单 138123456789", PhoneMasker.maskPhoneNumber("订单 138123456789"))
        assertEquals("12345678901", PhoneMasker.maskPhoneNumber("12345678901"))
        assertEquals("1381234567", PhoneMasker.maskPhoneNumber("1381234567"))
        assertEquals("", PhoneMasker.maskPhoneNumber(""))
        assertNull(PhoneMasker.maskPhoneNumber(null))
    }
}
