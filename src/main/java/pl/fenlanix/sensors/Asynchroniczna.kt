package pl.fenlanix.sensors

import android.graphics.Bitmap
import android.graphics.Canvas
import java.util.concurrent.atomic.AtomicInteger

/**
 * Draws off the UI thread into a fresh bitmap; bitmap holds the latest finished one.
 */
class Asynchroniczna(val make: Canvas.() -> Unit) {
    @Volatile
    var bitmap: Bitmap? = null

    // 0 = idle, 1 = drawing, 2 = drawing and another redraw was requested meanwhile
    private val drawing = AtomicInteger(0)

    operator fun invoke(width: Int, height: Int, done: (Bitmap) -> Unit) {
        if (drawing.compareAndSet(0, 1)) {
            Thread {
                var idle = false
                try {
                    if (width > 0 && height > 0) {
                        do {
                            // Clearing a pending request first means a request arriving during
                            // this pass sets 2 again and forces one more pass.
                            drawing.compareAndSet(2, 1)
                            createBitmap(width, height) {
                                make(Canvas(this))
                                bitmap = this
                                done(this)
                            }
                            // Goes idle when no request came during the pass; else takes the pending
                            // request for one more pass.
                        } while (!drawing.compareAndSet(1, 0).also { idle = it })
                    }
                } finally {
                    // Once idle, a new call may already hold the state; only a pass that did not
                    // finish releases it here.
                    if (!idle) drawing.set(0)
                }
            }.start()
        } else {
            // Busy: several requests collapse into one extra pass, which reuses the running call's
            // size and callback.
            drawing.compareAndSet(1, 2)
        }
    }

    /**
     * Returns null and draws nothing until the first bitmap exists.
     */
    operator fun invoke(canvas: Canvas, x: Float, y: Float) = bitmap?.apply { canvas.drawBitmap(this, x, y, null) }
    override fun toString(): String = "$bitmap $drawing"
}
