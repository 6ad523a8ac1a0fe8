/*
 * Sends text over UDP multicast and runs one receive thread per group and port, handing each
 * received message to the registered RecvListener objects. A sender frames its text as a command
 * byte, an 8-byte millisecond timestamp and a 2-byte length, followed by the UTF-8 bytes; the
 * receive thread parses that frame and passes the timestamp and text to each listener. State is
 * keyed by the hash code of the "ip:port" string: mRecvListeners, guarded by mMutex, holds the
 * listener sets, and mSendSockets caches one sending socket per key. Stopping the last listener
 * multicasts a stop frame carrying mIdent, and the matching receive thread exits when it reads
 * that frame.
 */
package com.quatezo.wmfp.utils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class UdpMulticast {
    /**
     * Accepts dotted IPv4 text only, with each octet from 0 to 255; isGroupIp then checks the
     * first octet for the multicast range.
     */
    private static final Pattern IpRePattern = Pattern.compile("^(?:(?:[01]?\\d{1,2}|2[0-4]\\d|25[0-5])\\.){3}(?:[01]?\\d{1,2}|2[0-4]\\d|25[0-5])\\b");
    private static final Charset DefCharset = Charset.forName("UTF-8");

    public static UdpMulticast getInstance() { return sInstance; }

    /**
     * Returns false for an empty address, a port outside 0 to 65535, an empty message or an
     * address whose first octet is outside 224 to 239; otherwise it returns whether the datagram
     * was sent. For example, "hi" gives 2 data bytes and a 13-byte packet whose bytes 9 and 10 are
     * 0x00 and 0x02.
     */
    public boolean sendMsg(String groupIp, int port, String msg)
    {
        if (groupIp == null || groupIp.isEmpty()) return false;
        if (port < 0 || port > 65535) return false;
        if (msg == null || msg.isEmpty()) return false;
        if (!isGroupIp(groupIp)) return false;

        byte[] data = msg.getBytes(DefCharset);
        if (data == null || data.length <= 0) return false;

        // CMD(1B) + SEND_TIME(8B) + MSG_LENGTH(2B) + MSG_BYTES//
        long ts = System.currentTimeMillis();
        // The message bytes are copied to offset 11 first, and the header is then written from
        // offset 0 with the timestamp in big-endian order.
        byte[] packData = new byte[1 + 8 + 2 + data.length];
        System.arraycopy(data, 0, packData, 1 + 8 + 2, data.length);
        int pos = 0;
        packData[pos++] = 0x02;
        packData[pos++] = (byte)((ts >> 56) & 0xFF);
        packData[pos++] = (byte)((ts >> 48) & 0xFF);
        packData[pos++] = (byte)((ts >> 40) & 0xFF);
        packData[pos++] = (byte)((ts >> 32) & 0xFF);
        packData[pos++] = (byte)((ts >> 24) & 0xFF);
        packData[pos++] = (byte)((ts >> 16) & 0xFF);
        packData[pos++] = (byte)((ts >>  8) & 0xFF);
        packData[pos++] = (byte)((ts >>  0) & 0xFF);
        // Only the low 16 bits of the length fit here, so a body over 65535 bytes carries a length
        // that the receiver finds unequal to the packet size, and the receiver drops it.
        packData[pos++] = (byte)(((data.length) >>  8) & 0xFF);
        packData[pos++] = (byte)(((data.length) >>  0) & 0xFF);

        return sendMsgByBytes(groupIp, port, packData);
    }

    /**
     * Removes the cached sending socket for this group and port so that the next send creates a
     * new one; if no socket is cached, nothing happens. Errors from leaving the group or closing
     * the socket are ignored.
     */
    public void clearSend(String groupIp, int port)
    {
        if (groupIp == null || groupIp.isEmpty()) return;
        if (port < 0 || port > 65535) return;
        if (!isGroupIp(groupIp)) return;

        String ipPortKey = String.format("%s:%d", groupIp, port);
        int ipPortKeyHashCode = ipPortKey.hashCode();
        MulticastSocket sendSocket;
        synchronized (mSendSockets) {
            sendSocket = mSendSockets.remove(ipPortKeyHashCode);
        }
        if (sendSocket == null) return;

        try {
            sendSocket.leaveGroup(InetAddress.getByName(groupIp));
        } catch (Exception ignored) {
        }
        try {
            sendSocket.close();
        } catch (Exception ignored) {
        }
    }

    public interface RecvListener {
        void onStartListening();
        void onDataArrival(long timestamp, String msg);
        void onStopListening();
    }

    /**
     * Registers listener for the group and port. Only the first listener on a key starts a receive
     * thread, and the caller then blocks until that thread has joined the group or failed; false
     * means the socket could not be set up. Registering the same listener twice returns true and
     * makes no second onStartListening call.
     */
    public boolean startRecvListening(String groupIp, int port, final RecvListener listener)
    {
        if (groupIp == null || groupIp.isEmpty()) return false;
        if (port < 0 || port > 65535) return false;
        if (listener == null) return false;
        if (!isGroupIp(groupIp)) return false;

        String ipPortKey = String.format("%s:%d", groupIp, port);
        int ipPortKeyHashCode = ipPortKey.hashCode();

        mMutex.lock();
        final Set<RecvListener> listeners = mRecvListeners.get(ipPortKeyHashCode);
        // A null or empty set means no receive thread serves this key, so after unlocking, this
        // caller goes on to start one.
        if (listeners == null || listeners.isEmpty()) {
            final Set<RecvListener> newListeners = new HashSet<>();
            newListeners.add(listener);
            mRecvListeners.put(ipPortKeyHashCode, newListeners);
            mMutex.unlock();
        }
        else {
            if (listeners.contains(listener)) {
                mMutex.unlock();
                return true;
            }
            else {
                // A copy replaces the set instead of adding in place, so a receive thread
                // iterating a set it fetched earlier never sees that set change.
                Set<RecvListener> tmpListeners = new HashSet<>(listeners);
                tmpListeners.add(listener);
                mRecvListeners.put(ipPortKeyHashCode, tmpListeners);
                mMutex.unlock();
                // The receive thread has already made its own onStartListening calls, so a
                // listener that joins late is notified here directly.
                try {
                    listener.onStartListening();
                }
                catch (Exception ignored) {
                }
                return true;
            }
        }

        final Object cond = new Object();
        // The caller holds cond's monitor from before the thread starts until cond.wait releases
        // it, so the thread cannot notify before the caller is waiting.
        synchronized (cond) {
            // bComplete[1] tells whether the socket joined the group.
            final boolean[] bComplete = new boolean[] { false, false };
            // Opens the receive socket, signals the caller, and then loops until a stop frame with
            // this instance's ident arrives or a packet finds no listeners registered for the key.
            Runnable thrRunnable = new Runnable() {
                @Override
                public void run() {
                    boolean bNeedNotifyStop = false;
                    boolean bLocalComplete = false;
                    MulticastSocket recvSocket = null;

                    try {
                        recvSocket = new MulticastSocket(port);
                        recvSocket.setSoTimeout(30 * 1000);
                        recvSocket.setReceiveBufferSize(64 * 1024);
                        recvSocket.joinGroup(InetAddress.getByName(groupIp));

                        synchronized (cond) {
                            bComplete[0] = true;
                            bComplete[1] = true;
                            bLocalComplete = true;
                            cond.notify();
                        }

                        try {
                            // The flag is set before the callback so that, if a later step throws
                            // out of the try, the finally block still sends onStopListening.
                            bNeedNotifyStop = true;
                            listener.onStartListening();
                        }
                        catch (Exception ignored) {
                        }

                        // Datagrams longer than this 60 KiB buffer are cut to its size, so their
                        // length field no longer matches and their 0x02 frames are discarded.
                        byte[] recvData =  new byte[60 * 1024];
                        do {
                            recvData[0] = 0;
                            DatagramPacket recvPack = new DatagramPacket(recvData, 60 * 1024);

                            // a receive timeout or error just waits for the next packet
                            try {
                                recvSocket.receive(recvPack);
                            }
                            catch (Exception ignored) {
                                continue;
                            }
                            int packLen = recvPack.getLength();
                            if (packLen <= 0) continue;

                            Set<RecvListener> tmpListeners;
                            mMutex.lock();
                            tmpListeners = mRecvListeners.get(ipPortKeyHashCode);
                            mMutex.unlock();
                            // Listeners are looked up only after a packet arrives, so after the
                            // last stop the thread exits on the next packet of any kind, such as
                            // the stop frame that stopRecvListening multicasts.
                            if (tmpListeners == null || tmpListeners.isEmpty()) break;

                            byte cmd = recvData[0];
                            if (cmd == 0x02) {
                                // CMD(1B) + SEND_TIME(8B) + MSG_LENGTH(2B) + MSG_BYTES//
                                if (packLen < 11) continue;

                                // Java bytes are signed, so each byte is masked to 8 bits before
                                // the bytes are combined; for example, bytes 0x01 and 0x2C give a
                                // length of 300.
                                int msgLen = ((recvData[9] << 8) & 0xFF00) | (recvData[10] & 0xFF);
                                // A frame is accepted only if its length field equals the number
                                // of bytes after the 11-byte header; a 13-byte packet, for
                                // example, must declare 2.
                                if (msgLen != packLen - 11) continue;

                                long ts = (((long)recvData[1] << 56) & 0xFF00000000000000L) | (((long)recvData[2] << 48) & 0xFF000000000000L) | (((long)recvData[3] << 40) & 0xFF0000000000L) | (((long)recvData[4] << 32) & 0xFF00000000L) | (((long)recvData[5] << 24) & 0xFF000000L) | (((long)recvData[6] << 16) & 0xFF0000L) | (((long)recvData[7] << 8) & 0xFF00L) | ((long)recvData[8] & 0xFFL);
                                // A body of length zero reaches the listeners as null.
                                String sMsg = msgLen <= 0 ? null : new String(recvData, 11, msgLen, DefCharset);
                                for (RecvListener tmpListener : tmpListeners) {
                                    try {
                                        tmpListener.onDataArrival(ts, sMsg);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                            else if (cmd == 0x01) {
                                // CMD(1B) + INSTANCE(4B) //
                                int instance = ((recvData[1] << 24) & 0xFF000000) | ((recvData[2] << 16) & 0xFF0000) | ((recvData[3] << 8) & 0xFF00) | (recvData[4] & 0xFF);
                                // A stop frame ends this loop only when its ident equals this
                                // instance's mIdent, so stop frames from other processes on the
                                // same group and port are ignored.
                                if (instance == mIdent) {
                                    break;
                                }
                            }
                            else {
                                continue;
                            }
                        } while (true);

                        if (recvSocket != null) {
                            try {
                                recvSocket.close();
                                // The socket is set to null after closing so that the finally
                                // block does not close it a second time.
                                recvSocket = null;
                            }
                            catch (Exception ignored) {
                            }
                        }

                        //
                        // stop listening
                        //
                        mMutex.lock();
                        Set<RecvListener> tmpListeners;
                        // Stop callbacks go to whichever set is still registered; once
                        // stopRecvListening has set the key to null, this lookup finds nothing,
                        // because that method has already notified the departing listener itself.
                        tmpListeners = mRecvListeners.get(ipPortKeyHashCode);
                        mMutex.unlock();
                        if (tmpListeners != null && !tmpListeners.isEmpty()) {
                            for (RecvListener tmpListener : tmpListeners) {
                                try {
                                    tmpListener.onStopListening();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        // The flag is cleared so that the finally block does not send
                        // onStopListening a second time.
                        bNeedNotifyStop = false;
                    }
                    catch (Exception ignored) {
                    }
                    finally {
                        // When socket setup throws before signalling, the waiting caller is
                        // released here and is never left blocked. The listeners are dropped
                        // so that a later start tries again, and startRecvListening returns
                        // false in that case.
                        if (!bLocalComplete) {
                            mMutex.lock();
                            mRecvListeners.remove(ipPortKeyHashCode);
                            mMutex.unlock();
                            synchronized (cond) {
                                bComplete[0] = true;
                                cond.notify();
                            }
                        }
                        if (recvSocket != null) {
                            try {
                                recvSocket.close();
                            }
                            catch (Exception ignored) {
                            }
                        }
                        // The flag is still set here only when an exception escaped after
                        // onStartListening was called.
                        if (bNeedNotifyStop) {
                            //
                            // stop listening
                            //
                            mMutex.lock();
                            Set<RecvListener> tmpListeners = mRecvListeners.get(ipPortKeyHashCode);
                            mMutex.unlock();
                            if (tmpListeners != null && !tmpListeners.isEmpty()) {
                                for (RecvListener tmpListener : tmpListeners) {
                                    try {
                                        tmpListener.onStopListening();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    }
                }
            };
            Thread thr = new Thread(thrRunnable, String.format("UdpMulticast-%s:%d", groupIp, port));
            thr.start();

            // The loop guards against spurious wakeups: the flag, not the notify, decides when
            // setup has finished.
            do {
                if (bComplete[0]) break;
                try {
                    cond.wait();
                }
                catch (Exception ignored) {
                }
            } while (true);
            if (!bComplete[1]) return false;
        }

        return true;
    }

    /**
     * Returns true whenever the arguments are valid, even if the listener was not registered. When
     * the listener removed is the last one, the key is set to null and a 5-byte stop frame (0x01
     * followed by mIdent in big-endian order) is multicast to end the receive thread. A listener
     * that was registered always gets onStopListening from this method.
     */
    public boolean stopRecvListening(String groupIp, int port, RecvListener listener)
    {
        if (groupIp == null || groupIp.isEmpty()) return false;
        if (port < 0 || port > 65535) return false;
        if (listener == null) return false;
        if (!isGroupIp(groupIp)) return false;

        String ipPortKey = String.format("%s:%d", groupIp, port);
        int ipPortKeyHashCode = ipPortKey.hashCode();

        mMutex.lock();
        Set<RecvListener> listeners = mRecvListeners.get(ipPortKeyHashCode);
        if (listeners == null || listeners.isEmpty()) {
            mMutex.unlock();
            return true;
        }
        else {
            // Stopping a listener that is not registered still returns true. As in
            // startRecvListening, a fresh set replaces the old one rather than removing in place,
            // so a receive loop holding the old set is not iterating a set being changed.
            listeners = new HashSet<>(listeners);
            if (!listeners.remove(listener)) {
                mMutex.unlock();
                return true;
            }
            if (listeners.isEmpty()) {
                //
                // notify socket
                //
                mRecvListeners.put(ipPortKeyHashCode, null);
                mMutex.unlock();

                byte[] packData = new byte[5];
                int pos = 0;
                packData[pos++] = 0x01;
                packData[pos++] = (byte)((mIdent >> 24) & 0xFF);
                packData[pos++] = (byte)((mIdent >> 16) & 0xFF);
                packData[pos++] = (byte)((mIdent >>  8) & 0xFF);
                packData[pos++] = (byte)((mIdent >>  0) & 0xFF);
                // The stop frame goes through the cached sending socket for this key, and a socket
                // is created if none is cached.
                sendMsgByBytes(groupIp, port, packData);

                try {
                    listener.onStopListening();
                }
                catch (Exception ignored) {
                }
                return true;
            }
            else {
                mRecvListeners.put(ipPortKeyHashCode, listeners);
                mMutex.unlock();
                try {
                    listener.onStopListening();
                } catch (Exception ignored) {
                }
                return true;
            }
        }
    }

    private final static UdpMulticast sInstance = new UdpMulticast();

    /**
     * Guards mRecvListeners; it is held only briefly and is never held across listener callbacks
     * or socket calls.
     */
    private final ReentrantLock mMutex = new ReentrantLock();

    /**
     * Keyed by the hashCode of "ip:port"; a null or empty value means no receive thread should
     * keep running for that key.
     */
    private final Map<Integer, Set<RecvListener>> mRecvListeners = new HashMap<>();
    /**
     * A per-instance random ident placed in stop frames, so a receive thread acts only on stop
     * frames sent by this instance.
     */
    private final int mIdent = (UUID.randomUUID().toString() + new Random(System.currentTimeMillis()).nextInt()).hashCode();

    /**
     * Holds one sending socket per "ip:port" hash; reads and removals synchronize on the map
     * itself.
     */
    private final Map<Integer, MulticastSocket> mSendSockets = new HashMap<>();

    private UdpMulticast() {}

    private boolean isGroupIp(String ip)
    {
        if (ip == null || ip.isEmpty()) return false;
        if (!IpRePattern.matcher(ip).matches()) return false;
        int iSeg0 = Integer.parseInt(ip.substring(0, ip.indexOf('.')));
        return (iSeg0 >= 224 && iSeg0 <= 239);
    }

    /**
     * Sends a raw datagram through the cached socket for the key, creating that socket on first
     * use with a TTL of 255 and joined to the group. On any failure the socket is removed from the
     * cache and closed so the next call builds a new one; the result is whether the send
     * succeeded.
     */
    private boolean sendMsgByBytes(String groupIp, int port, byte[] data)
    {
        String ipPortKey = String.format("%s:%d", groupIp, port);
        int ipPortKeyHashCode = ipPortKey.hashCode();
        // send
        MulticastSocket sendSocket;
        synchronized (mSendSockets) {
            sendSocket = mSendSockets.get(ipPortKeyHashCode);
        }
        boolean ret = false;
        try {
            InetAddress ip = InetAddress.getByName(groupIp);
            if (sendSocket == null) {
                sendSocket = new MulticastSocket(port);
                sendSocket.setSoTimeout(30 * 1000);
                sendSocket.setTimeToLive(255);
                sendSocket.joinGroup(ip);
                mSendSockets.put(ipPortKeyHashCode, sendSocket);
            }
            sendSocket.send(new DatagramPacket(data, data.length, ip, port));
            ret = true;
        }
        catch (Exception ignored) {
            if (sendSocket != null) {
                synchronized (mSendSockets) {
                    mSendSockets.remove(ipPortKeyHashCode);
                }
                try {
                    sendSocket.close();
                }
                catch (Exception ignored1) {
                }
            }
        }
        return ret;
    }

}
