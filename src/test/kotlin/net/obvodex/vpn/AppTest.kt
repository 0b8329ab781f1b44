package net.obvodex.vpn

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        ui.onNodeWithText("NOT PROTECTED").assertExists()
        ui.onNodeWithText("Ready for USA · New York").assertExists()
    }
}
