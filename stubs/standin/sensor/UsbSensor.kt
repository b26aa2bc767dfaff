/*
 * Stand-in for a USB serial colour sensor, a device these machines lack: a CDC ACM device
 * (vendor 10998, the product id of its type) attached through Robolectric's UsbManager shadow.
 * Each bulk OUT transfer reaches it as one command frame, and it answers with one IN transfer,
 * computed from the frame and from its own state: the sample under it, its LED, parameters and
 * temperatures. Type A (MINI, MINI2, PRO, PRO2, QC) takes 21-byte frames and answers with raw
 * channel counts; type B (MINI3, SPECTRO2, SPECTROL) takes variable frames and serves spectra.
 * ShadowSensorConnection and ShadowSensorUsbManager stand in for the host side: the first carries
 * bulk transfers to the attached sensors, the second keeps the permission request for the user.
 */
package standin.sensor

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.internal.SerialService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.IdentityHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class UsbSensor(val type: DeviceType, val serial: String, name: String = "/dev/bus/usb/001/00${type.value + 1}") {
    val familyA = SensorModel.isTypeA(type)

    /** Reflectance of the sample under the sensor, 400 to 700 nm in 10 nm steps. */
    var sample = FloatArray(31) { 0.5f }
    var note = ""
    /** Type A: "H<hardware>S<software>F<firmware>"; type B: the strings of parameters 0xC002 to 0xC004. */
    var versions = "H1.1.0S1.0.0F4.2.0"
    /** Its factory temperature, raw (1/16 °C), as made; parameters take it as the reference temperature. */
    val temperatureRaw: Short = 400
    /** Its present temperature, raw (1/16 °C): type A reads it as the field temperature, type B reports it with each scan. */
    var presentTemperatureRaw: Short = temperatureRaw
    var led: Byte = 0
        private set
    var scanCount = 0
        private set
    /** Answers nothing while set, as a sensor that hangs. */
    var silent = false
    /** Cuts every reply to this many bytes, as a link that loses data. */
    var replyLimit = Int.MAX_VALUE
    /** The serial line as the host set it up, e.g. "115200 8N1, DTR, RTS"; frames are answered only with DTR up. */
    var line = ""
        private set
    /** Every frame received, in order. */
    val frames = mutableListOf<ByteArray>()
    /** Type B parameters by key. */
    val parameters = SensorModel.parameters(type, temperatureRaw)
    private val replies = LinkedBlockingQueue<ByteArray>()
    /** The mode byte of the last scan frame; the legacy settings (0xB5) return it. */
    private var scannedMode: Byte = 0

    private val control = UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1).apply {
        setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)))
    }
    private val inEndpoint = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    private val outEndpoint = UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    private val data = UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
        setEndpoints(arrayOf(inEndpoint, outEndpoint))
    }
    val device: UsbDevice = UsbDevice.Builder(name, VENDOR, PRODUCT.getValue(type), 2, 0, 0, "sensor maker", type.shortName, "1.0",
        arrayOf(UsbConfiguration(1, "serial", 0x80, 50).apply { setInterfaces(arrayOf(control, data)) }),
        serial, false, false, false, false, false).build(IUsbSerialReader.Default())

    init {
        parameters[0x2102] = serial.toByteArray()
    }

    /** Plugs the sensor in; without permission the host must ask the user first. */
    fun attach(context: Context, permission: Boolean = true) {
        val split = versions.split(Regex("[HSF]")).filter { it.isNotEmpty() }
        if (!familyA && split.size == 3) {
            parameters[0xC002.toShort()] = "H${split[0]}".toByteArray()
            parameters[0xC003.toShort()] = "F${split[2]}".toByteArray()
            parameters[0xC004.toShort()] = "S${split[1]}".toByteArray()
        }
        parameters[0x2103] = if (familyA) note.toByteArray() else serial.toByteArray()
        synchronized(ATTACHED) { ATTACHED[inEndpoint] = this; ATTACHED[outEndpoint] = this }
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permission)
    }

    /** Answers the host's permission request as the user would. */
    fun answerPermission(context: Context, granted: Boolean) {
        val manager = context.getSystemService(UsbManager::class.java)
        val shadow = Shadow.extract<ShadowSensorUsbManager>(manager)
        if (granted) shadow.addOrUpdateUsbDevice(device, true)
        shadow.requests.remove(device.deviceName)!!
            .send(context, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }

    private fun received(frame: ByteArray, line: String) {
        this.line = line
        synchronized(frames) { frames += frame }
        if (silent || !line.contains("DTR")) return
        val reply = if (familyA) commandA(frame) else commandB(frame)
        reply?.let { replies.put(it.copyOf(minOf(it.size, replyLimit))) }
    }

    private fun commandA(frame: ByteArray): ByteArray? = when (frame[0].toInt()) {
        0x23 -> null // unlock: no reply
        0x01 -> { led = frame[1]; null }
        0x13 -> SensorModel.serialBytes(serial).copyOf(20)
        0x25 -> note.toByteArray()
        0x19 -> versions.toByteArray()
        0x05, 0x30 -> (0..2).map { SensorModel.coefficients(type, if (frame[0].toInt() == 0x05) 0 else 1, it) }.reduce(ByteArray::plus)
        0x22 -> SensorModel.le(2).putShort(temperatureRaw).array()
        0x20 -> SensorModel.le(2).putShort(presentTemperatureRaw).array()
        0x02 -> { scanCount++; SensorModel.scanA(sample, led, 0) }
        else -> null
    }

    private fun commandB(frame: ByteArray): ByteArray? {
        val body = ByteBuffer.wrap(frame, 1, frame.size - 1).order(ByteOrder.LITTLE_ENDIAN)
        fun ok(success: Boolean) = byteArrayOf(if (success) 1 else 0)
        return when (frame[0].toInt() and 0xff) {
            0xF0 -> ok(frame.size == 21 && frame.drop(1).all { it == 0.toByte() })
            0xA0 -> parameters[body.short] ?: ByteArray(0)
            0xA1 -> { parameters[body.short] = frame.copyOfRange(5, frame.size); ok(true) }
            0xA2 -> ok(true)
            0xA6 -> ok(SensorModel.setBatch(type, parameters, frame))
            0xB0, 0xC0 -> { scanCount++; scannedMode = frame.getOrElse(1) { 0 }; parameters[0x2003] = SensorModel.le(4).putInt(scanCount).array(); byteArrayOf(0x01) }
            0xB1, 0xC1 -> SensorModel.spectrum(sample)
            0xB4, 0xC4 -> SensorModel.scanTemperatures(presentTemperatureRaw)
            0xC5 -> byteArrayOf(parameters[0x2201]!![0], parameters[0x2204]!![0], parameters[0x2208]!![0])
            0xB5 -> byteArrayOf(parameters[0x2201]!![0], scannedMode, parameters[0x2204]!![0], parameters[0x2208]!![0])
            0xB7, 0xC7 -> ok(String(frame, 1, frame.size - 1) == serial.takeLast(5))
            0xC8 -> { parameters[0x2002] = frame.copyOfRange(1, 9); ok(true) }
            0xF1 -> byteArrayOf(frame[1])
            else -> null
        }
    }

    companion object {
        const val VENDOR = 10998
        private val PRODUCT = mapOf(DeviceType.PRO to 1, DeviceType.MINI to 2, DeviceType.PRO2 to 4, DeviceType.QC to 5,
            DeviceType.MINI2 to 6, DeviceType.SPECTRO2 to 7, DeviceType.MINI3 to 10, DeviceType.SPECTROL to 12)
        private val ATTACHED = IdentityHashMap<UsbEndpoint, UsbSensor>()


        /**
         * Lets SerialService be bound: Robolectric hands the binder of a service it created to the
         * binding connection, at once and on the binding thread.
         */
        fun install(app: Application) {
            synchronized(ATTACHED) { ATTACHED.clear() }
            val service = Robolectric.buildService(SerialService::class.java).create().get()
            val intent = Intent(app, SerialService::class.java)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
            shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        }

        internal fun at(endpoint: UsbEndpoint) = synchronized(ATTACHED) { ATTACHED[endpoint] }
    }

    /**
     * Bulk transfers of the host's connections go to the sensor that owns the endpoint, with the
     * line coding and control lines (CDC SET_LINE_CODING, SET_CONTROL_LINE_STATE) set on the link.
     */
    @Implements(UsbDeviceConnection::class)
    class ShadowSensorConnection : ShadowUsbDeviceConnection() {
        private var coding = ""
        private var lines = 0

        @Implementation
        override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
            if (request == 0x20 && buffer != null && length == 7) {
                val b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
                val rate = b.int
                val stop = arrayOf("1", "1.5", "2").getOrElse(b.get().toInt()) { "?" }
                val parity = "NOEMS".getOrElse(b.get().toInt()) { '?' }
                coding = "$rate ${b.get()}$parity$stop"
            }
            if (request == 0x22) lines = value
            return length
        }

        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            val sensor = at(endpoint) ?: return -1
            if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                val line = listOfNotNull(coding, "DTR".takeIf { lines and 1 != 0 }, "RTS".takeIf { lines and 2 != 0 }).joinToString()
                sensor.received(buffer.copyOfRange(offset, offset + length), line)
                return length
            }
            val reply = sensor.replies.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return 0
            val n = minOf(length, reply.size)
            reply.copyInto(buffer, offset, 0, n)
            // What does not fit stays for the next read.
            if (n < reply.size) sensor.replies.put(reply.copyOfRange(n, reply.size))
            return n
        }

        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
            bulkTransfer(endpoint, buffer, 0, length, timeout)
    }

    /** Keeps each permission request, for the user's answer. */
    @Implements(UsbManager::class)
    class ShadowSensorUsbManager : ShadowUsbManager() {
        val requests = HashMap<String, PendingIntent>()

        @Implementation
        fun requestPermission(device: UsbDevice, intent: PendingIntent) {
            requests[device.deviceName] = intent
        }
    }
}
