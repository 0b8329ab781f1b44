// Stand-in for the part of Android that runs started services. Robolectric only records the
// intents of startService; run() hands each one to NimbusVpnService through Robolectric's
// ServiceController, creating the service when none is running, as the system does.
package stubs

import net.obvodex.vpn.NimbusVpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Services {
    private var service: ServiceController<NimbusVpnService>? = null
    private var startId = 0

    fun run() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            val running = service?.takeIf { it.get().application === RuntimeEnvironment.getApplication() && !shadowOf(it.get()).isStoppedBySelf }
            service = (running ?: Robolectric.buildService(NimbusVpnService::class.java).create())
                .withIntent(intent).startCommand(0, ++startId)
        }
    }
}
