// Stand-in for Braze's Unity plug-in subscriber factory (not served): a Braze push event subscriber
// that hands each event on to Unity.
package com.braze.unity

import com.braze.events.BrazePushEvent
import com.braze.events.IEventSubscriber
import com.braze.unity.configuration.UnityConfigurationProvider
import com.unity3d.player.UnityPlayer

object EventSubscriberFactory {
    fun createPushEventSubscriber(config: UnityConfigurationProvider): IEventSubscriber<BrazePushEvent> =
        IEventSubscriber { event ->
            UnityPlayer.UnitySendMessage(config.pushEventGameObjectName, "OnPushEvent", event.eventType.name)
        }
}
