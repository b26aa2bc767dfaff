/*
 * Bound Android service that owns a single USB serial port, opened through a usb-serial driver,
 * and offers raw byte reads and writes to clients in the same process. A client gets the instance
 * through LocalBinder, calls connect with a driver, and then calls readRaw or writeRaw. Those two
 * run only when the state is IDLE. They set BUSY while the transfer runs and restore IDLE on
 * success, on an IO error or on a timeout. disconnect, which also runs on unbind, lowers the
 * control lines, closes the port and connection, and drops the error listener.
 */
package com.dalsatra.universalsdk.internal

import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Binder
import android.os.IBinder
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.ref.SoftReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class SerialService : Service() {
    /**
     * Returns the enclosing service itself, so bound clients call its methods directly and no IPC
     * is involved.
     */
    inner class LocalBinder : Binder() {
        val service: SerialService
            get() = this@SerialService
    }

    /**
     * The state gates every operation. connect acts only from DISCONNECTED, and the transfers act
     * only from IDLE. BUSY marks a connect or transfer that is in progress, so overlapping calls
     * get ERROR_INVALID_STATE.
     */
    enum class SerialConnectionState(val value: Int) {
        STATE_DISCONNECTED(0x0), STATE_BUSY(0x1), STATE_IDLE(0x2)
    }

    companion object {
        /* baud rate */
        const val BAUD_RATE = 115200

        /* data bits */
        const val DATA_BITS = 8

        /* stop bits */
        const val STOP_BITS = 1

        /* parity */
        const val PARITY = 0

        /* DTR pin high/low */
        const val DTR_ENABLE = true

        /* RTS pin high/low */
        const val RTS_ENABLE = true

        /**
         * Bounds a whole readRaw or writeRaw call. Each single driver read or write inside it also
         * passes its own 10000 ms timeout.
         */
        const val IO_TIMEOUT_MS = 10_000L
    }

    enum class SerialStatus {
        SUCCESS,
        ERROR_MISSING_PERMISSIONS,
        ERROR_INVALID_STATE,
        ERROR_NO_PORT,
        ERROR_TIMEOUT,
        ERROR_UNSUPPORTED_DEVICE,
        ERROR_DROPPED_CONNECTION,
        ERROR_UNAUTHORIZED,
        ERROR_INTERNAL
    }

    /**
     * bytes is filled only by a successful readRaw. Writes and every error status leave it null.
     */
    class SerialResponse(
        val status:SerialStatus,
        val bytes: ByteArray? = null
    )

    private val binder = LocalBinder()
    /**
     * Resolved on first bind. Until then connect returns ERROR_INTERNAL.
     */
    private var usbManager: UsbManager? = null
    private var connectionState = SerialConnectionState.STATE_DISCONNECTED
    private var usbConnection: UsbDeviceConnection? = null
    private var usbPort: UsbSerialPort? = null
    /**
     * The listener is held through a SoftReference, so the getter can return null after the
     * referent is collected or cleared.
     */
    private var errorListenerRef: SoftReference<OnSerialErrorListener>? = null

    override fun onBind(intent: Intent?): IBinder {
        if (usbManager == null) {
            usbManager = getSystemService(Context.USB_SERVICE) as UsbManager?
        }
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Tearing the port down here keeps the device from staying open after clients unbind.
        disconnect()
        return super.onUnbind(intent)
    }

    /**
     * From DISCONNECTED, connect opens the device and uses the driver's first port. It configures
     * the port as 115200 baud, 8 data bits, 1 stop bit and parity 0, raises DTR and RTS, and ends
     * in IDLE. A null openDevice result maps to ERROR_MISSING_PERMISSIONS. From IDLE it returns
     * SUCCESS without reopening, and from BUSY it returns ERROR_INVALID_STATE.
     */
    fun connect(driver: UsbSerialDriver): SerialStatus {
        return when (connectionState) {
            SerialConnectionState.STATE_DISCONNECTED -> {
                /* the USB manager is only available once the service is bound */
                val manager = usbManager ?: return SerialStatus.ERROR_INTERNAL
                /* we have not yet connected a UsbPort. let's do so */
                /* now let's try and connect this device */
                manager.openDevice(driver.device)?.let {
                    // The connection is stored before the port is opened, so disconnect can close
                    // it later.
                    usbConnection = it
                    driver.ports[0]?.let {
                        usbPort = it;
                        try {
                            /* change the state to busy for a moment */
                            connectionState = SerialConnectionState.STATE_BUSY;
                            /* open the port within the driver */
                            usbPort?.open(usbConnection)
                            /*
                             * set the communication parameters as attributed in the companion object
                             * of this class
                             */
                            usbPort?.setParameters(
                                BAUD_RATE,
                                DATA_BITS,
                                STOP_BITS,
                                PARITY
                            );
                            // Both control lines are raised after the parameters are set.
                            // disconnect lowers them again before closing.
                            usbPort?.setDTR(DTR_ENABLE);
                            usbPort?.setRTS(RTS_ENABLE);
                            /* change the state to show that it is ready for action */
                            connectionState = SerialConnectionState.STATE_IDLE;
                            SerialStatus.SUCCESS
                        } catch (e: Exception) {
                            // Closes the port and the device connection opened above.
                            disconnect()
                            usbPort = null;
                            /*
                             * set the connection state to show it is disconnected
                             */
                            connectionState = SerialConnectionState.STATE_DISCONNECTED;
                            // This return leaves connect at once with ERROR_INTERNAL, skipping the
                            // when result.
                            return SerialStatus.ERROR_INTERNAL;
                        }
                    } ?: SerialStatus.ERROR_NO_PORT
                } ?: return SerialStatus.ERROR_MISSING_PERMISSIONS
            }
            SerialConnectionState.STATE_IDLE -> SerialStatus.SUCCESS
            SerialConnectionState.STATE_BUSY -> SerialStatus.ERROR_INVALID_STATE
        };
    }

    fun disconnect() = disconnect(SerialStatus.SUCCESS)

    /**
     * Each teardown step sits in its own try block. A failure while lowering DTR/RTS or closing
     * the port therefore still lets the connection close and the state reset to DISCONNECTED.
     */
    fun disconnect(status: SerialStatus) {
        try {
            usbPort?.setDTR(false);
            usbPort?.setRTS(false);
        } catch (e: Exception) {
            /* Just silently total *any* kind of exception at this point */
        }
        /*
         * attempt to close the port. If it is closed or never opened then
         * nothing will go wrong and no error will be thrown
         */
        try {
            usbPort?.close();
        } catch (e: Exception) {
            /* Just silently total *any* kind of exception at this point */
        }
        try {
            usbConnection?.close();
        } catch (ex: Exception) {
            ex.printStackTrace();
        }
        /*
         * set the connection state to show it is disconnected
         */
        connectionState = SerialConnectionState.STATE_DISCONNECTED;
        // Clearing the reference drops the listener, so a new one must be set after reconnecting.
        errorListenerRef?.clear()
    }

    /**
     * Assigning null clears the current reference's target instead of replacing the reference.
     * Assigning a listener wraps it in a new SoftReference.
     */
    var serialErrorListener: OnSerialErrorListener?
        get() = errorListenerRef?.get()
        set(value) {
            value?.let {
                errorListenerRef = SoftReference(value)
            } ?: run {
                errorListenerRef?.clear()
            }
        }

    /**
     * readRaw keeps reading into fresh 1024-byte arrays until at least minBytes have arrived. With
     * the default 0, the loop runs exactly once. For example, minBytes 1500 with reads of 1024 and
     * then 600 bytes returns all 1624 bytes, not just 1500.
     */
    suspend fun readRaw(minBytes: Int = 0): SerialResponse {
        /*
         * if we have a useable port and it is connected at this given moment,
         * then let's read.
         */
        if(connectionState != SerialConnectionState.STATE_IDLE) {
            return SerialResponse(SerialStatus.ERROR_INVALID_STATE)
        }

        return usbPort?.let {
            // withTimeoutOrNull yields null when IO_TIMEOUT_MS expires, and that null selects the
            // run block below.
            withTimeoutOrNull(IO_TIMEOUT_MS) {

                /* change the connection state */
                connectionState = SerialConnectionState.STATE_BUSY;
                val buffer = ByteArrayOutputStream()
                var totalBytes = 0;

                try {
                    do {

                        val bytes = ByteArray(1024) { 0 }

                        val bytesRead = it.read(bytes, 10000)

                        /* append the bytes to the buffer */
                        withContext(Dispatchers.IO) {
                            // Only the bytesRead bytes actually filled are appended. The rest of
                            // the zeroed array is ignored.
                            buffer.write(bytes, 0, bytesRead)
                        }

                        // The running total decides whether another read is needed to reach
                        // minBytes.
                        totalBytes += bytesRead
                    } while (totalBytes < minBytes)

                    /* regardless, reset state */
                    connectionState = SerialConnectionState.STATE_IDLE
                    SerialResponse(SerialStatus.SUCCESS,buffer.toByteArray())
                } catch (e: IOException) {
                    // An IOException restores IDLE so later calls are not rejected. It then
                    // notifies the listener and returns ERROR_INTERNAL.
                    connectionState = SerialConnectionState.STATE_IDLE
                    serialErrorListener?.onSerialError(this@SerialService, SerialStatus.ERROR_INTERNAL)
                    SerialResponse(SerialStatus.ERROR_INTERNAL)
                }
            } ?: kotlin.run {
                /* the timeout expired so change state to idle */
                connectionState = SerialConnectionState.STATE_IDLE
                serialErrorListener?.onSerialError(this@SerialService, SerialStatus.ERROR_TIMEOUT)
                SerialResponse(SerialStatus.ERROR_TIMEOUT)
            }
        } ?: return SerialResponse(SerialStatus.ERROR_NO_PORT)
    }

    /**
     * writeRaw follows the same state and timeout rules as readRaw, but makes a single driver
     * write and returns no bytes.
     */
    suspend fun writeRaw(bytes: ByteArray): SerialResponse {
        /*
         * if we have a useable port and it is connected at this given moment,
         * then let's write.
         */
        if (connectionState != SerialConnectionState.STATE_IDLE) {
            return SerialResponse(SerialStatus.ERROR_INVALID_STATE)
        }

        return usbPort?.let {
            // The timeout covers the entire write, including the driver's own 10000 ms limit.
            withTimeoutOrNull(IO_TIMEOUT_MS) {

                /* change the connection state */
                connectionState = SerialConnectionState.STATE_BUSY;
                try {
                    it.write(bytes, 10000)
                    /* regardless, reset state */
                    connectionState = SerialConnectionState.STATE_IDLE
                    SerialResponse(SerialStatus.SUCCESS)
                } catch (e: IOException) {
                    // As in readRaw, an IO failure puts the port back in IDLE before reporting
                    // ERROR_INTERNAL to the listener and the caller.
                    connectionState = SerialConnectionState.STATE_IDLE
                    serialErrorListener?.onSerialError(this@SerialService, SerialStatus.ERROR_INTERNAL)
                    SerialResponse(SerialStatus.ERROR_INTERNAL)
                }
            } ?: kotlin.run {
                /* the timeout expired so change state to idle */
                connectionState = SerialConnectionState.STATE_IDLE
                serialErrorListener?.onSerialError(this@SerialService, SerialStatus.ERROR_TIMEOUT)
                SerialResponse(SerialStatus.ERROR_TIMEOUT)
            }
        } ?: return SerialResponse(SerialStatus.ERROR_NO_PORT)
    }

    /**
     * Reports ERROR_INTERNAL or ERROR_TIMEOUT from readRaw and writeRaw, alongside the status they
     * return.
     */
    interface OnSerialErrorListener {
        /**
         * The default empty body lets implementers skip overriding.
         */
        fun onSerialError(sender: SerialService, status: SerialStatus) {}
    }
}
