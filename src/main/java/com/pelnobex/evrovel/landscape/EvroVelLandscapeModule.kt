package com.pelnobex.evrovel.landscape

import android.app.Activity
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.pelnobex.evrovel.codegen.NativeEvroVelLandscapeSpec

/**
 * Android Landscape Detection Module:
 * Detects sustained landscape orientation using the rotation vector sensor.
 * Uses the gravity projection onto the device's "right" axis to determine
 * if the phone is held perpendicular to the floor, with hysteresis to
 * prevent rapid toggling and a sustained-hold timer to reject transients.
 * 
 * The device MUST be held in landscape for at least SUSTAINED_DURATION_MS
 * before the event fires. Only fires once per monitoring session.
 */
@ReactModule(name = EvroVelLandscapeModule.NAME)
class EvroVelLandscapeModule(private val reactContext: ReactApplicationContext) : 
  NativeEvroVelLandscapeSpec(reactContext), SensorEventListener {

  companion object {
    const val NAME = "EvroVelLandscape"
    private const val TAG = "CMLandscape"
    private const val EVENT_SUSTAINED_LANDSCAPE = "sustainedLandscapeDetected"

    // How long the device must be held in landscape before we fire the event
    private const val SUSTAINED_DURATION_MS = 250L

    // Low-pass filter coefficient (0–1, lower = more smoothing)
    private const val LOW_PASS_ALPHA = 0.15f

    // Angle thresholds with hysteresis
    // At 90° rotation, gravity projects fully onto right axis (~9.8 m/s²)
    private const val LANDSCAPE_ARM_DEGREES = 60.0f   // Angle to arm detection
    /**
     * Keep this below the arm angle. Between 40° and 60° the armed state holds, so small wobbles
     * near one threshold cannot toggle it.
     */
    private const val PORTRAIT_DISARM_DEGREES = 40.0f // Angle to disarm (must be lower)

    // Gravity threshold to reject flat/face-up/face-down
    private const val FLAT_GRAVITY_Z_THRESHOLD = 8.0f // m/s²
  }

  private val sensorManager: SensorManager? =
    reactContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

  private var rotationVectorSensor: Sensor? = null
  private var isMonitoring = false
  private var hasEmitted = false
  private var listenerCount = 0
  private var lifecycleCallbacksRegistered = false

  // Reusable array to avoid GC pressure
  private val rotationMatrix = FloatArray(9)

  // Low-pass filter state
  private var filteredRollDeg = 0f
  private var hasFilteredValue = false

  // Timer state
  private var isLandscapeArmed = false
  private var landscapeArmedAtMs = 0L

  /**
   * Assumes the application context is an Application, which is needed to register lifecycle
   * callbacks.
   */
  private val application: Application
    get() = reactContext.applicationContext as Application

  override fun getName() = NAME

  override fun initialize() {
    super.initialize()
    // A null sensor makes startMonitoring return before isMonitoring is set, so a later
    // stopMonitoring does nothing.
    rotationVectorSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
  }

  override fun invalidate() {
    stopMonitoringInternal()
    super.invalidate()
  }

  override fun addListener(eventType: String) { listenerCount++ }
  override fun removeListeners(count: Double) {
    // Clamped at zero so that extra removals cannot push the count negative and silence every
    // later event.
    listenerCount = maxOf(0, listenerCount - count.toInt())
  }

  // ============ MONITORING ============
  override fun startMonitoring() {
    // Repeated starts keep the running session and never register the lifecycle callbacks twice.
    if (isMonitoring) return

    if (rotationVectorSensor == null) {
      Log.w(TAG, "Rotation vector sensor not available on this device")
      return
    }

    Log.i(TAG, "Starting landscape monitoring")
    isMonitoring = true
    // Resetting here lets each new session emit once more and seed the filter from its first
    // reading.
    hasEmitted = false

    hasFilteredValue = false
    filteredRollDeg = 0f
    isLandscapeArmed = false
    landscapeArmedAtMs = 0L

    registerSensorListener()

    application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    lifecycleCallbacksRegistered = true
  }

  override fun stopMonitoring() {
    stopMonitoringInternal()
  }

  private fun stopMonitoringInternal() {
    // Stopping twice, or stopping without a start, does nothing, so invalidate can always call
    // this.
    if (!isMonitoring) return

    Log.i(TAG, "Stopping landscape monitoring")
    isMonitoring = false

    unregisterSensorListener()

    if (lifecycleCallbacksRegistered) {
      application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
      lifecycleCallbacksRegistered = false
    }
  }

  private fun registerSensorListener() {
    rotationVectorSensor?.let { sensor ->
      sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
    }
  }

  private fun unregisterSensorListener() {
    sensorManager?.unregisterListener(this)
  }

  // ============ SENSOR CALLBACK ============
  override fun onSensorChanged(event: SensorEvent) {
    // After the event has fired, readings are ignored until the next startMonitoring, even though
    // the listener stays registered.
    if (!isMonitoring || hasEmitted) return
    if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return

    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)

    // rotationMatrix Indices:
    // [0] [1] [2]
    // [3] [4] [5]
    // [6] [7] [8]
    
    // Index 8 is where Gravity is projected onto the device Z-axis (facing user)
    val gravityOnZ = rotationMatrix[8] * 9.81f

    // 8.0 / 9.81 ≈ 0.815 of gravity on Z means the device is within about 35° of flat. This resets
    // the arm timer but keeps the filter.
    if (kotlin.math.abs(gravityOnZ) > FLAT_GRAVITY_Z_THRESHOLD) {
      // Phone is mostly flat (face up on desk). Reset.
      isLandscapeArmed = false
      landscapeArmedAtMs = 0L
      return
    }

    // 1. Break the asymmetry in the XY plane
    // We take the absolute values so when flipped upside down, it evaluates as the same orientation
    val absComponentX = kotlin.math.abs(rotationMatrix[6])
    // Only the sign of [6] is used later, to pick the direction. The magnitudes give the angle,
    // e.g. X 0.5 and Y 0.866 give 30°.
    val absComponentY = kotlin.math.abs(rotationMatrix[7])

    // 2. Measure angle from Portrait (pure Y) to Landscape (pure X)
    // Portrait = 0°, Landscape = 90°
    val detectedTiltDeg = Math.toDegrees(
      kotlin.math.atan2(absComponentX.toDouble(), absComponentY.toDouble())
    ).toFloat()

    // 3. Apply Low-Pass Filter to the Angle
    if (!hasFilteredValue) {
      filteredRollDeg = detectedTiltDeg
      hasFilteredValue = true
    } else {
      // With the filter at 0 and a steady 90° reading, the values go 13.5, 25.0, and so on, and
      // pass 60° on the 7th reading.
      filteredRollDeg = (LOW_PASS_ALPHA * detectedTiltDeg) +
                        ((1f - LOW_PASS_ALPHA) * filteredRollDeg)
    }

    // 4. Hysteresis & Timer State Machine
    if (!isLandscapeArmed) {
      // State: Portrait. Wait for rotation past the arming threshold (e.g., 60°)
      if (filteredRollDeg > LANDSCAPE_ARM_DEGREES) {
        isLandscapeArmed = true
        // elapsedRealtime is monotonic, so a wall-clock change cannot shorten or stretch the hold.
        landscapeArmedAtMs = SystemClock.elapsedRealtime()
      }
    } else {
      // State: Landscape. Monitor for either hysteresis cancellation or success.
        if (filteredRollDeg < PORTRAIT_DISARM_DEGREES) {
            isLandscapeArmed = false
            landscapeArmedAtMs = 0L
        } else if (!hasEmitted) {
            // Elapsed time is only checked when a reading arrives, so the event fires at the first
            // reading at or after 250 ms.
            val elapsed = SystemClock.elapsedRealtime() - landscapeArmedAtMs
            if (elapsed >= SUSTAINED_DURATION_MS) {
                hasEmitted = true
                
                // rotationMatrix[6] > 0 means the top of the phone is pushed to the right (CW).
                // Camera aperture on top of phone is exiting to the user's left edge.
                val direction = if (rotationMatrix[6] > 0f) "LANDSCAPE-LEFT" else "LANDSCAPE-RIGHT"
                
                Log.i(TAG, "Sustained landscape detected: $direction (${elapsed}ms)")
                emitEvent(direction)
            }
        }
    }
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

  // ============ EVENT EMISSION ============
  private fun emitEvent(direction: String) {
    // hasEmitted is already set, so an event dropped for lack of listeners is not retried in this
    // session.
    if (listenerCount <= 0) return

    val eventData = Arguments.createMap().apply {
      putString("direction", direction)
    }

    try {
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_SUSTAINED_LANDSCAPE, eventData)
    } catch (e: Exception) {
      Log.e(TAG, "Failed to emit landscape event", e)
    }
  }

  // ============ LIFECYCLE CALLBACKS ============
  private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
      // Any activity's resume or pause toggles the sensor, so readings stop while the app is in
      // the background.
      if (isMonitoring) registerSensorListener()
    }
    override fun onActivityPaused(activity: Activity) {
      if (isMonitoring) unregisterSensorListener()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
  }
}
