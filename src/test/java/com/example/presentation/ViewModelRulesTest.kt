/*
 * Checks LoginViewModel's rules for the mobile number and OtpVerificationViewModel's resend timer,
 * with DependenciesProvider initialised before each test. The timer test swaps Main for a
 * StandardTestDispatcher, so virtual time moves only when the test advances its scheduler, and it
 * restores Main afterwards.
 */
package com.example.presentation

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.di.DependenciesProvider
import com.example.presentation.login.LoginViewModel
import com.example.presentation.otp.OtpVerificationViewModel
import com.example.smsTextFor
import com.example.stubsRunDir
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        DependenciesProvider.init(app)
    }

    @Test
    fun loginRulesFilterCapAndRefuseInOrder() {
        val vm = LoginViewModel()
        // The callback throws if it is called, so an empty number must be refused before anything
        // is sent.
        vm.requestOtp { throw AssertionError("an empty number must not be sent") }
        assertEquals("لطفا شماره موبایل خود را وارد نمایید.", vm.errorMessage.value)

        // Non-digits are dropped, so 0812-345-6789 becomes 08123456789: eleven digits, but with
        // the wrong prefix.
        vm.updateMobile("0812-345-6789")
        assertEquals("08123456789", vm.mobile.value)
        assertFalse(vm.validateMobile())
        assertEquals("شماره موبایل باید با ۰۹ شروع شود.", vm.errorMessage.value)

        // Ten digits pass the prefix rule and fail on length.
        vm.updateMobile("0912345678")
        assertFalse(vm.validateMobile())
        assertEquals("شماره موبایل باید دقیقاً ۱۱ رقم باشد.", vm.errorMessage.value)

        // Twelve digits are dropped whole; typing clears the message.
        vm.updateMobile("091234567890")
        // The twelve-digit input is refused, so the earlier ten-digit value stays.
        assertEquals("0912345678", vm.mobile.value)
        // 0912 345 6789 filters to 09123456789, which passes both rules.
        vm.updateMobile("0912 345 6789")
        assertNull(vm.errorMessage.value)
        assertTrue(vm.validateMobile())
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun resendUnlocksAfter120SecondsAndRestartsTheTimer() {
        val main = StandardTestDispatcher()
        Dispatchers.setMain(main)
        try {
            val mobile = "09120000010"
            // Deleting the outbox file means any SMS found at the end was sent by this test.
            File(stubsRunDir, "sms/$mobile.txt").delete()
            val vm = OtpVerificationViewModel(app)
            // After 119 s the timer shows 1; the extra millisecond is needed because advanceTimeBy
            // leaves unrun any task that is due exactly at the end time.
            main.scheduler.advanceTimeBy(119_001)
            assertEquals(1, vm.timerSeconds.value)
            // A resend while the timer is running does nothing: resend stays locked and no request
            // is loading.
            vm.resendOtp(mobile)
            main.scheduler.runCurrent()
            assertFalse(vm.canResend.value)
            assertFalse("locked resend must send nothing", vm.isLoading.value)

            // One more second brings the timer to 0, which unlocks resend.
            main.scheduler.advanceTimeBy(1_000)
            main.scheduler.runCurrent()
            assertTrue(vm.canResend.value)
            vm.resendOtp(mobile)
            // The request runs on OkHttp's threads; its result comes back through the test Main.
            val deadline = System.currentTimeMillis() + 20_000
            // Calling runCurrent in the loop delivers the result posted to the test Main; the loop
            // stops once resend locks again, or after 20 s.
            while (vm.canResend.value && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                main.scheduler.runCurrent()
            }
            assertFalse(vm.canResend.value)
            // A successful resend locks resend again and restarts the timer at 120.
            assertEquals(120, vm.timerSeconds.value)
            assertTrue(smsTextFor(mobile).contains("CDNS"))
        } finally {
            // Resetting Main keeps the test dispatcher from carrying over into other tests.
            Dispatchers.resetMain()
        }
    }
}
