/*
 * Lays out and serves a grid of sensor cards. Grid.reposition picks a column and row count and
 * text sizes from the view size, and places each Touch card in reading order. Grid.remove
 * unregisters a card's listeners, closes its log, then lays out the rest again, and finishes the
 * activity once no card is left. wykres builds the graph drawing for a card from its logger's
 * samples. send shares the sensor list as plain text and as an HTML table.
 */
package pl.fenlanix.sensors

import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.os.Build
import kotlin.math.min
import unnamed.Logger

val Sensor.text get() = "$type $stringType $reportingMode"

/**
 * One line per sensor: name, vendor and type, separated by tabs.
 */
private val Grid.list get() = StringBuilder().apply {
    touch.forEach { append("${it.sensor.name}\t${it.sensor.vendor}\t${it.sensor.type}\n") }
}.toString()

private val Grid.listHtml get() = StringBuilder("<html><table>\n").apply {
    touch.forEach { append("<tr><td>${it.sensor.type}</td><td>${it.sensor.name}</td><td>${it.sensor.vendor}</td></tr>\n") }
}.append("</table></html>").toString()

fun sensors.send(): Intent = send {
    type = "text/plain"
    putExtra(Intent.EXTRA_HTML_TEXT, widok.listHtml)
    putExtra(Intent.EXTRA_TEXT, widok.list)
    putExtra(Intent.EXTRA_SUBJECT, "${Build.MANUFACTURER} ${Build.MODEL}")
    putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
}

fun createBitmap(width: Int, height: Int, draw: Bitmap.() -> Unit): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply(draw)

fun wykres(logger: Logger, zielony: Bitmap, niebieski: Bitmap) = Asynchroniczna {
    // The count asked for is the width less the marker width, because each sample takes one x
    // pixel; this keeps the last marker inside the view.
    logger.graph(width - zielony.width)?.let { graph ->
        val min = graph.min()
        // Raises the top of the range by twice the marker's share of the height. With a range of
        // 10, a 7-pixel marker and a height of 100, max grows by 1.4.
        val max = graph.max() + (graph.max() - graph.min()) * 2 * zielony.height / height
        // Negative when min is below max, so larger samples map to smaller y; a flat graph has no
        // range to divide by, and all its samples sit at max, on the top edge.
        val scale = if (min == max) 0f else (height - zielony.height * 3) / (min - max)
        // Each sample but the last gets a green marker at x equal to its index.
        repeat(graph.size - 1) { drawBitmap(zielony, it.toFloat(), (graph[it] - max) * scale, null) }
        drawBitmap(niebieski, graph.lastIndex.toFloat(), 6 + (graph.last() - max) * scale, null)
    }
}

@Suppress("OVERRIDE_DEPRECATION")
fun Touch.triggerEventListener(): TriggerEventListener = object : TriggerEventListener() {
    // The trigger event's nanosecond timestamp is passed to the card in milliseconds.
    override fun onTrigger(event: TriggerEvent?) { event?.apply { invoke(timestamp / 1000000, values) } }
}

fun Grid.reposition(width: Int, height: Int) {
    columns = 1
    rows = 1
    // Grows whichever dimension leaves cells larger than wide, until the grid of columns by rows
    // holds every touch.
    while (columns * rows < touch.size)
        if (width / columns <= height / rows)
            rows++
        else columns++
    touch.maxOfOrNull { it.sensor.name.length }?.let { Touch.title.textSize = min(height / (rows * 8f), width / (columns * .45f * it)) }
    Touch.text.textSize = min(height.toFloat() / (rows * 6), width.toFloat() / (columns * 8))
    Touch.red.textSize = min(height.toFloat() / (rows * 1), width.toFloat() / (columns * 6))

    var x = 0
    var y = 0
    touch.forEach {
        // x is advanced inside this call. Each card is inset by one pixel on every side, which
        // leaves a 2-pixel gap between neighbours.
        it.layout(x * width / columns + 1, y * height / rows + 1, ++x * width / columns - 1, (y + 1) * height / rows - 1)
        if (x >= columns) {
            x = 0
            y++
        }
    }
    postInvalidate()
}

fun Grid.remove(card: Touch) {
    removeView(card)
    @Suppress("DEPRECATION") card.log.close()
    card.triggerEventListener?.also { listener ->
        if (sensorManager?.cancelTriggerSensor(listener, card.sensor) == null)
            sensorManager?.unregisterListener(card)
    } ?: sensorManager?.unregisterListener(card)
    touch.remove(card)
    reposition(width, height)
    // Finishes the activity once the last card has been removed.
    if (touch.isEmpty()) activity.finish()
}

@Suppress("deprecation")
fun Grid.getColor(id: Int): Int =
    if (Build.VERSION.SDK_INT >= 23) resources.getColor(id, activity.theme) else resources.getColor(id)
