/*
 * Launches MainActivity on a fresh install and checks that the welcome screen offers both the
 * partner and the protect choice. It then checks that tapping "Protect this phone" moves to the
 * onboarding text.
 */
package nz.co.zaldator

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1's first step: a fresh install asks what the phone is for, and "Protect" starts onboarding. */
@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun freshInstallOffersBothSeatsAndProtectLeadsToOnboarding() {
        // Sets up a test WorkManager before MainActivity is launched.
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("I'm someone's partner").assertExists()
            // Scrolls first because the button may start off-screen, where it could not be
            // clicked.
            compose.onNodeWithText("Protect this phone").performScrollTo().performClick()
            compose.onNodeWithText("Two Flags keeps adult content off this phone", substring = true)
                .assertExists()
        }
    }
}
