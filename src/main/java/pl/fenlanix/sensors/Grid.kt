/*
 * Fills the view with one card per device sensor and shows their readings. At construction it asks
 * the sensor service for every sensor, wraps each one in a Touch child view, registers that card
 * for events according to the sensor's reporting mode, and sorts the cards by power draw. Drawing
 * paints the device name in the bottom-right corner, then lets each card draw itself. Layout
 * passes the view's size to reposition. A single tap anywhere opens the activity's options menu
 * through the gesture detector.
 */
package pl.fenlanix.sensors

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewGroup
import kotlin.math.max

class Grid(val activity: Activity, handler: Handler) : ViewGroup(activity), GestureDetector.OnGestureListener {
    init {
        // Kotlin runs initializers in declaration order, so these shared paint colors are set
        // before the card list below is built.
        Touch.title.color = getColor(R.color.Text)
        Touch.text.color = getColor(R.color.Text)
        Touch.card.color = getColor(R.color.Card)
    }

    var columns = 1
    var rows = 1
    /**
     * Null when the service is unavailable, and then the card list is empty.
     */
    val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    val touch: MutableList<Touch> = sequence {
        sensorManager?.getSensorList(Sensor.TYPE_ALL)?.forEach {
                    val card = Touch(this@Grid, it)
                    Log.v(card.sensor.name,card.sensor.text)
                    var register = false
                    when (card.sensor.reportingMode) {
                        // Events for these listeners are delivered through the handler passed to
                        // the constructor.
                        Sensor.REPORTING_MODE_CONTINUOUS, Sensor.REPORTING_MODE_ON_CHANGE -> sensorManager.registerListener(card, it, SensorManager.SENSOR_DELAY_NORMAL, handler).apply { register = this }
                        Sensor.REPORTING_MODE_ONE_SHOT -> card.run {
                            // The trigger listener is kept on the card, and register records
                            // whether the one-shot request was accepted.
                            triggerEventListener = triggerEventListener().also { listener -> register = sensorManager.requestTriggerSensor(listener, it) }
                        }
                        Sensor.REPORTING_MODE_SPECIAL_TRIGGER ->
                            sensorManager.registerListener(card, it, SensorManager.SENSOR_DELAY_NORMAL, handler).apply { register = this }
                    }
                    // Also reached for any reporting mode that no branch matches, because register
                    // stays false.
                    if (!register) {
                        card.error = "error"
                    }
                    // Children are added in sensor-list order, while the list itself ends up
                    // ordered by power, highest first.
                    addView(card)
                    yield(card)
                }
    }.toList().run {
        if (this.size > 1) sortedWith(compareByDescending<Touch> { it.sensor.power })
        else this
    }.toMutableList()

    init {
        setBackgroundColor(getColor(R.color.Tlo))
    }

    val text = Paint().apply {
        setColor(this@Grid.getColor(R.color.Card))
        textAlign = Paint.Align.RIGHT
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The baseline sits one descent above the bottom edge so descenders stay inside the view.
        canvas.drawText("${Build.MANUFACTURER} ${Build.MODEL}", width - 1f, height - text.descent(), text)
        touch.forEach {
            it.draw(canvas)
        }
    }


    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // width and height are this view's own size, taken from the parent-relative bounds.
        reposition(width = r - l, height = b - t)
        // A title size of 10 still gives a footer size of 12.
        text.textSize = max(12f, Touch.title.textSize)
    }

    fun destroy() {
        // The loop ends only if remove takes the card out of touch; each pass drops the current
        // first card.
        while (touch.count() > 0) {
            remove(touch.first())
        }
    }

    override fun toString(): String = "$columns $rows"

    override fun onTouchEvent(event: MotionEvent?): Boolean =
            event?.let { gesture.onTouchEvent(event) } ?: super.onTouchEvent(event)


    val gesture = GestureDetector(activity, this)
    override fun onShowPress(e: MotionEvent) {

    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        activity.openOptionsMenu()
        return true
    }

    /**
     * Returning true claims the gesture; with false this view would not receive the rest of the
     * events, and no tap would be reported.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {

    }

}
