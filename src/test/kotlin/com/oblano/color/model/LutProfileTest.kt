/*
 * Parses a small .cube text with LUT_3D_SIZE 2, whose title and last value 0.5 must come through.
 * A non-numeric entry must raise IllegalStateException, and a missing row must raise
 * IllegalArgumentException.
 */
package com.oblano.color.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LutProfileTest {
    private val cube = """
        TITLE "Warm"
        LUT_3D_SIZE 2
        0 0 0
        1 0 0
        0 1 0
        1 1 0
        0 0 1
        1 0 1
        0 1 1
        1 1 0.5
    """.trimIndent()

    @Test
    fun parsesCubeAndRejectsMalformedOne() {
        val lut = LutProfile.parseCube(cube, "fallback")
        assertEquals("Warm", lut.title)
        assertEquals(2, lut.size)
        assertEquals(0.5f, lut.values.last())
        assertThrows(IllegalStateException::class.java) {
            LutProfile.parseCube(cube.replace("1 1 0.5", "1 x 0.5"), "fallback")
        }
        assertThrows(IllegalArgumentException::class.java) {
            // Dropping the last line leaves 7 rows for a size-2 table that needs 2×2×2 = 8.
            LutProfile.parseCube(cube.lines().dropLast(1).joinToString("\n"), "fallback")
        }
    }
}
