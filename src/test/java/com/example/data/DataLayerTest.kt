package com.example.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.core.ApiResult
import com.example.data.database.AppDatabase
import com.example.data.model.ChatMessage
import com.example.data.model.ConfigModel
import com.example.di.DependenciesProvider
import com.example.loginThroughStandIn
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun bearerTokenIsSentAndA401ClearsIt() = runBlocking {
        loginThroughStandIn(context, "09120000101")
        val repository = DependenciesProvider.authRepository
        // The profile request succeeds with the token from that login and returns the same number.
        assertEquals("09120000101", (repository.getProfile().last() as ApiResult.Success).data.mobile)

        DependenciesProvider.tokenManager.saveToken("not-a-token")
        // A refused token yields an Error carrying status 401, and the stored token is cleared.
        assertEquals(401, (repository.getProfile().last() as ApiResult.Error).statusCode)
        assertNull(DependenciesProvider.tokenManager.getToken())
    }

    @Test
    fun refetchedMessageReplacesItsRowAndDraftsAreListed() = runBlocking {
        val dao = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java)
            .allowMainThreadQueries().build().chatMessageDao()
        val sent = dao.insertMessage(ChatMessage(sender = "user", message = "sent", isSynced = false))
        dao.insertMessage(ChatMessage(sender = "user", message = "draft", isSynced = false))
        // insertMessage returns the new row id, which markMessageSynced uses to attach the server
        // id s1.
        dao.markMessageSynced(sent, "s1")
        assertEquals(listOf("draft"), dao.getUnsyncedMessages().map { it.message })

        val fromServer = ChatMessage(serverId = "s1", sender = "user", message = "sent")
        dao.insertMessages(listOf(fromServer, ChatMessage(serverId = "s2", sender = "support", message = "hi")))
        // Inserting s1 from the server, and then inserting it again, replaces the synced row
        // instead of adding one, so three rows remain: draft, hi and sent.
        dao.insertMessages(listOf(fromServer))
        assertEquals(listOf("draft", "hi", "sent"), dao.getAllMessagesFlow().first().map { it.message }.sorted())
    }

    @Test
    fun configModelIsReadWithEveryFieldAndRefusedWithoutOne() = runBlocking {
        loginThroughStandIn(context, "09120000102")
        val configs = (DependenciesProvider.getConfigsUseCase().last() as ApiResult.Success).data
        val expected = JSONArray(File("stubs/data/configs.json").readText()).getJSONObject(0)
        assertEquals(
            ConfigModel(
                expected.getString("name"), expected.getString("uuid"), expected.getString("expire_date"),
                expected.getString("status"), expected.getString("traffic_usage"), expected.getString("remaining_traffic")
            ),
            configs.first()
        )

        val adapter = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build().adapter(ConfigModel::class.java)
        val withoutStatus = """{"name":"a","uuid":"b","expire_date":"c","traffic_usage":"d","remaining_traffic":"e"}"""
        try {
            adapter.fromJson(withoutStatus)
            // An AssertionError is not a JsonDataException, so it escapes the catch and fails the
            // test if JSON without status is accepted.
            throw AssertionError("a ConfigModel without status was accepted")
        } catch (expected: JsonDataException) {
        }
    }
}
