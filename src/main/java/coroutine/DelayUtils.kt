/*
 * Passes straight to kotlinx delay and can be cancelled the same way.
 */
package coroutine

/**
 * 协程延时
 */
object DelayUtils {
    suspend fun delay(timeMillis: Long) = kotlinx.coroutines.delay(timeMillis)
}
