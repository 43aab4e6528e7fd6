// Stand-in for the phone's trigger sensors: Robolectric's ShadowSensorManager lacks
// requestTriggerSensor and cancelTriggerSensor. Registered in robolectric.properties.
package stubs

import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEventListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSensorManager

@Implements(SensorManager::class)
class ShadowTriggerSensorManager : ShadowSensorManager() {
    /** The listener held for each requested one-shot sensor, which the phone fires once. */
    val triggers = HashMap<Sensor, TriggerEventListener>()

    @Implementation
    fun requestTriggerSensor(listener: TriggerEventListener, sensor: Sensor): Boolean =
        (sensor.reportingMode == Sensor.REPORTING_MODE_ONE_SHOT).also { if (it) triggers[sensor] = listener }

    @Implementation
    fun cancelTriggerSensor(listener: TriggerEventListener, sensor: Sensor): Boolean = triggers.remove(sensor, listener)
}
