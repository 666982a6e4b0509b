/*
 * Checks under Robolectric that MainApplication is the app that runs, that its host supplies React
 * Native's core package and then the five app packages in a fixed order, and that ReactRuntime
 * builds each app module by name. The other two tests drive the two modules defined in this app
 * directly: the cache clear is observed through a WebView shadow that records its argument, and
 * app launching through the shadow package manager and the application's record of started
 * activities.
 */
package com.evrovel

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.webkit.WebView
import com.evrovel.securewebauth.EvroVelSecureWebAuthPackage
import com.facebook.react.ReactRuntime
import com.facebook.react.ReactRuntime.JsPromise
import com.facebook.react.shell.MainReactPackage
import com.pelnobex.evrovel.beacon.EvroVelBeaconPackage
import com.pelnobex.evrovel.landscape.EvroVelLandscapePackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun hostRegistersEveryPackageAndBuildsEachAppModuleByName() {
    val runtime = ReactRuntime()

    assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
    // Order counts, not just membership: MainReactPackage first, then the app's own two packages,
    // then the three library packages.
    assertEquals(
      listOf(
        MainReactPackage::class, ClearWebViewCachePackage::class, AppLauncherPackage::class,
        EvroVelSecureWebAuthPackage::class, EvroVelBeaconPackage::class, EvroVelLandscapePackage::class,
      ),
      runtime.packages.map { it::class },
    )
    val appModules = listOf(
      "ClearWebViewCache", "AppLauncher", "EvroVelSecureWebAuth", "EvroVelBeacon", "EvroVelLandscape",
    )
    // containsAll leaves room for the names that the core package advertises as well.
    assertTrue(runtime.moduleNames().containsAll(appModules))
    for (name in appModules) {
      // Each name must yield a module whose getName matches, so a package that builds the wrong
      // module for a name fails here.
      assertEquals(name, runtime.module(name)!!.name)
    }
    // An unknown name gives null rather than throwing.
    assertNull(runtime.module("NoSuchModule"))
    // The runtime's resume must have made MainActivity the React context's current activity.
    assertSame(runtime.activity, runtime.context.currentActivity)
  }

  @Test
  @Config(shadows = [CacheRecordingWebView::class])
  fun clearWebViewCacheClearsTheCacheWithItsFiles() {
    val promise = JsPromise()
    // The flag lives in a companion object shared by every test, so it is reset before use; null
    // means clearCache was never called.
    CacheRecordingWebView.clearedWithFiles = null

    (ReactRuntime().module("ClearWebViewCache") as ClearWebViewCacheModule).clearWebViewCache(promise)
    // The module posts its work to the UI thread, which the test's main looper runs only when
    // idled; without this the promise would still be pending.
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(true, CacheRecordingWebView.clearedWithFiles)
    assertEquals(true, promise.value)
  }

  @Test
  fun appLauncherOpensAnInstalledAppAndRejectsAnUnknownPackage() {
    val launcher = ReactRuntime().module("AppLauncher") as AppLauncherModule
    val application = RuntimeEnvironment.getApplication()
    // A made-up app; without the main launcher intent filter the package manager would have no
    // launch intent for it.
    val mail = ComponentName("com.example.mail", "com.example.mail.MainActivity")
    shadowOf(application.packageManager).apply {
      addActivityIfNotPresent(mail)
      addIntentFilterForActivity(
        mail,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
      )
    }

    val opened = JsPromise()
    launcher.openApp("com.example.mail", opened)
    // The module starts from the application context, so the started intent is recorded on the
    // application's shadow, not an activity's.
    val started = shadowOf(application).nextStartedActivity
    assertEquals(mail, started.component)
    // The new-task flag must be set on the intent that was actually started.
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    assertEquals(true, opened.value)

    val unknown = JsPromise()
    launcher.openApp("com.example.none", unknown)
    assertEquals("E_APP_NOT_FOUND", unknown.code)
    // A rejected package starts nothing, so the queue of started activities is empty.
    assertNull(shadowOf(application).nextStartedActivity)
  }
}

/** Records how the WebView cache was last cleared. */
@Implements(WebView::class)
class CacheRecordingWebView : ShadowWebView() {
  /**
   * Replaces WebView.clearCache under this shadow, so the call only records its argument.
   */
  @Implementation
  override fun clearCache(includeDiskFiles: Boolean) {
    clearedWithFiles = includeDiskFiles
  }

  companion object {
    /**
     * Static so the test can read it without a handle on the WebView that the module makes for
     * itself.
     */
    var clearedWithFiles: Boolean? = null
  }
}
