/*
 * Stand-in for the board vendor's serial-port library (a JNI termios wrapper, not served by any
 * registry): opens the given device file for reading and writing. The line speed is set with
 * stty where the device is a tty; a plain file or pty works as it is.
 */
package com.calrorix.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no access to " + device);
        }
        try {
            new ProcessBuilder("stty", "-F", device.getAbsolutePath(), String.valueOf(baudrate), "raw", "-echo")
                    .redirectErrorStream(true).start().waitFor();
        } catch (Exception e) {
            // not a tty: used as it is
        }
        mFileOutputStream = new FileOutputStream(device, true);
        mFileInputStream = new FileInputStream(device);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
