/*
 * Hand-wired service locator: init stores the application context, and every other object is built
 * lazily on first access. Moshi, the token store and an OkHttp client are chained into one
 * Retrofit API service that both repositories and all the use cases share. Default lazy delegates
 * are synchronized, so each instance is created once even under concurrent first access. Anything
 * that needs the context throws if it is read before init.
 */
package com.example.di

import android.content.Context
import android.content.pm.ApplicationInfo
import com.example.core.TokenManager
import com.example.data.database.AppDatabase
import com.example.data.remote.AuthInterceptor
import com.example.data.remote.CdnsAuthApiService
import com.example.data.repository.CdnsAuthRepository
import com.example.data.repository.CdnsAuthRepositoryImpl
import com.example.data.repository.ChatRepository
import com.example.data.repository.ChatRepositoryImpl
import com.example.domain.usecase.GetConfigsUseCase
import com.example.domain.usecase.GetMyConnectionsUseCase
import com.example.domain.usecase.GetProfileUseCase
import com.example.domain.usecase.RequestOtpUseCase
import com.example.domain.usecase.VerifyOtpUseCase
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

object DependenciesProvider {

    private var appContext: Context? = null

    /**
     * Keeps only the first context and stores its application context, so later calls are ignored
     * and no Activity is held by this singleton.
     */
    fun init(context: Context) {
        if (appContext == null) {
            appContext = context.applicationContext
        }
    }

    /**
     * The reflective Kotlin adapter is added last, so any adapters registered ahead of it would
     * take precedence and it acts only as the fallback.
     */
    private val moshi: Moshi by lazy {
        Moshi.Builder()
            .addLast(KotlinJsonAdapterFactory())
            .build()
    }

    val tokenManager: TokenManager by lazy {
        val context = appContext ?: throw IllegalStateException("DependenciesProvider must be initialized with context in Application/MainActivity.")
        TokenManager(context)
    }

    private val okHttpClient: OkHttpClient by lazy {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // Bodies carry phone numbers, codes and tokens: only debuggable builds log them
            val debuggable = (appContext?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE != 0
            level = if (debuggable) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            // Keep bearer tokens out of the logs
            redactHeader("Authorization")
        }

        // The expiry callback does nothing here, so on a 401 the interceptor only clears the
        // stored token.
        val authInterceptor = AuthInterceptor(
            tokenManager = tokenManager,
            onTokenExpired = {}
        )

        // Interceptors run in the order added, so logging sees the request after the Authorization
        // header is attached, and sees the response before the 401 check runs.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .addInterceptor(loggingInterceptor)
            .build()
    }

    private val retrofit: Retrofit by lazy {
        // Relative endpoint paths resolve under this URL. It ends in a slash so that paths append
        // after v1 rather than replacing that last segment.
        Retrofit.Builder()
            .baseUrl("https://api.backend.example/api/v1/")
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    private val authApiService: CdnsAuthApiService by lazy {
        retrofit.create(CdnsAuthApiService::class.java)
    }

    val authRepository: CdnsAuthRepository by lazy {
        CdnsAuthRepositoryImpl(authApiService, tokenManager, moshi)
    }

    val requestOtpUseCase: RequestOtpUseCase by lazy {
        RequestOtpUseCase(authRepository)
    }

    val verifyOtpUseCase: VerifyOtpUseCase by lazy {
        VerifyOtpUseCase(authRepository)
    }

    val getProfileUseCase: GetProfileUseCase by lazy {
        GetProfileUseCase(authRepository)
    }

    val getConfigsUseCase: GetConfigsUseCase by lazy {
        GetConfigsUseCase(authRepository)
    }

    val getMyConnectionsUseCase: GetMyConnectionsUseCase by lazy {
        GetMyConnectionsUseCase(authRepository)
    }

    private val appDatabase: AppDatabase by lazy {
        val context = appContext ?: throw IllegalStateException("DependenciesProvider must be initialized with context.")
        AppDatabase.getDatabase(context)
    }

    /**
     * Uses the same API service as the auth repository, so chat calls go through the same client
     * that attaches the stored token.
     */
    val chatRepository: ChatRepository by lazy {
        ChatRepositoryImpl(
            appDatabase.chatMessageDao(),
            authApiService
        )
    }
}
