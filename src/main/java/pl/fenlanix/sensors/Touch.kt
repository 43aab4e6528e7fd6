/*
 * Shows one sensor as a card in the grid. Readings reach invoke from either the
 * SensorEventListener callback or a trigger listener. Each reading sets the shown values and time,
 * logs the first component to the logger, and redraws the graph. The paints in the companion are
 * shared by every card; Grid.reposition sets their text sizes. A fling removes the card from the
 * grid, and a tap or long press opens its context menu.
 */
package pl.fenlanix.sensors

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.TriggerEventListener
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import unnamed.Logger

class Touch(val grid: Grid, val sensor: Sensor) : View(grid.activity), SensorEventListener, GestureDetector.OnGestureListener {
    companion object {
        val title = Paint().apply { textAlign = Paint.Align.CENTER }
        val text = Paint().apply { textAlign = Paint.Align.CENTER }
        val card = Paint().apply {
            textAlign = Paint.Align.CENTER
            style = Paint.Style.FILL
        }
        val red = Paint().apply {
            color = Color.RED
            textAlign = Paint.Align.CENTER
        }

        /**
         * SimpleDateFormat is not thread-safe; it is shared across all instances, so it is only used
         * while holding its own lock.
         */
        val timeFormat = SimpleDateFormat("HH:mm:ss.SSS")
        val green = createBitmap(7, 7) { eraseColor(Color.GREEN) }
        val blue = createBitmap(7, 7) { eraseColor(Color.BLUE) }
    }

    override fun onShowPress(e: MotionEvent) { }

    /**
     * Returning true claims the gesture, so the detector goes on to receive the events that make
     * up flings and taps.
     */
    override fun onDown(e: MotionEvent): Boolean = true
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        grid.remove(this)
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean = false
    override fun onLongPress(e: MotionEvent) { grid.activity.openContextMenu(this) }
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        grid.activity.openContextMenu(this)
        return true
    }

    /**
     * One file per card in the external cache, named by the creation time in milliseconds and the
     * sensor name.
     */
    val logger = Logger(File(grid.activity.externalCacheDir, "${System.currentTimeMillis()}.${sensor.name}.sensor"))
    @Deprecated("")
    val log: OutputStreamWriter = OutputStreamWriter(FileOutputStream(File(grid.activity.externalCacheDir, "${sensor.name}.log")), Charsets.UTF_8)
    var value: FloatArray? = null
        set(value) {
            field = value
            postInvalidate()
        }
    var time = ""
    var error: String? = null
    var triggerEventListener: TriggerEventListener? = null
    val wykres: Asynchroniczna = wykres(logger, green, blue)

    init { grid.activity.registerForContextMenu(this) }

    val gesture = GestureDetector(grid.activity, this)
    @Synchronized
    operator fun invoke(t: Long, v: FloatArray) {
        value = v
        time = synchronized(timeFormat) { timeFormat.format(Date()) }
        logger(v[0], t)
        // The graph is only rebuilt once the view has a size. Before layout the call just
        // schedules a redraw.
        if (width > 0 && height > 0) wykres(width, height) { postInvalidate() } else postInvalidate()
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // The event timestamp is in nanoseconds and is passed on in milliseconds.
        event?.apply { invoke(timestamp / 1000000, values) }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.i(this.sensor.name, "$accuracy")
    }

    override fun onDraw(c: Canvas) {
        // Shifts the baseline by half of ascent plus descent, so the text is centred vertically on
        // y.
        fun Canvas.draw(s: String, x: Float, y: Float, paint: Paint = text) =
            drawText(s, x, y - (paint.ascent() + paint.descent()) / 2, paint)

        fun Canvas.rotate(degrees: Float, px: Float, py: Float, block: (x: Float, y: Float) -> Unit) {
            save()
            rotate(degrees, px, py)
            block(px, py)
            restore()
        }

        c.drawRoundRect(1f, 1f, width - 2f, height - 2f, text.textSize / 2, text.textSize / 2, card)

        wykres(c, 0f, 0f)
        // Rotates the text a quarter turn around a point near the right edge. The name runs down
        // that edge, and the time, offset by the width less two title heights, runs down the left
        // edge.
        c.rotate(90f, width.toFloat() - text.textSize / 2, height.toFloat() / 2) { x, y ->
            c.draw(sensor.name, x, y, title)
            c.draw(time, x, y + width - 2 * title.textSize, title)
        }

        // At most six values are shown. They are stacked around the vertical centre: 3 values at
        // height 300 and text size 20 sit at 130, 150 and 170.
        value?.take(6)?.also {
            var v = height.toFloat() / 2 - (it.size - 1) * text.textSize / 2
            it.forEach { value ->
                c.draw("%g".format(value), width.toFloat() / 2, v.also { v += text.textSize })
            }
        }
        // An error, if set, is drawn in red diagonally across the centre of the card.
        error?.also { error ->
            c.rotate(45f, width.toFloat() / 2, height.toFloat() / 2) { x, y -> c.draw(error, x, y, red) }
        }
    }

    /**
     * Non-null events go to the gesture detector; a null event falls back to the default View
     * handling.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean =
        if (event != null) gesture.onTouchEvent(event) else super.onTouchEvent(event)
}
