/*
 * Sends a board-specific on-time to a controller over a serial port and waits for it to
 * acknowledge, resending until it does. openSerialPort must run first: it fills the static port
 * and stream fields and sets mFlag, without which the reader loop exits at once. writeOnTimeToMC
 * encodes a 9-byte frame, makes sure a ReadThread is running, then writes the frame. The reader
 * takes one byte at a time: any byte other than 0x55 starts a Timer whose WriteTask resends the
 * last time, and a 0x55 byte clears mFlag and cancels that timer.
 */
package com.calrorix.util;

import android.util.Log;

import com.calrorix.serialport.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class PowerOnUtils {

    private static final String TAG = "PowerOnUtils";

    public static InputStream mInputStream;
    public static OutputStream mOutputStream;
    public static ReadThread mReadThread;
    public static SerialPort mSerialPort;
    private boolean mFlag;
    private Timer timer;
    /**
     * Last time passed to writeOnTimeToMC, kept so the timer's resends repeat it.
     */
    private Long onTimes = 0L;

    //参数：主板序号，用于获取该主板串口的正确路径
    public SerialPort openSerialPort(int board) throws SecurityException, IOException, InvalidParameterException {
        try {
            String path = (String) zcBoard.getTTYName().get(board);

            /* Open  the serial port */
            File device = new File(path);
            Log.w(TAG, "serial port: " + device.toString());
            // Every failure path returns null instead of throwing, so callers must check the
            // result before writing.
            if (device.canRead() == false || device.canWrite() == false) {
                Log.e(TAG, "请选择正确主板！");
                return null;
            }
            mSerialPort = new SerialPort(device, 9600, 0);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            // Lets ReadThread loop; it is cleared again once a 0x55 acknowledgement arrives, so a
            // later reader exits at once unless this method runs again.
            mFlag = true;
            Log.i(TAG, "-----------------mReadThread.start");

        } catch (SecurityException e) {
            Log.e(TAG, "-----------------SecurityException");
            return null;
        } catch (IOException e) {
            Log.e(TAG, "-----------------IOException");
            return null;
        } catch (InvalidParameterException e) {
            Log.e(TAG, "-----------------InvalidParameterException");
            return null;
        }
        catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return mSerialPort;
    }

    public void closeSerialPort() {
        Log.i(TAG, "closeSerialPort");
        // Calling this with no open port does nothing.
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }

    /**
     * 写端口，启动内部类线程接收返回值
     *
     * @param board 写入指令中的主板参数
     * @param times 时间值
     */
    public void writeOnTimeToMC(int board, long times) {
        try {
            //先将时间(long)通过转换函数变成（byte[]）
            byte[] buffer = longToByteArray(board, times);
            // Stored before the write so a resend triggered by a reply to this frame repeats this
            // value.
            onTimes = times;
            Log.w(TAG, "writeOnTimeToMC--------time=" + times);
            for (int j = 0; j < buffer.length; j++) {
                Log.i(TAG, "BUFFER-----HASHCODE=" + buffer[j]);
            }
            // A reader still blocked in its read stays and takes the reply; interrupting it would
            // not end the read. A new one is started before the frame is written, so it is already
            // listening when the reply arrives.
            if (mReadThread == null || !mReadThread.isAlive()) {
                mReadThread = new ReadThread();
                mReadThread.start();   //开启内部类线程,
            }
            if (mOutputStream != null) {
                mOutputStream.write(buffer);
                Log.w(TAG, "send data 9 byte to serialport.ok");
            } else {
                Log.e(TAG, "mOutputStream:--------null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Frame layout is four fixed header bytes, the board byte, the time as three big-endian bytes,
     * then 0x55; for example times 70000 (0x011170) gives bytes 5 to 7 as 0x01, 0x11, 0x70. Bits
     * above the low 24, and above the low 8 of board, are dropped.
     */
    private static byte[] longToByteArray(int board, long times) {
        byte[] array = new byte[9];// 写 9个字节
        array[0] = (byte) 0x00;
        array[1] = (byte) 0xAA;
        array[2] = (byte) 0xFF;
        array[3] = (byte) 0x55;
        array[4] = (byte) board;
        array[5] = (byte) ((times >> 16) & 0xFF);
        array[6] = (byte) ((times >> 8) & 0xFF);// 向右移8位
        array[7] = (byte) (times & 0xFF);
        array[8] = (byte) 0x55;
        return array;
    }


    /**
     * Runs on the Timer's own thread, so resends call writeOnTimeToMC concurrently with the
     * reader.
     */
    class WriteTask extends TimerTask {
        @Override public void run() {
            // Retries resend the last time given to writeOnTimeToMC, always with board 1.
            writeOnTimeToMC(1, onTimes);
        }
    }

    private class ReadThread extends Thread {
        @Override public void run() {
            while (mFlag) {
                //读取数据
                try {
                    // With a one-byte buffer each read yields at most one byte, so the loop below
                    // checks a single byte per pass.
                    byte[] buffer = new byte[1];//响应的的数据
                    int result = 0;
                    if (mInputStream != null) {
                        Log.d(TAG, "read result from stream");
                        result = mInputStream.read(buffer);
                        if (result > 0) {
                            for (int i = 0; i < result; i++) {
                                if (buffer[i] != 0x55) {
                                    // The null check keeps repeated bad bytes from stacking
                                    // timers; the first resend comes after 2000 ms, then every
                                    // 1000 ms until an acknowledgement.
                                    if (timer == null) {
                                        timer = new Timer();
                                        timer.schedule(new WriteTask(), 2000, 1000);
                                    }
                                    Log.i(TAG, "Data error app will resent data==============="
                                            + buffer[i]);
                                } else if (buffer[i] == 0x55) {
                                    Log.i(TAG, " Set boot time ok!" + buffer[i]);
                                    mFlag = false;
                                    if (timer != null) {
                                        timer.cancel();
                                        timer = null;
                                        Log.i(TAG, "timer cancel!");
                                    }
                                    result = 0;
                                }
                            }
                            //清空buffer缓存，重新装入新数据
                            Arrays.fill(buffer, (byte) 0x00);
                        }
                    } else {
                        Log.e(TAG, "InputSteam is null");
                        // With no input stream the reader stops; a later writeOnTimeToMC call
                        // starts a new one.
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read failure ends this reader; the next write starts a fresh one if mFlag
                    // is still set.
                    return;
                }
            }
        }
    }
}
