// The start: does the host's part and no more. Robolectric stands in for the phone: a few sensors
// go into its sensor manager, the launcher activity starts from the manifest's MAIN/LAUNCHER
// intent, each sensor gets a few readings, then each card is printed and the window is saved as
// target/start.png. Run it with `mvn -q test -Dtest=Start`.
package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.TriggerEvent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import pl.fenlanix.sensors.sensors
import stubs.ShadowTriggerSensorManager
import stubs.phoneSensor
import java.io.File
import kotlin.math.sin

/**
 * Runs as a Robolectric test with native graphics, so the window can be drawn into a real bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // Power sets the card order, highest first: significant motion, step detector,
        // accelerometer, light.
        val phone = listOf(
            phoneSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer", "Bosch", 0.2f, Sensor.REPORTING_MODE_CONTINUOUS),
            phoneSensor(Sensor.TYPE_LIGHT, "Light", "ams", 0.1f, Sensor.REPORTING_MODE_ON_CHANGE),
            phoneSensor(Sensor.TYPE_STEP_DETECTOR, "Step detector", "Google", 0.3f, Sensor.REPORTING_MODE_SPECIAL_TRIGGER),
            phoneSensor(Sensor.TYPE_SIGNIFICANT_MOTION, "Significant motion", "Google", 0.5f, Sensor.REPORTING_MODE_ONE_SHOT))
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
            .setup().get() as sensors
        val manager = Shadow.extract<ShadowTriggerSensorManager>(activity.widok.sensorManager)
        // Thirty rounds give readings of sin(i/4), i and 9.81. The timestamps step by 20,000,000
        // ns (20 ms), reaching 600 ms at round 30.
        for (i in 1..30) {
            val values = floatArrayOf(sin(i / 4f), i.toFloat(), 9.81f)
            // Only the first three sensors get readings; the one-shot sensor is fired separately
            // through its trigger.
            for (sensor in phone.take(3)) {
                manager.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(sensor, values).setTimestamp(i * 20_000_000L).build(), sensor)
            }
            // Real time between rounds matches the 20 ms step of the timestamps.
            Thread.sleep(20)
        }
        val trigger = ReflectionHelpers.callConstructor(TriggerEvent::class.java, ClassParameter.from(Int::class.java, 1))
        trigger.values[0] = 1f
        // The ?. skips the trigger instead of failing if none was requested for that sensor.
        manager.triggers[phone[3]]?.onTrigger(trigger)
        activity.widok.touch.forEach { card ->
            while (!card.wykres.toString().endsWith(" 0")) Thread.sleep(10)
            // A card without a value prints "null", and one without an error prints nothing after
            // its time.
            println("${card.sensor.name}: ${card.value?.joinToString()} ${card.time} ${card.error ?: ""}")
        }
        // Runs any work still queued on the main looper, so the window is laid out and current
        // before it is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val window = activity.window.decorView
        // The bitmap is as large as the decor view. The stream opens target/start.png, which fails
        // if the target directory does not exist.
        val screenshot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screenshot))
        File("target/start.png").outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
