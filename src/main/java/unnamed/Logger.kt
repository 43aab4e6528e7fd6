package unnamed

import java.io.File

/**
 * Writes each sample to the file, one line a sample (time and value), and keeps the samples for
 * the graph. Samples come on the sensor's thread, the graph is read on the drawing thread.
 */
class Logger(private val file: File) {
    private val samples = ArrayList<Float>()

    /**
     * add and graph run on different threads, and holding the lock while appending keeps the
     * file's lines in call order.
     */
    @Synchronized
    operator fun invoke(value: Float, time: Long) {
        samples.add(value)
        file.appendText("$time\t$value\n")
    }

    /**
     * The newest n samples at most, oldest first; null before the first sample.
     */
    @Synchronized
    fun graph(n: Int): List<Float>? = if (samples.isEmpty()) null else samples.takeLast(n)
}
