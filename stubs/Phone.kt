// Stand-in for the phone's sensors: puts a sensor with name, vendor, power and reporting mode
// into Robolectric's sensor manager (its SensorBuilder sets only type and name of these).
package stubs

import android.hardware.Sensor
import android.hardware.SensorManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.util.ReflectionHelpers.setField

fun phoneSensor(type: Int, name: String, vendor: String, power: Float, reportingMode: Int): Sensor =
    SensorBuilder.newBuilder().setType(type).setName(name).build().also {
        setField(it, "mVendor", vendor)
        setField(it, "mPower", power)
        setField(it, "mFlags", reportingMode shl 1)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)).addSensor(it)
    }
