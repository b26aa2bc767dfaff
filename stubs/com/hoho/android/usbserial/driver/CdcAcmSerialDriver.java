/*
 * Stand-in for the usb-serial-for-android library (not served here): a CDC ACM driver with one
 * port, talking over android.hardware.usb: bulk IN/OUT on the data interface, line coding and
 * control lines through control transfers on the communication interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int TIMEOUT_MS = 5000;

    private final UsbDevice device;
    private final UsbSerialPort port = new Port();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class Port implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private boolean dtr;
        private boolean rts;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            // A second open on an open port is not refused in this stub, unlike the library, which
            // throws IOException when the port is already open.
            if (connection == null)
                throw new IOException("No connection");
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM)
                    controlInterface = usbInterface;
                else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
                    dataInterface = usbInterface;
            }
            if (dataInterface == null)
                throw new IOException("No CDC data interface");
            if (controlInterface != null && !connection.claimInterface(controlInterface, true))
                throw new IOException("Could not claim control interface");
            if (!connection.claimInterface(dataInterface, true))
                throw new IOException("Could not claim data interface");
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    readEndpoint = endpoint;
                else
                    writeEndpoint = endpoint;
            }
            if (readEndpoint == null || writeEndpoint == null)
                throw new IOException("No bulk endpoints");
            this.connection = connection;
        }

        private void control(int request, int value, byte[] data) throws IOException {
            if (connection == null)
                throw new IOException("Port not open");
            int index = controlInterface != null ? controlInterface.getId() : 0;
            int length = data != null ? data.length : 0;
            if (connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, request, value, index, data, length, TIMEOUT_MS) < 0)
                throw new IOException("Control transfer failed");
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // CDC stop bits code: 0 = 1 bit, 1 = 1.5 bits, 2 = 2 bits.
            byte charFormat = (byte) (stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0);
            // Nothing is checked here: an unknown stop-bits code becomes one stop bit, and a bad
            // baud rate or data-bit count is sent as given, where the library throws
            // IllegalArgumentException.
            control(SET_LINE_CODING, 0, new byte[] {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    charFormat, (byte) parity, (byte) dataBits });
        }

        private void setLines() throws IOException {
            control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            setLines();
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            setLines();
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            if (connection == null)
                throw new IOException("Port not open");
            int n = connection.bulkTransfer(readEndpoint, dest, dest.length, timeout);
            if (n < 0)
                throw new IOException("Read failed");
            return n;
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            if (connection == null)
                throw new IOException("Port not open");
            int offset = 0;
            while (offset < src.length) {
                int n = connection.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeout);
                if (n <= 0)
                    throw new IOException("Write failed after " + offset + " of " + src.length + " bytes");
                offset += n;
            }
        }

        @Override
        public void close() throws IOException {
            // Closing a closed port returns quietly in this stub, while the library throws
            // IOException.
            if (connection == null)
                return;
            connection.releaseInterface(dataInterface);
            if (controlInterface != null)
                connection.releaseInterface(controlInterface);
            connection = null;
        }
    }
}
