/*
 * Wraps the default EventBus so a duplicate registration, which EventBus rejects, is skipped, and
 * unregistering an unknown subscriber does nothing.
 */
package app.cydalix

import org.greenrobot.eventbus.EventBus

/**
 * EventBus 工具
 */
object EventBusUtils {

    fun register(subscriber: Any) {
        if (!EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().register(subscriber)
    }

    fun unregister(subscriber: Any) {
        if (EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().unregister(subscriber)
    }

    fun post(event: Any) = EventBus.getDefault().post(event)
}
