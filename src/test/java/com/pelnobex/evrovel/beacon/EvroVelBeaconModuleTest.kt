/*
 * Tests the beacon module against Robolectric's Bluetooth shadows. Each test starts with LE
 * supported, the scan permission granted and the adapter on, then builds the module through a
 * fresh ReactRuntime. Advertisements are fed straight into the single scan callback that the
 * module registered, and state changes are both set on the adapter shadow and broadcast, so the
 * module sees them whether it asks the adapter or listens. Emitted events are read back from the
 * runtime's record of what JS received.
 */
package com.pelnobex.evrovel.beacon

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.facebook.react.ReactRuntime
import com.facebook.react.ReactRuntime.JsPromise
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class EvroVelBeaconModuleTest {
    private lateinit var runtime: ReactRuntime
    private lateinit var beacon: EvroVelBeaconModule
    private val application get() = RuntimeEnvironment.getApplication()
    private val adapter get() =
        (application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val scanner get() = shadowOf(adapter.bluetoothLeScanner)

    @Before
    fun start() {
        // All three conditions must hold before the module is built; the tests then remove them
        // one at a time to reach each rejection.
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        runtime = ReactRuntime()
        beacon = runtime.module("EvroVelBeacon") as EvroVelBeaconModule
    }

    /**
     * Results are read as soon as this returns, so these module calls must settle without the
     * looper being run.
     */
    private fun call(method: (JsPromise) -> Unit) = JsPromise().also(method)

    private fun startRanging(vararg uuids: String) =
        call { beacon.startRangingForUuids(JavaOnlyArray.of(*uuids), it) }

    private fun bluetoothState() = call { beacon.getBluetoothState(it) }.value

    /** An advertisement of an iBeacon with calibrated power -59, heard at -59 dBm. */
    private fun advertise(uuid: String, major: Int, minor: Int) {
        val id = UUID.fromString(uuid)
        // 27 bytes: six header bytes, the UUID as two big-endian longs, major and minor as
        // big-endian shorts, then the calibrated power; the first byte, 26, equals the count of
        // bytes after it.
        val frame = ByteBuffer.allocate(27)
            .put(byteArrayOf(26, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15))
            .putLong(id.mostSignificantBits).putLong(id.leastSignificantBits)
            .putShort(major.toShort()).putShort(minor.toShort()).put((-59).toByte())
            .array()
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // The heard rssi of -59 equals the calibrated power, the case the test expects to give a
        // distance of about 1 m.
        val result = ScanResult(device, ScanRecord.parseFromBytes(frame), -59, 0L)
        // single() fails the test unless the module registered exactly one scan callback.
        scanner.scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
    }

    private fun broadcastState(state: Int) {
        // Setting the adapter first keeps it in step with the broadcast; the looper is idled so
        // the broadcast is delivered before the test checks.
        shadowOf(adapter).setState(state)
        application.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state),
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun events(name: String) = runtime.events.filter { it.name == name }.map { it.data }

    @Test
    fun rangingTurnsEachMatchingIBeaconIntoAnEvent() {
        assertTrue(startRanging(UUID_A).settled)
        // Starting settles at once and runs exactly one LE scan.
        assertEquals(1, scanner.activeScans.size)

        advertise(UUID_A, 300, 7)
        // An advertisement for a UUID that is not ranged gives no event, so exactly one
        // beaconsDidRange arrives.
        advertise(UUID_B, 300, 7)

        val ranged = events("beaconsDidRange").single() as ReadableMap
        val found = ranged.getArray("beacons")!!.getMap(0)!!
        // The UUID comes back uppercased.
        assertEquals(UUID_A.uppercase(), found.getString("uuid"))
        assertEquals(300, found.getInt("major"))
        assertEquals(7, found.getInt("minor"))
        assertEquals(-59, found.getInt("rssi"))
        assertEquals("near", found.getString("proximity"))
        // With rssi equal to the calibrated power of -59 the module must report near, at 1.01 m
        // within 0.01, and accuracy must carry the same number.
        assertEquals(1.01, found.getDouble("distance"), 0.01)
        assertEquals(found.getDouble("distance"), found.getDouble("accuracy"), 0.0)

        call { beacon.stopRangingForUuids(JavaOnlyArray.of(UUID_A), it) }
        // Stopping the only ranged UUID stops the scan altogether.
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun rangingRejectsWithoutLeOrPermissionAndForABadUuid() {
        // Conditions are removed one by one while an earlier failure still holds: the bad UUID is
        // rejected with LE and permission in place.
        assertEquals("invalid_uuid", startRanging("not-a-uuid").code)
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        assertEquals("unauthorized", startRanging(UUID_A).code)
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        // With both LE and the permission missing the code is unsupported, so LE support is
        // checked before the permission.
        assertEquals("unsupported", startRanging(UUID_A).code)
        // None of the rejected starts left a scan running.
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun bluetoothStateFollowsTheAdapterAndStopsAndResumesRanging() {
        assertEquals("PoweredOn", bluetoothState())
        startRanging(UUID_A)

        // Adapter states map to the names JS sees: ON to PoweredOn, OFF to PoweredOff, TURNING_ON
        // to Resetting.
        broadcastState(BluetoothAdapter.STATE_OFF)
        assertEquals("PoweredOff", bluetoothState())
        // Turning off stops the scan, but the ranged UUID is kept: turning on again restarts one
        // scan with no new startRanging call.
        assertTrue(scanner.activeScans.isEmpty())
        broadcastState(BluetoothAdapter.STATE_TURNING_ON)
        assertEquals("Resetting", bluetoothState())
        broadcastState(BluetoothAdapter.STATE_ON)
        assertEquals(1, scanner.activeScans.size)
        // One bluetoothStateDidChange per broadcast, in order, carrying the same names that
        // getBluetoothState returns.
        assertEquals(listOf("PoweredOff", "Resetting", "PoweredOn"), events("bluetoothStateDidChange"))

        // The adapter is still on here, so missing LE support must outweigh the adapter state.
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        assertEquals("Unsupported", bluetoothState())
    }

    private companion object {
        const val UUID_A = "e2c56db5-dffb-48d2-b060-d0f5a71096e0"
        const val UUID_B = "f7826da6-4fa2-4e98-8024-bc5b71e0893e"
    }
}
