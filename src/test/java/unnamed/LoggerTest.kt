/*
 * Checks Logger: graph is null before any sample, then gives the newest n samples oldest first, or
 * all of them when fewer exist. Each sample is written as time, tab, value.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

class LoggerTest {
    @Test
    fun graphKeepsTheNewestSamplesOldestFirst() {
        val file = File.createTempFile("logger", ".sensor").apply { deleteOnExit() }
        val logger = Logger(file)
        assertNull(logger.graph(3))
        for (v in 1..5) logger(v.toFloat(), v * 10L)
        assertEquals(listOf(3f, 4f, 5f), logger.graph(3))
        assertEquals(listOf(1f, 2f, 3f, 4f, 5f), logger.graph(10))
        assertEquals("10\t1.0\n", file.readLines().first() + "\n")
    }
}
