/*
 * Drives the secure web sign-in module through a fresh ReactRuntime per test, standing in for the
 * browser: open starts a session, redirect delivers a URL to MainActivity as the browser's return
 * would, and idle runs the main looper, advancing its clock where the module waits. The tests pin
 * down which URLs are accepted, that only a redirect matching the callback settles a session, that
 * one session runs at a time, and that resume without a redirect, cancel and teardown each reject
 * a pending session with E_USER_CANCEL.
 */
package com.evrovel.securewebauth

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.evrovel.MainActivity
import com.facebook.react.ReactRuntime
import com.facebook.react.ReactRuntime.JsPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EvroVelSecureWebAuthModuleTest {
  private lateinit var runtime: ReactRuntime
  private lateinit var auth: EvroVelSecureWebAuthModule

  @Before
  fun start() {
    runtime = ReactRuntime()
    auth = runtime.module("EvroVelSecureWebAuth") as EvroVelSecureWebAuthModule
  }

  /**
   * Runs whatever the main looper has due within millis of looper time; the default 0 runs only
   * what is already due, so work the module posts is done before a promise is checked.
   */
  private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  private fun open(authUrl: String = AUTH_URL, callback: String = CALLBACK) =
    JsPromise().also {
      auth.open(authUrl, callback, false, it)
      idle()
    }

  /** The browser's redirect to the callback scheme, which comes back to MainActivity. */
  private fun redirect(url: String) {
    // Delivered through the React context's onNewIntent, the path by which React Native hands
    // MainActivity's new intents to modules.
    runtime.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    idle()
  }

  @Test
  fun openLaunchesTheTabAndResolvesWithTheMatchingCallbackOnly() {
    val promise = open()

    // The tab is started from MainActivity, so it is read from the activity's shadow, unlike
    // AppLauncher's start from the application.
    val tab = shadowOf(runtime.activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, tab.action)
    assertEquals(Uri.parse(AUTH_URL), tab.data)
    // Same scheme but another host and path: not the callback, so the promise must stay pending.
    redirect("evrovel://other/callback")
    assertFalse(promise.settled)
    // A callback with a query still matches, and the promise resolves with the whole URL, query
    // included.
    redirect("$CALLBACK?code=123")
    assertEquals("$CALLBACK?code=123", promise.value)
  }

  @Test
  fun openRejectsBadUrlsASecondSessionAndNoActivity() {
    // Plain http is refused for the sign-in page.
    assertEquals("E_INVALID_URL", open(authUrl = "http://login.example.com/authorize").code)
    // A callback must be a custom scheme or https on the default port; http and https with an
    // explicit port 8443 are both refused.
    assertEquals("E_UNSUPPORTED_CALLBACK", open(callback = "http://example.com/cb").code)
    assertEquals("E_UNSUPPORTED_CALLBACK", open(callback = "https://example.com:8443/cb").code)

    // Each rejected open above settled at once and left no session pending, so this one can start.
    val first = open()
    // A second open while the first is pending is rejected and leaves the first untouched.
    assertEquals("E_AUTH_IN_PROGRESS", open().code)
    assertFalse(first.settled)
    redirect(CALLBACK)
    assertEquals(CALLBACK, first.value)

    // onHostDestroy clears the context's current activity, leaving open nothing to start the tab
    // from.
    runtime.context.onHostDestroy()
    assertEquals("E_NO_ACTIVITY", open().code)
  }

  @Test
  fun resumeWithoutCallbackRejectsOnceTheGracePasses() {
    val cancelled = open()
    // Resume with no redirect counts as the user closing the tab, but only after a 2000 ms grace:
    // at 1999 ms the promise is still pending, at 2000 it is rejected.
    runtime.resume()
    idle(1999)
    assertFalse(cancelled.settled)
    idle(1)
    assertEquals("E_USER_CANCEL", cancelled.code)

    val signedIn = open()
    runtime.resume()
    redirect(CALLBACK)
    // A redirect inside the grace settles the session, and the later timer must not settle it
    // again, which JsPromise would throw on.
    idle(2000)
    assertEquals(CALLBACK, signedIn.value)
  }

  @Test
  fun cancelRejectsThePendingSessionAndBringsTheAppBack() {
    val session = open()
    // Drains the tab's intent so that the next started activity read below is the one cancel
    // starts.
    shadowOf(runtime.activity).nextStartedActivity
    val cancel = JsPromise()
    auth.cancel(cancel)
    idle()

    assertEquals("E_USER_CANCEL", session.code)
    assertEquals(true, cancel.value)
    val back = shadowOf(runtime.activity).nextStartedActivity
    assertEquals(ComponentName(runtime.activity, MainActivity::class.java), back.component)
    // CLEAR_TOP with SINGLE_TOP brings the existing MainActivity back over the tab instead of
    // stacking a new instance.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, back.flags)

    val nothingPending = JsPromise()
    auth.cancel(nothingPending)
    idle()
    // With nothing pending, cancel resolves false rather than rejecting.
    assertEquals(false, nothingPending.value)

    val invalidated = open()
    // Teardown invalidates every built module, which must reject the pending session as a user
    // cancel.
    runtime.destroy()
    idle()
    assertEquals("E_USER_CANCEL", invalidated.code)
  }

  @Test
  fun isSupportedAcceptsCustomSchemesAndHttpsOnTheDefaultPort() {
    assertTrue(auth.isSupported("evrovel://x"))
    assertTrue(auth.isSupported("https://example.com/cb"))
    assertFalse(auth.isSupported("http://example.com"))
    assertFalse(auth.isSupported("https://example.com:8443/cb"))
    // An empty string is refused rather than throwing.
    assertFalse(auth.isSupported(""))
  }

  private companion object {
    /**
     * Uses https, since an http sign-in page is rejected.
     */
    const val AUTH_URL = "https://login.example.com/authorize?client_id=a"
    const val CALLBACK = "evrovel://auth/callback"
  }
}
