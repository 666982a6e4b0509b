/*
 * Asserts nothing, so it fails only if the runtime cannot be built or no activity is current; its
 * output lists the running Application class, that activity and every advertised module name.
 */
package com.evrovel

import com.facebook.react.ReactRuntime
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as its host would (the README's start command): Android creates MainApplication
 * from the manifest, React Native takes its host's packages and MainActivity becomes the current
 * activity. Prints each module that the host registers. Its name keeps the plain test run off it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val runtime = ReactRuntime()
    println("${RuntimeEnvironment.getApplication().javaClass.name} started")
    // The !! throws when no activity is current, ending the run there.
    println("current activity: ${runtime.context.currentActivity!!.javaClass.name}")
    for (name in runtime.moduleNames()) {
      println("registered module: $name")
    }
  }
}
