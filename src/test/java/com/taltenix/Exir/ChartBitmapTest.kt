/*
 * Draws charts with LargePriceWidgetProvider.createChartBitmap and reads pixels back. The bitmap
 * is 300 by 100. A rising series crosses the middle point (150, 50) and leaves (150, 92) empty. A
 * flat series lies along the bottom instead, in a colour chosen by the boolean flag.
 */
package com.taltenix.Exir

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Pixels need the native graphics mode; every other test keeps the default. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChartBitmapTest {
    /**
     * Forces full alpha, so the match with a parsed opaque colour still holds where the line's
     * edge is partly transparent.
     */
    private fun opaque(bitmap: Bitmap, x: Int, y: Int) = bitmap.getPixel(x, y) or 0xFF000000.toInt()

    @Test
    fun theLineIsGreenWhenRisingRedOtherwiseAndFlatPricesLieOnTheBottom() {
        val rising = LargePriceWidgetProvider.createChartBitmap(app, listOf(1.0, 2.0, 3.0), true)
        assertEquals(300, rising.width)
        assertEquals(100, rising.height)
        assertNotEquals(0, rising.getPixel(150, 50))
        assertEquals(0, rising.getPixel(150, 92))

        val flatUp = LargePriceWidgetProvider.createChartBitmap(app, listOf(5.0, 5.0, 5.0), true)
        assertEquals(Color.parseColor("#32D74B"), opaque(flatUp, 150, 92))
        assertEquals(0, flatUp.getPixel(150, 50))
        val flatDown = LargePriceWidgetProvider.createChartBitmap(app, listOf(5.0, 5.0, 5.0), false)
        assertEquals(Color.parseColor("#FF453A"), opaque(flatDown, 150, 92))
    }
}
