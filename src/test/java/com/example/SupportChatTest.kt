/*
 * Tests the support chat's local queue and its sync. A message stored while the backend can't be
 * reached stays unsynced, and the tab sends it on its first sync. The test then sends a message
 * from the UI, clears the history and refreshes to get both messages back from the server. stamp
 * makes the texts unique to this run, since the server keeps messages from earlier runs.
 */
package com.example

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.database.AppDatabase
import com.example.data.remote.CdnsAuthApiService
import com.example.data.repository.ChatRepositoryImpl
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/** J23: the support tab's chat against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SupportChatTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val stamp = System.currentTimeMillis()
    /**
     * The label shown on messages not yet sent; once it is gone, sending is done.
     */
    private val pending = "در انتظار ارسال"
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun close() = scenario.close()

    @Test
    fun offlineDraftIsSentOnNextSyncAndMessagesAreSentClearedAndFetched() {
        // Sent while the backend is down (nothing listens on port 9): kept unsynced.
        val dao = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext<Context>()).chatMessageDao()
        val downApi = Retrofit.Builder().baseUrl("http://127.0.0.1:9/").addConverterFactory(MoshiConverterFactory.create())
            .build().create(CdnsAuthApiService::class.java)
        runBlocking {
            // Cleared first, so the single unsynced message is this draft.
            dao.clearAllMessages()
            ChatRepositoryImpl(dao, downApi).sendMessage("draft $stamp")
            assertEquals("draft $stamp", dao.getUnsyncedMessages().single().message)
        }
        // The tab's first sync sends it.
        scenario = rule.startOnTab("پشتیبانی آنلاین", mobile = "09127000023")
        rule.waitFor("draft $stamp")
        // The pending label disappears once the draft has been sent.
        rule.waitUntil(15000) { rule.onAllNodesWithText(pending).fetchSemanticsNodes().isEmpty() }

        rule.onNodeWithText("پیام خود را تایپ کنید...").performTextInput("hello $stamp")
        rule.onNodeWithContentDescription("ارسال").performClick()
        rule.waitFor("hello $stamp")
        // Sent, and the sync that follows it done (it would fetch the messages back after a clear).
        rule.waitUntil(15000) {
            rule.onAllNodesWithText(pending).fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodesWithText("در حال همگام\u200cسازی...").fetchSemanticsNodes().isEmpty()
        }
        // The database confirms that no message is left unsynced.
        assertTrue(runBlocking { dao.getUnsyncedMessages().isEmpty() })

        rule.onNodeWithContentDescription("پاک کردن تاریخچه").performClick()
        // Clearing only empties the local history, as the refresh below shows.
        rule.waitUntil(5000) { rule.onAllNodesWithText("hello $stamp").fetchSemanticsNodes().isEmpty() }
        // Both are on the server: a refresh brings them back.
        rule.onNodeWithContentDescription("بروزرسانی چت").performClick()
        rule.waitFor("hello $stamp")
        rule.waitFor("draft $stamp")
    }
}
