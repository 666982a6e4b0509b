package com.pelnobex.evrovel.beacon

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.pelnobex.evrovel.codegen.NativeEvroVelBeaconSpec
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.Locale
import java.util.UUID
import kotlin.math.pow

@ReactModule(name = EvroVelBeaconModule.NAME)
class EvroVelBeaconModule(
    private val reactContext: ReactApplicationContext,
) : NativeEvroVelBeaconSpec(reactContext) {
    companion object {
        const val NAME = "EvroVelBeacon"

        private const val APPLE_COMPANY_ID = 0x004C
        private const val UNKNOWN_DISTANCE_METERS = 999.0
        private const val IBEACON_DATA_LENGTH = 23
        private const val IBEACON_PREFIX_FIRST_BYTE = 0x02
        private const val IBEACON_PREFIX_SECOND_BYTE = 0x15

        private const val EVENT_BLUETOOTH_STATE_DID_CHANGE = "bluetoothStateDidChange"
        private const val EVENT_BEACONS_DID_RANGE = "beaconsDidRange"

        private const val BLUETOOTH_STATE_POWERED_ON = "PoweredOn"
        private const val BLUETOOTH_STATE_POWERED_OFF = "PoweredOff"
        private const val BLUETOOTH_STATE_RESETTING = "Resetting"
        private const val BLUETOOTH_STATE_UNAUTHORIZED = "Unauthorized"
        private const val BLUETOOTH_STATE_UNSUPPORTED = "Unsupported"
        private const val BLUETOOTH_STATE_UNKNOWN = "Unknown"

        private const val PROXIMITY_IMMEDIATE = "immediate"
        private const val PROXIMITY_NEAR = "near"
        private const val PROXIMITY_FAR = "far"
        private const val PROXIMITY_UNKNOWN = "unknown"

        private const val ERROR_UNSUPPORTED = "unsupported"
        private const val ERROR_UNAUTHORIZED = "unauthorized"
        private const val ERROR_INVALID_UUID = "invalid_uuid"
    }

    /**
     * The same distance value is sent as both "accuracy" and "distance" in ranging events.
     */
    private data class ParsedBeacon(
        val uuid: String,
        val major: Int,
        val minor: Int,
        val rssi: Int,
        val distance: Double,
        val proximity: String,
    )

    private val bluetoothManager: BluetoothManager? =
        reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    private var listenerCount = 0
    private var hasActiveScan = false
    private var bluetoothStateReceiverRegistered = false
    private var bluetoothLeScanner: BluetoothLeScanner? = null
    /**
     * Holds trimmed, uppercase UUID strings so they compare equal to the uppercase form produced
     * by bytesToUuid. Synchronised: ranging changes it on the bridge thread while scan results
     * and Bluetooth state changes read it on the main thread.
     */
    private val activeUuids: MutableSet<String> = Collections.synchronizedSet(linkedSetOf())

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) {
                return
            }

            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            val stateName = bluetoothStateName(state)
            emitEvent(EVENT_BLUETOOTH_STATE_DID_CHANGE, stateName)

            // Scanning resumes on power-on only when UUIDs are still being ranged.
            if (stateName == BLUETOOTH_STATE_POWERED_ON && activeUuids.isNotEmpty()) {
                ensureScanStarted()
            }

            // Any state other than on, including turning on or off, stops the scan.
            if (stateName != BLUETOOTH_STATE_POWERED_ON) {
                stopScanIfRunning()
            }
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handleScanResult(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            for (result in results) {
                handleScanResult(result)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e(NAME, "BLE scan failed with error code $errorCode")
        }
    }

    /**
     * Registration also runs in initialize(); the registered flag makes the second call a no-op.
     */
    init {
        registerBluetoothStateReceiverIfNeeded()
    }

    override fun getName(): String = NAME

    override fun initialize() {
        super.initialize()
        registerBluetoothStateReceiverIfNeeded()
    }

    /**
     * The scan is stopped before the receiver is removed, and the UUID set is cleared so no stale
     * UUIDs remain tracked.
     */
    override fun invalidate() {
        stopScanIfRunning()
        unregisterBluetoothStateReceiverIfNeeded()
        activeUuids.clear()
        super.invalidate()
    }

    override fun addListener(eventType: String) {
        listenerCount += 1
    }

    override fun removeListeners(count: Double) {
        // The count is clamped so it never goes below zero.
        listenerCount = maxOf(0, listenerCount - count.toInt())
    }

    override fun startRangingForUuids(uuids: ReadableArray, promise: Promise) {
        if (!isBluetoothLeSupported()) {
            promise.reject(ERROR_UNSUPPORTED, "Bluetooth LE is not supported on this device")
            return
        }

        if (!hasBluetoothScanPermission()) {
            promise.reject(ERROR_UNAUTHORIZED, "Bluetooth scan permission is not granted")
            return
        }

        // Each UUID is added as soon as it validates, so UUIDs before a rejected one stay in the
        // active set.
        for (index in 0 until uuids.size()) {
            // Normalised the same way as in stopRangingForUuids so add and remove match.
            val uuid = uuids.getString(index)?.trim()?.uppercase(Locale.US)
            if (uuid.isNullOrEmpty()) {
                promise.reject(ERROR_INVALID_UUID, "Invalid beacon UUID at index $index")
                return
            }

            try {
                // Parsing is used only for validation; the stored value is the normalised input
                // string.
                UUID.fromString(uuid)
            } catch (_: IllegalArgumentException) {
                promise.reject(ERROR_INVALID_UUID, "Invalid beacon UUID: $uuid")
                return
            }

            activeUuids.add(uuid)
        }

        Log.i(NAME, "Starting Android beacon ranging for UUIDs: $activeUuids")
        // If a scan is already running this does nothing; new UUIDs take effect because filtering
        // happens per result.
        ensureScanStarted()
        promise.resolve(null)
    }

    override fun stopRangingForUuids(uuids: ReadableArray, promise: Promise) {
        for (index in 0 until uuids.size()) {
            val uuid = uuids.getString(index)?.trim()?.uppercase(Locale.US)
            if (!uuid.isNullOrEmpty()) {
                activeUuids.remove(uuid)
            }
        }

        // The scan keeps running while any UUID remains tracked.
        if (activeUuids.isEmpty()) {
            stopScanIfRunning()
        }

        promise.resolve(null)
    }

    override fun getBluetoothState(promise: Promise) {
        promise.resolve(currentBluetoothState())
    }

    private fun registerBluetoothStateReceiverIfNeeded() {
        if (bluetoothStateReceiverRegistered || !isBluetoothSupported()) {
            return
        }

        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // The overload taking an export flag exists only from API 33; the receiver is not exported
        // to other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.registerReceiver(bluetoothStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            reactContext.registerReceiver(bluetoothStateReceiver, filter)
        }

        bluetoothStateReceiverRegistered = true
    }

    private fun unregisterBluetoothStateReceiverIfNeeded() {
        if (!bluetoothStateReceiverRegistered) {
            return
        }

        reactContext.unregisterReceiver(bluetoothStateReceiver)
        bluetoothStateReceiverRegistered = false
    }

    private fun ensureScanStarted() {
        if (hasActiveScan || activeUuids.isEmpty()) {
            return
        }

        if (!hasBluetoothScanPermission()) {
            Log.w(NAME, "Skipping Android beacon scan start because BLUETOOTH_SCAN is not granted")
            return
        }

        val adapter = bluetoothManager?.adapter
        if (adapter == null) {
            Log.w(NAME, "Skipping Android beacon scan start because Bluetooth adapter is unavailable")
            return
        }

        if (currentBluetoothState() != BLUETOOTH_STATE_POWERED_ON) {
            Log.i(NAME, "Skipping Android beacon scan start because Bluetooth is not powered on")
            return
        }

        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            Log.w(NAME, "Skipping Android beacon scan start because BluetoothLeScanner is unavailable")
            return
        }

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        bluetoothLeScanner = scanner
        // No scan filters are passed, so every advertisement arrives here and UUID matching
        // happens in handleScanResult.
        scanner.startScan(null, settings, scanCallback)
        hasActiveScan = true
    }

    private fun stopScanIfRunning() {
        if (!hasActiveScan) {
            return
        }

        // On API 31+ stopScan needs BLUETOOTH_SCAN; if it was revoked the call is skipped, but
        // local state is still reset.
        if (hasBluetoothScanPermission()) {
            bluetoothLeScanner?.stopScan(scanCallback)
        }

        bluetoothLeScanner = null
        hasActiveScan = false
    }

    private fun handleScanResult(result: ScanResult) {
        // Each matching result is emitted as its own event holding a one-beacon array.
        val beacon = parseIBeacon(result) ?: return
        if (!activeUuids.contains(beacon.uuid)) {
            return
        }

        val beaconMap = Arguments.createMap().apply {
            putString("uuid", beacon.uuid)
            putInt("major", beacon.major)
            putInt("minor", beacon.minor)
            putInt("rssi", beacon.rssi)
            putString("proximity", beacon.proximity)
            putDouble("accuracy", beacon.distance)
            putDouble("distance", beacon.distance)
        }

        val event = Arguments.createMap().apply {
            putMap("region", Arguments.createMap().apply {
                putString("identifier", beacon.uuid)
                putString("uuid", beacon.uuid)
            })
            putArray("beacons", Arguments.createArray().apply {
                pushMap(beaconMap)
            })
        }

        emitEvent(EVENT_BEACONS_DID_RANGE, event)
    }

    // iBeacon payload: 2-byte prefix, 16-byte UUID, 2-byte major, 2-byte minor, 1-byte calibrated power.
    private fun parseIBeacon(result: ScanResult): ParsedBeacon? {
        val record = result.scanRecord ?: return null
        val manufacturerData = record.getManufacturerSpecificData(APPLE_COMPANY_ID) ?: return null
        // Needs 23 bytes: 2 prefix + 16 UUID + 2 major + 2 minor + 1 power.
        if (manufacturerData.size < IBEACON_DATA_LENGTH) {
            return null
        }

        if (manufacturerData[0] != IBEACON_PREFIX_FIRST_BYTE.toByte() ||
            manufacturerData[1] != IBEACON_PREFIX_SECOND_BYTE.toByte()
        ) {
            return null
        }

        val uuidBytes = manufacturerData.copyOfRange(2, 18)
        // Bytes are masked to unsigned before combining, e.g. 0x01, 0x2C gives 300.
        val major = ((manufacturerData[18].toInt() and 0xFF) shl 8) or
            (manufacturerData[19].toInt() and 0xFF)
        val minor = ((manufacturerData[20].toInt() and 0xFF) shl 8) or
            (manufacturerData[21].toInt() and 0xFF)
        // Kept signed: the byte is a negative dBm value, e.g. 0xC5 gives -59.
        val calibratedPower = manufacturerData[22].toInt()
        val rssi = result.rssi
        val distance = estimateDistance(calibratedPower, rssi)

        return ParsedBeacon(
            uuid = bytesToUuid(uuidBytes),
            major = major,
            minor = minor,
            rssi = rssi,
            distance = distance,
            proximity = proximityName(distance),
        )
    }

    private fun bytesToUuid(bytes: ByteArray): String {
        // The first 8 bytes form the most significant half of the UUID.
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val high = buffer.long
        val low = buffer.long
        return UUID(high, low).toString().uppercase(Locale.US)
    }

    // Estimates distance in meters from the ratio of RSSI to the calibrated transmit power.
    private fun estimateDistance(calibratedPower: Int, rssi: Int): Double {
        // A zero reading gives the 999 m sentinel, which proximityName reports as unknown.
        if (rssi == 0 || calibratedPower == 0) {
            return UNKNOWN_DISTANCE_METERS
        }

        // Both values are negative dBm, so the ratio is positive. With power -59: rssi -59 gives
        // ratio 1.0 and about 1.01 m; rssi -50 gives 0.847^10, about 0.19 m; rssi -70 gives 1.186,
        // about 3.47 m.
        val ratio = rssi.toDouble() / calibratedPower.toDouble()
        return if (ratio < 1.0) {
            ratio.pow(10.0)
        } else {
            (0.89976 * ratio.pow(7.7095)) + 0.111
        }
    }

    private fun proximityName(distance: Double): String = when {
        // The sentinel and non-finite values map to unknown; otherwise below 1 m is immediate,
        // below 3 m is near, and the rest is far.
        distance >= UNKNOWN_DISTANCE_METERS || distance.isNaN() || distance.isInfinite() -> PROXIMITY_UNKNOWN
        distance < 1.0 -> PROXIMITY_IMMEDIATE
        distance < 3.0 -> PROXIMITY_NEAR
        else -> PROXIMITY_FAR
    }

    private fun currentBluetoothState(): String {
        // Reports unsupported when there is no adapter or the device lacks the LE feature.
        if (!isBluetoothSupported() || !isBluetoothLeSupported()) {
            return BLUETOOTH_STATE_UNSUPPORTED
        }

        // A missing adapter falls back to ERROR, which maps to Unknown.
        val adapterState = bluetoothManager?.adapter?.state ?: BluetoothAdapter.ERROR
        return bluetoothStateName(adapterState)
    }

    private fun bluetoothStateName(state: Int): String = when (state) {
        BluetoothAdapter.STATE_ON -> BLUETOOTH_STATE_POWERED_ON
        BluetoothAdapter.STATE_OFF -> BLUETOOTH_STATE_POWERED_OFF
        // Transitional states are both reported as Resetting.
        BluetoothAdapter.STATE_TURNING_ON,
        BluetoothAdapter.STATE_TURNING_OFF -> BLUETOOTH_STATE_RESETTING
        else -> BLUETOOTH_STATE_UNKNOWN
    }

    private fun isBluetoothSupported(): Boolean = bluetoothManager?.adapter != null

    private fun isBluetoothLeSupported(): Boolean {
        return reactContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }

    private fun hasBluetoothScanPermission(): Boolean {
        // Before API 31 there is no runtime BLUETOOTH_SCAN permission, so this check always
        // passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true
        }

        return ContextCompat.checkSelfPermission(
            reactContext,
            Manifest.permission.BLUETOOTH_SCAN,
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun emitEvent(eventName: String, data: Any?) {
        // With no active React instance the event is dropped, not queued.
        if (!reactContext.hasActiveReactInstance()) {
            return
        }

        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, data)
    }
}
