/*
 * Tests the landscape module's sensor handling by adding a rotation-vector sensor to Robolectric's
 * sensor manager before the module is built, then feeding it readings every 50 ms of looper time.
 * The tests expect at most one sustainedLandscapeDetected event per monitoring session, naming
 * LEFT or RIGHT, once a roll has been held long enough; none without a JS listener or after stop;
 * and the sensor registration to follow the activity's pause and resume.
 */
package com.pelnobex.evrovel.landscape

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import com.facebook.react.ReactRuntime
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EvroVelLandscapeModuleTest {
  private lateinit var runtime: ReactRuntime
  private lateinit var landscape: EvroVelLandscapeModule
  private val sensorManager get() =
    RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
  private val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)

  @Before
  fun start() {
    shadowOf(sensorManager).addSensor(sensor)
    runtime = ReactRuntime()
    landscape = runtime.module("EvroVelLandscape") as EvroVelLandscapeModule
  }

  /** Readings of one rotation vector (x, y, z, w) every 50 ms for [millis] ms, the first at once. */
  private fun hold(rotation: FloatArray, millis: Long = 300) {
    // millis 300 gives seven readings at 0, 50, ... 300 ms; the clock moves 50 ms before every
    // reading after the first, so timers the module sets can fire in between.
    for (elapsed in 0..millis step 50) {
      if (elapsed > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
      val reading = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(rotation).build()
      shadowOf(sensorManager).sendSensorEventToListeners(reading)
    }
  }

  private fun directions() =
    runtime.events.filter { it.name == "sustainedLandscapeDetected" }
      .map { (it.data as ReadableMap).getString("direction") }

  @Test
  fun landscapeHeldFor250msGivesOneEventASessionWithItsDirection() {
    // Without a registered listener no event is sent, as the second test shows.
    landscape.addListener("sustainedLandscapeDetected")
    landscape.startMonitoring()
    hold(PORTRAIT)
    // Neither upright portrait nor flat counts as landscape.
    hold(FLAT)
    assertEquals(emptyList<String>(), directions())

    // Readings at 0, 50, 100, 150 and 200 ms: a roll held 200 ms is not yet long enough.
    hold(ROLLED_LEFT, 200)
    assertEquals(emptyList<String>(), directions())
    hold(ROLLED_LEFT)
    // The roll has now lasted 500 ms yet gave a single event, so one session reports once.
    assertEquals(listOf("LANDSCAPE-LEFT"), directions())

    landscape.stopMonitoring()
    // Stop then start begins a new session, which may report again.
    landscape.startMonitoring()
    hold(ROLLED_RIGHT)
    assertEquals(listOf("LANDSCAPE-LEFT", "LANDSCAPE-RIGHT"), directions())
  }

  @Test
  fun noEventWithoutAListenerOrAfterStop() {
    landscape.startMonitoring()
    hold(ROLLED_LEFT)
    // Readings taken before a listener existed are not replayed once one is added.
    landscape.addListener("sustainedLandscapeDetected")
    landscape.stopMonitoring()
    landscape.startMonitoring()
    landscape.stopMonitoring()
    // After the final stop, even a sustained roll with a listener gives nothing.
    hold(ROLLED_LEFT)
    assertEquals(emptyList<String>(), directions())
  }

  @Test
  fun pausingTheActivityPausesTheSensor() {
    landscape.startMonitoring()
    // The module itself is the registered sensor listener.
    assertTrue(shadowOf(sensorManager).hasListener(landscape, sensor))
    // The runtime's pause reaches the module through the React context's host pause, which must
    // unregister the sensor; resume must register it again.
    runtime.pause()
    assertFalse(shadowOf(sensorManager).hasListener(landscape, sensor))
    runtime.resume()
    assertTrue(shadowOf(sensorManager).hasListener(landscape, sensor))
  }

  private companion object {
    // Rotation vectors (x, y, z, w): upright portrait is 90° about the device's x axis; rolled
    // left and right add ±90° about its z axis; flat is no rotation.
    val PORTRAIT = floatArrayOf(0.70710677f, 0f, 0f, 0.70710677f)
    val FLAT = floatArrayOf(0f, 0f, 0f, 1f)
    val ROLLED_LEFT = floatArrayOf(0.5f, -0.5f, 0.5f, 0.5f)
    val ROLLED_RIGHT = floatArrayOf(0.5f, 0.5f, -0.5f, 0.5f)
  }
}
