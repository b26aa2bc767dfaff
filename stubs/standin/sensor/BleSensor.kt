/*
 * Stand-in for a Bluetooth LE colour sensor, a device these machines lack. It advertises under a
 * DeviceType's full name and answers the GATT protocol of its family through Robolectric's
 * Bluetooth shadows: type A (MINI, MINI2, PRO, PRO2, QC) answers scan requests with raw channel
 * counts, type B (MINI3, SPECTRO2, SPECTROL) answers command frames on its control point and
 * serves 31-value spectra. Every answer is computed from what it is sent and from its own state:
 * the sample under it, its LED, battery, power, parameters and temperatures.
 */
package standin.sensor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.app.Application
import android.content.Context
import android.content.Intent
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.internal.BluetoothLeService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class BleSensor(val type: DeviceType, val address: String, val serial: String) {
    /** Type A family: three raw channels per scan; the others are the spectral type B family. */
    val familyA = SensorModel.isTypeA(type)

    /** Reflectance of the sample under the sensor, 400 to 700 nm in 10 nm steps. */
    var sample = FloatArray(31) { 0.5f }
    /** Light leaking in, in raw counts (type A) or as the ambient flag of a scan (type B). */
    var ambientCounts = 0
    var note = ""
    var firmware = "v4.2.0"
    var hardware = "v1.1.0"
    var software = "v1.0.0"
    /** Firmware without the current spectral characteristics (SPECTRO2 legacy). */
    var legacy = false
    /** Its factory temperature, raw (1/16 °C), as made; parameters take it as the reference temperature. */
    val temperatureRaw: Short = 400
    /** Its present temperature, raw (1/16 °C): type A notifies it as the field temperature, type B reports it with each scan. */
    var presentTemperatureRaw: Short = temperatureRaw
        set(value) { field = value; notify(A_FIELD_TEMPERATURE, short(value)) }
    var led: Byte = 0
        private set
    var scanCount = 0
        private set
    /** Type B parameters by key; index 0 of each. */
    val parameters = SensorModel.parameters(type, temperatureRaw)

    var battery = 100
        set(value) { field = value; notify(BATTERY, byteArrayOf(value.toByte())) }
    var externalPower = false
        set(value) { field = value; notify(if (familyA) A_USB else B_POWER, byteArrayOf(if (value) 1 else 0)) }

    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val services = if (familyA) servicesA() else servicesB()

    /** Advertises once: running scans and those started later find this sensor; it answers their connections. */
    fun advertise(context: Context, name: String = type.fullName) {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice(address)
        val bytes = name.toByteArray()
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, (bytes.size + 1).toByte(), 0x09) + bytes)
        val result = ScanResult(device, record, -50, 0L)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Heard by the scans running now, and by those started later.
        for (scan in scanner.activeScans.toList())
            if (scan.scanFilters().isNullOrEmpty() || scan.scanFilters().any { it.matches(result) })
                scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        scanner.addScanResult(result)
        shadowOf(device).setGattConnectionInterceptor { connect(it) }
    }

    private fun connect(newGatt: BluetoothGatt) {
        parameters[0x2103] = note.toByteArray()
        val values = readableValues()
        services.forEach { s -> s.characteristics.forEach { c -> c.value = values[c.uuid] ?: c.value ?: byteArrayOf(0) } }
        gatt = newGatt
        val shadow = shadowOf(newGatt)
        val real = shadow.gattCallback
        app = real
        for (service in services) {
            if (legacy && service.uuid == SPECTRO_SERVICE) service.characteristics.removeAll { it.uuid in CURRENT_SPECTRA }
            shadow.addDiscoverableService(service)
            service.characteristics.filter { it.properties and NOTIFY != 0 }.forEach { shadow.allowCharacteristicNotification(it) }
        }
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = real.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = real.onServicesDiscovered(g, status)
            override fun onConnectionUpdated(g: BluetoothGatt, interval: Int, latency: Int, timeout: Int, status: Int) =
                real.onConnectionUpdated(g, interval, latency, timeout, status)
            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                real.onCharacteristicRead(g, c, value, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = real.onDescriptorWrite(g, d, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                real.onCharacteristicWrite(g, c, status)
                if (status == BluetoothGatt.GATT_SUCCESS) received(c.uuid, c.value)
            }
        })
        shadow.notifyConnection(address)
    }

    /** Drops the link as if the sensor went out of range. */
    fun dropLink() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    private fun received(uuid: UUID, bytes: ByteArray) {
        when (uuid) {
            A_LED -> led = bytes[0]
            A_SCAN -> { scanCount++; notify(A_RESULT, SensorModel.scanA(sample, led, ambientCounts)) }
            B_CONTROL -> commandB(bytes)
        }
    }

    private fun commandB(frame: ByteArray) {
        val body = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)
        val reply: Int? = when (frame[0].toInt() and 0xff) {
            0x00 -> if (frame.size == 20 && frame.all { it == 0.toByte() }) 1 else 0 // unlock key
            0xA0 -> {
                body.get()
                val key = body.short
                val index = if (body.remaining() >= 2) body.short else 0
                val value = parameters[key]
                if (value != null) {
                    char(B_PARAM_KEY).value = short(key)
                    char(B_PARAM_INDEX).value = short(index)
                    char(B_PARAM_VALUE).value = value
                }
                if (value != null) 1 else 0
            }
            0xA1 -> {
                body.get()
                val key = body.short
                body.short
                parameters[key] = frame.copyOfRange(5, frame.size)
                1
            }
            0xA2 -> 1
            0xA6 -> if (SensorModel.setBatch(type, parameters, frame)) 1 else 0
            0xB0 -> {
                notify(B_SCAN_STATUS, byteArrayOf(scanB(frame.getOrElse(1) { 0 }).toByte()))
                null
            }
            0xB7 -> if (String(frame, 1, frame.size - 1) == serial.takeLast(5)) 1 else 0
            0xC8 -> { parameters[0x2002] = frame.copyOfRange(1, 9); 1 }
            0xF1 -> null
            else -> 0
        }
        reply?.let { notify(B_SETTING_STATUS, byteArrayOf(it.toByte())) }
    }

    /** Scans the sample into the spectral characteristics and gives the status byte. */
    private fun scanB(mode: Byte): Int {
        scanCount++
        parameters[0x2003] = int(scanCount)
        val spectrum = SensorModel.spectrum(sample)
        for (uuid in listOf(B_SPECTRUM_LEGACY) + CURRENT_SPECTRA) services.firstNotNullOfOrNull { it.getCharacteristic(uuid) }?.value = spectrum
        char(B_MODE).value = byteArrayOf(mode)
        char(B_TEMP_COMP).value = parameters[0x2208]?.copyOf(1) ?: byteArrayOf(0)
        char(B_TILE).value = parameters[0x2204]?.copyOf(1) ?: byteArrayOf(0)
        char(B_TEMPERATURES).value = SensorModel.scanTemperatures(presentTemperatureRaw)
        var status = 0x01
        if (ambientCounts > 0) status = status or 0x10
        if (battery < 5 && !externalPower) status = status or 0x20
        return status
    }

    private fun notify(uuid: UUID, bytes: ByteArray) {
        val g = gatt ?: return
        val c = services.firstNotNullOfOrNull { it.getCharacteristic(uuid) } ?: return
        c.value = bytes
        if (shadowOf(g).isConnected) app?.onCharacteristicChanged(g, c, bytes)
    }

    private fun char(uuid: UUID) = services.firstNotNullOf { it.getCharacteristic(uuid) }

    /** What the readable characteristics hold when a host connects. */
    private fun readableValues(): Map<UUID, ByteArray> {
        val common = mapOf(BATTERY to byteArrayOf(battery.toByte()),
            sig(0x2a26) to firmware.toByteArray(), sig(0x2a27) to hardware.toByteArray(), sig(0x2a28) to software.toByteArray())
        if (!familyA) return common + mapOf(B_POWER to byteArrayOf(if (externalPower) 1 else 0), sig(0x2a25) to serial.toByteArray())
        fun coefficients(slot: Int, channel: Int) = SensorModel.coefficients(type, slot, channel)
        return common + mapOf(
            a(0x4005) to byteArrayOf(1), A_USB to byteArrayOf(if (externalPower) 1 else 0),
            a(0x400e) to SensorModel.serialBytes(serial),
            a(0x401a) to note.toByteArray(), a(0x4019) to short(temperatureRaw),
            a(0x400b) to coefficients(0, 0), a(0x400c) to coefficients(0, 1), a(0x400d) to coefficients(0, 2),
            a(0x400f) to coefficients(1, 0), a(0x4010) to coefficients(1, 1), a(0x4011) to coefficients(1, 2))
    }

    private fun servicesA(): List<BluetoothGattService> {
        return listOf(
            service(COLOR_SERVICE,
                a(0x4001) to WRITE, A_RESULT to NOTIFY, A_LED to WRITE, A_USB to (READ or NOTIFY), a(0x4005) to (READ or NOTIFY),
                a(0x400b) to READ, a(0x400c) to READ, a(0x400d) to READ, a(0x400f) to READ, a(0x4010) to READ, a(0x4011) to READ,
                a(0x400e) to READ, A_FIELD_TEMPERATURE to NOTIFY, a(0x4019) to READ, a(0x401a) to READ),
            service(DEVICE_INFO, sig(0x2a26) to READ, sig(0x2a27) to READ, sig(0x2a28) to READ),
            service(BATTERY_SERVICE, BATTERY to (READ or NOTIFY))
        )
    }

    private fun servicesB(): List<BluetoothGattService> = listOf(
        service(SPECTRO_SERVICE,
            B_POWER to (READ or NOTIFY), B_CONTROL to WRITE, B_SETTING_STATUS to NOTIFY, B_SCAN_STATUS to NOTIFY,
            B_PARAM_KEY to READ, B_PARAM_INDEX to READ, B_PARAM_VALUE to READ, B_SPECTRUM_LEGACY to READ, B_MODE to READ,
            B_TEMPERATURES to READ, B_TEMP_COMP to READ, B_TILE to READ, *CURRENT_SPECTRA.map { it to READ }.toTypedArray()),
        service(DEVICE_INFO, sig(0x2a25) to READ, sig(0x2a26) to READ, sig(0x2a27) to READ, sig(0x2a28) to READ),
        service(BATTERY_SERVICE, BATTERY to (READ or NOTIFY))
    )

    private fun service(uuid: UUID, vararg characteristics: Pair<UUID, Int>) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            for ((c, properties) in characteristics) addCharacteristic(BluetoothGattCharacteristic(c, properties, 0).apply {
                if (properties and NOTIFY != 0) addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            })
        }

    companion object {
        private const val READ = BluetoothGattCharacteristic.PROPERTY_READ
        private const val WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
        private const val NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY

        private fun a(short: Int) = UUID.fromString("bebc%04x-c4ba-e4a6-4422-dbb176d3a537".format(short))
        private fun b(short: Int) = UUID.fromString("72d5%04x-b0da-4368-952f-dd2a64db5b61".format(short))
        private fun sig(short: Int) = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(short))
        private fun short(v: Short) = SensorModel.le(2).putShort(v).array()
        private fun int(v: Int) = SensorModel.le(4).putInt(v).array()

        private val CCCD = sig(0x2902)
        private val DEVICE_INFO = sig(0x180a)
        private val BATTERY_SERVICE = sig(0x180f)
        private val BATTERY = sig(0x2a19)
        private val COLOR_SERVICE = a(0x4000)
        private val A_SCAN = a(0x4001)
        private val A_RESULT = a(0x4002)
        private val A_LED = a(0x4003)
        private val A_USB = a(0x4004)
        private val A_FIELD_TEMPERATURE = a(0x4018)
        private val SPECTRO_SERVICE = b(0x1000)
        private val B_POWER = b(0x1001)
        private val B_CONTROL = b(0x1f01)
        private val B_SETTING_STATUS = b(0x13ff)
        private val B_SCAN_STATUS = b(0x11fe)
        private val B_PARAM_KEY = b(0x1301)
        private val B_PARAM_VALUE = b(0x1302)
        private val B_PARAM_INDEX = b(0x1303)
        private val B_SPECTRUM_LEGACY = b(0x1101)
        private val B_MODE = b(0x1102)
        private val B_TEMPERATURES = b(0x1103)
        private val B_TILE = b(0x1104)
        private val B_TEMP_COMP = b(0x1105)
        private val CURRENT_SPECTRA = listOf(b(0x1106), b(0x1107), b(0x1108))

        /**
         * Turns the adapter on and lets BluetoothLeService be bound: Robolectric hands the binder
         * of a service it created to the binding connection, at once and on the binding thread.
         */
        fun install(app: Application) {
            shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setState(BluetoothAdapter.STATE_ON)
            val service = Robolectric.setupService(BluetoothLeService::class.java)
            val intent = Intent(app, BluetoothLeService::class.java)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
            shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        }
    }
}
