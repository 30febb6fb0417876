package com.galsatia.hf

import android.os.Looper
import com.galsatia.hf.http.HttpClient
import com.galsatia.hf.server.StubServer
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app under Robolectric against the stand-in server of stubs/server, started before the
 * application is created and seeded anew after each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            StubServer.start()
        }
    }

    @After
    fun resetServer() {
        StubServer.start().reset()
    }

    /** Runs the main looper until no request is under way and nothing is left to run. */
    fun settle() {
        val dispatcher = HttpClient.instance.client().dispatcher()
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (dispatcher.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle) {
                return
            }
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("requests still under way after 10 s")
    }

    /** Settles again and again until [done] holds, for work that runs off the main looper. */
    fun settleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            settle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met after 10 s")
            Thread.sleep(10)
        }
    }
}
