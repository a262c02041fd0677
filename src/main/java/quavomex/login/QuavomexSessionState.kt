/*
 * Held in memory only: reset empties the set, and nothing is saved.
 */
package quavomex.login

/**
 * 短剧会话中的临时状态：本次会话已解锁的剧集
 */
object QuavomexSessionState {
    val unlockedEpisodes = mutableSetOf<String>()

    fun reset() = unlockedEpisodes.clear()
}
