/*
 * Taps the calculator keys of MainActivity by their labels and reads CalculatorStore from a new
 * instance after each sequence, so every check also shows that the display and expression were
 * saved. One session runs through a product, a chain, a division by zero, a backspace and a sign
 * change, pressing AC between them.
 */
package de.garvivo.mem

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalculatorTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Each key is found by its label plus a click action, so the Rechner tab is pressed the same
     * way as a key.
     */
    private fun type(vararg keys: String) = keys.forEach { compose.onNode(hasText(it) and hasClickAction()).performClick() }
    private fun display() = CalculatorStore(ApplicationProvider.getApplicationContext<Application>()).state

    @Test
    fun calculatorComputesChainsAndKeepsItsInputAcrossRestarts() {
        type("Rechner", "1", "2", ",", "5", "×", "2", "=")
        // 12,5 × 2 shows 25 with no decimals, while the expression keeps the German comma.
        assertEquals("25", display().display)
        assertEquals("12,5 × 2 =", display().expression)

        // Chained operators are computed left to right: (5 + 3) × 2.
        type("AC", "5", "+", "3", "×", "2", "=")
        assertEquals("16", display().display)

        type("AC", "7", "÷", "0", "=")
        assertEquals("Fehler", display().display)

        // 42, backspace to 4, sign change to -4.
        type("AC", "4", "2", "⌫", "±")
        assertEquals("-4", display().display)
        type("+")
        // A new store reads the same display and expression back.
        assertEquals("-4", display().display)
        assertEquals("-4 +", display().expression)
        // The saved expression is also shown on screen.
        compose.onNode(hasText("-4 +")).assertExists()
    }
}
