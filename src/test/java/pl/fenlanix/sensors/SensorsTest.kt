/*
 * Robolectric tests that launch the activity from the package's launcher intent over three
 * sensors: a continuous accelerometer, an on-change light sensor and a one-shot motion sensor.
 * Readings go in through the ShadowTriggerSensorManager, and triggers are fired by calling the
 * held listener. Gestures are sent to the grid as raw touch events, and menu items are clicked
 * through shadows. After each input a test polls the card's Asynchroniczna graph until its string
 * ends in " 0", then checks the card's value, time, error, log file or bitmap. MenuOpened replaces
 * openOptionsMenu with a counter, so a test can see the menu being asked for.
 */
package pl.fenlanix.sensors

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.ShadowTriggerSensorManager
import stubs.phoneSensor
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch

/** Records the options menu's opening, which Robolectric's action bar leaves closed. */
@Implements(Activity::class)
class MenuOpened : ShadowActivity() {
    /**
     * Counts calls to openOptionsMenu; it stays 0 until something on the activity asks for the
     * menu.
     */
    var opened = 0

    @Implementation
    fun openOptionsMenu() {
        opened++
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SensorsTest {
    private lateinit var accelerometer: Sensor
    private lateinit var light: Sensor
    private lateinit var motion: Sensor
    /**
     * Card times must be hours, minutes, seconds and three digits of milliseconds, for example
     * 12:04:59.030.
     */
    private val time = Regex("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}")

    @Before
    fun phone() {
        // Runs before each test. The powers 1, 0.5 and 0.1 give the card order motion,
        // accelerometer, light when cards are sorted highest power first.
        accelerometer = phoneSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer", "Bosch", 0.5f, Sensor.REPORTING_MODE_CONTINUOUS)
        light = phoneSensor(Sensor.TYPE_LIGHT, "Light", "ams", 0.1f, Sensor.REPORTING_MODE_ON_CHANGE)
        motion = phoneSensor(Sensor.TYPE_SIGNIFICANT_MOTION, "Motion", "Google", 1f, Sensor.REPORTING_MODE_ONE_SHOT)
    }

    private fun launch(): ActivityController<sensors> {
        val app = RuntimeEnvironment.getApplication()
        // Launching from the manifest's launcher intent means the tests start whatever activity is
        // declared there. setup() then drives it through create, start and resume.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<sensors>, intent).setup()
    }

    /**
     * single throws if the sensor has no card or more than one.
     */
    private fun sensors.card(sensor: Sensor) = widok.touch.single { it.sensor == sensor }
    /**
     * The grid's sensor manager, seen through the trigger-capable shadow, which holds both the
     * registered listeners and the requested triggers.
     */
    private val sensors.manager get() = Shadow.extract<ShadowTriggerSensorManager>(widok.sensorManager)

    /**
     * The timestamp is 5,000,000,000 ns. The log check expects "5000", so the logger receives it
     * divided by 1,000,000, that is in milliseconds.
     */
    private fun sensors.read(sensor: Sensor, vararg values: Float) = manager.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(sensor, values).setTimestamp(5_000_000_000).build(), sensor)

    private fun settle(graph: Asynchroniczna) {
        // Polls up to 500 times, 10 ms apart (about 5 s). On a timeout it returns quietly and the
        // assertions that follow fail instead.
        repeat(500) { if (graph.toString().endsWith(" 0")) return else Thread.sleep(10) }
    }

    /** A finger down at (x, y) and up at (x + dx, y), 20 ms later, on the grid. */
    private fun Grid.swipe(x: Float, y: Float, dx: Float) {
        val down = SystemClock.uptimeMillis()
        // Down, move halfway and up, 10 ms apart, all with the same down time so they form one
        // gesture.
        dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x + dx, y, 0))
    }

    /**
     * A tap is a swipe of zero length, 10 px inside the card's top-left corner.
     */
    private fun Grid.tap(card: Touch) = swipe(card.left + 10f, card.top + 10f, 0f)

    private fun sentIntent(activity: sensors, item: Int): Intent {
        // The menu item must start a chooser that wraps a plain-text ACTION_SEND intent; the inner
        // intent is returned for its extras to be checked.
        shadowOf(activity).clickMenuItem(item)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.also {
            assertEquals(Intent.ACTION_SEND, it.action)
            assertEquals("text/plain", it.type)
        }
    }

    @Test
    fun opensOneCardPerSensorHighestPowerFirst() {
        val grid = launch().get().widok
        // The order follows power (1, 0.5, 0.1), not the order in which the sensors were added.
        assertEquals(listOf(motion, accelerometer, light), grid.touch.map { it.sensor })
        assertEquals(3, grid.childCount)
        assertEquals(grid.getColor(R.color.Tlo), (grid.background as ColorDrawable).color)
        assertEquals("2 2", grid.toString())
        // Three cards lie in a two-by-two layout. Each cell starts at half the grid's width or
        // height, plus a 1 px inset.
        assertEquals(listOf(1 to 1, grid.width / 2 + 1 to 1, 1 to grid.height / 2 + 1), grid.touch.map { it.left to it.top })
    }

    @Test
    fun readingShowsOnItsCardOnlyAndIsLogged() {
        val activity = launch().get()
        activity.read(accelerometer, 1f, 2f, 3f)
        val card = activity.card(accelerometer)
        settle(card.wykres)
        // The card keeps all three values, but the log line holds only the first, 1.0.
        assertArrayEquals(floatArrayOf(1f, 2f, 3f), card.value, 0f)
        assertTrue(card.time.matches(time))
        // The reading went only to the accelerometer's card, so the light card still has no value.
        assertNull(activity.card(light).value)
        // Exactly one file in the external cache dir must end with the sensor's name followed by
        // ".sensor".
        val log = activity.externalCacheDir!!.listFiles { file -> file.name.endsWith(".Accelerometer.sensor") }!!.single()
        assertEquals("5000\t1.0\n", log.readText())
    }

    @Test
    fun triggerShowsOnTheOneShotCard() {
        val activity = launch().get()
        // A TriggerEvent with room for two values, made by reflection and then filled by hand.
        val event = ReflectionHelpers.callConstructor(TriggerEvent::class.java, ClassParameter.from(Int::class.java, 2))
        event.values[0] = 4f
        event.values[1] = 5f
        // getValue throws if no trigger was requested for the motion sensor; calling the listener
        // stands for the phone firing it.
        activity.manager.triggers.getValue(motion).onTrigger(event)
        val card = activity.card(motion)
        settle(card.wykres)
        assertArrayEquals(floatArrayOf(4f, 5f), card.value, 0f)
        assertTrue(card.time.matches(time))
        assertNull(card.error)
    }

    @Test
    fun sensorThatCannotRegisterShowsError() {
        // With listeners forced to fail, registration is refused for the continuous and on-change
        // sensors, so their cards show "error". The one-shot card goes through
        // requestTriggerSensor instead and stays without an error.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)).setForceListenersToFail(true)
        val activity = launch().get()
        assertEquals("error", activity.card(accelerometer).error)
        assertEquals("error", activity.card(light).error)
        assertNull(activity.card(motion).error)
    }

    @Test
    fun graphMarksEachSampleInGreenAndTheLatestInBlue() {
        val activity = launch().get()
        for (v in 1..5) activity.read(accelerometer, v.toFloat())
        val card = activity.card(accelerometer)
        settle(card.wykres)
        val graph = card.wykres.bitmap!!
        // For each of the first four columns this finds the topmost green row; first throws if a
        // column has no green mark.
        val topGreen = (0 until 4).map { x -> (0 until graph.height).first { graph.getPixel(x, it) == Color.GREEN } }
        // Equal to its own strictly descending copy, so the rows shrink from column 0 to 3: rising
        // values 1 to 4 are drawn ever higher.
        assertEquals(topGreen.sortedDescending().distinct(), topGreen)
        // The first blue column is 4, the fifth sample, so each sample takes one column and the
        // latest is marked blue.
        assertEquals(4, (0 until graph.width).first { x -> (0 until graph.height).any { graph.getPixel(x, it) == Color.BLUE } })

        // A flat history still draws its marks.
        repeat(2) { activity.read(light, 7f) }
        val flat = activity.card(light).wykres.also { settle(it) }.bitmap!!
        // The second of the two light samples is in column 1, again one column per sample, and as
        // the latest it is blue.
        assertEquals(Color.BLUE, flat.getPixel(1, 7))
    }

    @Test
    fun requestsDuringAPassGiveOneMorePassOfTheNewestState() {
        // started tells the test that the first pass is running; release keeps that pass blocked
        // so the next two requests arrive during it.
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        var state = 1
        val drawn = ConcurrentLinkedQueue<Int>()
        val graph = Asynchroniczna {
            drawn += state
            started.countDown()
            release.await()
        }
        graph(1, 1) {}
        started.await()
        // While pass 1 is blocked, state becomes 2 and then 3, with a request after each.
        state = 2
        graph(1, 1) {}
        state = 3
        graph(1, 1) {}
        release.countDown()
        settle(graph)
        // The two requests made during the pass collapse into one more pass, which reads the
        // newest state: [1, 3], never 2.
        assertEquals(listOf(1, 3), drawn.toList())

        val single = ConcurrentLinkedQueue<Int>()
        val once = Asynchroniczna { single += 1 }
        once(1, 1) {}
        settle(once)
        // The extra 100 ms gives a stray second pass time to show up; a single request must give
        // exactly one pass.
        Thread.sleep(100)
        assertEquals(1, single.size)
    }

    @Test
    fun flingAndCloseRemoveCardsAndTheLastClosesTheApp() {
        val activity = launch().get()
        val grid = activity.widok
        val motionCard = activity.card(motion)
        // A 200 px rightward swipe on the motion card removes it and cancels its trigger, leaving
        // two cards.
        grid.swipe(motionCard.left + 10f, motionCard.top + 10f, 200f)
        assertEquals(listOf(accelerometer, light), grid.touch.map { it.sensor })
        assertEquals(2, grid.childCount)
        assertTrue(activity.manager.triggers.isEmpty())
        // The grid's string changes with the number of cards left, from "2 2" to "1 2".
        assertEquals("1 2", grid.toString())

        val accelerometerCard = activity.card(accelerometer)
        grid.tap(accelerometerCard)
        // A tap on a card opens its context menu as an AlertDialog whose first item is Close.
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Close", menu.listView.adapter.getItem(0).toString())
        shadowOf(menu).clickOnItem(0)
        assertEquals(listOf(light), grid.touch.map { it.sensor })
        // The card itself was the registered listener, so closing the card unregisters it.
        assertFalse(activity.manager.hasListener(accelerometerCard))
        assertFalse(activity.isFinishing)

        grid.tap(activity.card(light))
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        assertTrue(grid.touch.isEmpty())
        // Removing the last card finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(shadows = [MenuOpened::class])
    fun tapOutsideTheCardsOpensTheMenu() {
        val activity = launch().get()
        val grid = activity.widok
        grid.tap(activity.card(light))
        // A tap on a card does not ask for the options menu.
        assertEquals(0, Shadow.extract<MenuOpened>(activity).opened)
        // Three-quarters across and down is the empty fourth cell, so this tap lands outside every
        // card and asks for the menu once.
        grid.swipe(grid.width * 3 / 4f, grid.height * 3 / 4f, 0f)
        assertEquals(1, Shadow.extract<MenuOpened>(activity).opened)
        // MenuOpened stops the real menu from opening, so the items are checked by inflating the
        // menu into a RoboMenu.
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        assertEquals(listOf("Promotion Keys", "Send"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
    }

    @Test
    fun sendSharesTheSensorList() {
        val send = sentIntent(launch().get(), R.id.send)
        // There is one line per card, in card order: name, vendor and type, each separated by a
        // tab. The types are the platform constants, 17 for significant motion, 1 for
        // accelerometer and 5 for light.
        assertEquals("Motion\tGoogle\t17\nAccelerometer\tBosch\t1\nLight\tams\t5\n", send.getStringExtra(Intent.EXTRA_TEXT))
        // The HTML form holds the same rows, with the type first.
        assertEquals("<html><table>\n<tr><td>17</td><td>Motion</td><td>Google</td></tr>\n" +
            "<tr><td>1</td><td>Accelerometer</td><td>Bosch</td></tr>\n<tr><td>5</td><td>Light</td><td>ams</td></tr>\n" +
            "</table></html>", send.getStringExtra(Intent.EXTRA_HTML_TEXT))
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertArrayEquals(arrayOf("feedback@mail.example"), send.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }

    @Test
    fun promotionKeysShareOneKey() {
        val share = sentIntent(launch().get(), R.id.promotionKeys)
        // The key is taken from the subject, and the text must open with that same key.
        val key = Regex("Promotion Key (PROMOTION_KEY_PLACEHOLDER_\\d{3})").matchEntire(share.getStringExtra(Intent.EXTRA_SUBJECT)!!)!!.groupValues[1]
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Copy Promotion Key: $key,"))
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=pl.fenlanix.sensors"))
    }

    @Test
    fun leavingReleasesEverySensor() {
        val controller = launch()
        val manager = controller.get().manager
        // Destroying the activity must leave no sensor listener and no requested trigger.
        controller.pause().stop().destroy()
        assertTrue(manager.listeners.isEmpty())
        assertTrue(manager.triggers.isEmpty())
    }
}
