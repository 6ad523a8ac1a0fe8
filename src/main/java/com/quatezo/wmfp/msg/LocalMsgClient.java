/*
 * Keeps one TCP text-line connection, built on Apache MINA, to a message server and exchanges
 * newline-terminated commands over it. The private constructor starts a send thread, and that
 * thread starts a receive thread. The send thread connects, logs in with the static client ID, and
 * sends the queue filled by sendMsg. Incoming lines go from the MINA handler into a receive queue,
 * where the receive thread splits them into a command and its parameters for the registered
 * listeners. The threads share mSession, which initConnection sets and sessionClosed clears, and
 * mLastActiveTime, which traffic and heart beats refresh. Each queue is guarded by its own monitor
 * with wait/notify, and no connect can succeed until setClientID has given an ID other than -1.
 */
package com.quatezo.wmfp.msg;

import android.os.SystemClock;
import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.logging.MdcInjectionFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * Reached only through getInstance, because the constructor is private; every connection setting
 * is static, so it also applies to the next instance after destroy.
 */
public class LocalMsgClient
{
	private static final String TAG = "LocalMsgClient";
	
	/**
	 * Used as sListenPort until setConnectionHostPort picks another port.
	 */
	public static final int DefListenPort = 61400;
	
    // single instance
    private static volatile LocalMsgClient sInstance = null;
    
    // ClientID
    private static int sClientID = -1;
    
    /**
     * Static, so a change is picked up by the next connect attempt; setConnectionHostPort also
     * reconnects a live instance at once.
     */
    private static String sListenHost = "127.0.0.1";
    private static int sListenPort = DefListenPort;
    /**
     * After each send pass, entries beyond this count are dropped from the head, oldest first;
     * zero or negative turns the check off. Example: 60 entries still queued with limit 50 drops
     * the 10 oldest.
     */
    private static int sSendQueueLimit = 50;   // max send queue size, default 50
    /**
     * Entries queued longer than this many ms are dropped from the head. The check runs at most
     * once per min(6000, limit) ms, and zero or negative turns it off.
     */
    private static int sSendTimeLimit = 300000;  // text hold max time at send queue, ms like, default for 300000 (5 mins)
    
    // to client heart beat related
    private static int sHeartBeatInterval = 40000;   // default for 40sec
    
    // destroy flag
    private boolean mDestroyFlg = false;
    /**
     * Uptime in ms of the last sign of life. It is set when a connect succeeds, on every received
     * line and whenever the keep-alive factory sees a server heart beat, and isConnected and the
     * send loop compare it with sHeartBeatInterval + 20000.
     */
    private long mLastActiveTime = 0L;  // ms like
    
    // connection and session
    private NioSocketConnector mConnector = null;
    /**
     * Set on the thread that runs initConnection and cleared on a MINA I/O thread by
     * sessionClosed, so readers copy it into a local before using it.
     */
    private IoSession mSession = null;
    
    // send text buffer (unsent messages are dropped by the limits sSendQueueLimit and sSendTimeLimit)
    private final Queue<SendMsg> mSendBuffers = new LinkedList<SendMsg>();
    
    // received text buffer
    private final Queue<RecvMsg> mRecvBuffer = new LinkedList<RecvMsg>();
    
    // all purpose message receive listener
    private final Set<MsgListener> mAllMsgRecvListeners = new HashSet<MsgListener>();
    
    // special command message receive listeners
    private final Map<String, Set<MsgListener>> mSpcMsgRecvListeners = new HashMap<String, Set<MsgListener>>();
    
    /**
     * Double-checked locking on the class monitor. sInstance is volatile, so a thread that sees it
     * non-null also sees the finished object. The first call creates the instance, which starts
     * its send thread connecting right away, retrying with backoff while the client ID is still
     * -1.
     */
    public static LocalMsgClient getInstance()
    {
        if(sInstance == null)
        {
            synchronized(LocalMsgClient.class)
            {
                if (sInstance == null) sInstance = new LocalMsgClient();
            }
        }
        
        return sInstance;
    }
    
    /**
     * destroy clears sInstance, so a later getInstance builds a fresh client with new threads.
     */
    public static void freeInstance()
    {
        if (sInstance != null) sInstance.destroy();
    }
    
    /**
     * Both worker threads live as long as the instance; they stop only once destroy sets
     * mDestroyFlg and wakes them.
     */
    private LocalMsgClient()
    {
        // start send loop thread
        Thread thSL = new Thread(mSendLoop, "LocalMsgSend");
        // Replaces the name passed to the constructor, so the thread shows as
        // LocalMsgClient-SendThread.
        thSL.setName("LocalMsgClient-SendThread");
        thSL.start();
    }
    
    /**
     * An open socket alone is not enough. With the default 40000 ms interval the limit is 60000
     * ms, so a session that has heard nothing for 61 s reports false even though MINA still calls
     * it connected.
     */
    public boolean isConnected()
    {
        IoSession session = mSession;
        return session != null
                && session.isConnected()
                && SystemClock.uptimeMillis() - mLastActiveTime <= sHeartBeatInterval + 20000;
    }
    
    /**
     * Runs once per instance; later calls see mDestroyFlg and do nothing.
     */
    public void destroy()
    {
        synchronized(LocalMsgClient.class)
        {
            if (mDestroyFlg == false)
            {
                Log.d(TAG, "destroy(), destroy instance of LocalMsgClient begin");
                
                // The logout line is written while the session is still open. The 300 ms sleep
                // that follows gives it a chance to go out before close(true) shuts the session.
                if (mSession != null) mSession.write(LocalMsgBuilder.buildMsg("logout", sClientID));
                
                try { Thread.sleep(300); } catch (Exception ex) {}
                
                // mark destroy
                mDestroyFlg = true;
                
                if (mSession != null) mSession.close(true);
                
                // the connector's selector and I/O threads are released with it
                if (mConnector != null) mConnector.dispose();
                
                // send and receive thread notify
                synchronized(mSendBuffers) {
                    // Wakes the send loop from its 6 s wait so it sees mDestroyFlg and returns.
                    mSendBuffers.notify();
                }
                
                synchronized(mRecvBuffer)
                {
                    // Wakes the receive loop from its wait so it returns.
                    mRecvBuffer.notify();
                }
                
                // Clears the singleton only when it is this object, so destroying an older
                // instance leaves a newer one in place.
                if (sInstance == this) sInstance = null;
                
                Log.d(TAG, "destroy(), destroy instance of LocalMsgClient end");
            }
        }
    }
    
    /**
     * With no session yet, the new ID is simply used by the next initConnection. With a session,
     * the login is resent at once without waiting.
     */
    public static void setClientID(int id)
    {
        if (id != sClientID)
        {
            Log.d(TAG, "setClientID(), change ClientID from " + sClientID + " to " + id);
            
            sClientID = id;
            
            if (sInstance != null)
            {
                IoSession nsess = null;
                // The instance monitor is the same one initConnection holds, so the session read
                // here is never taken while a connect is half done.
                synchronized (sInstance)
                {
                    nsess = sInstance.mSession;
                }
                
                if (nsess != null)
                {
                    Log.d(TAG, "setClientID(), resend LOGIN to server. host=" + sListenHost + 
                            ", port=" + sListenPort + ", ClientID=" + sClientID);
                    
                    // send login to server, without waiting for the write to finish
                    sInstance.sendLoginToServer(false);
                }
            }
        }
    }
    
    /**
     * Takes seconds, clamps them into 10..120 and stores milliseconds. Example: 5 becomes 10000
     * ms, 300 becomes 120000 ms and 45 becomes 45000 ms. The liveness checks use the new value at
     * once, but a keep-alive filter only gets it at its next initConnection.
     */
    public static void setHeartBeatInterval(int hb)
    {
        if (hb != sHeartBeatInterval)
        {
            if (hb <= 10)
            {
                Log.d(TAG, "setHeartBeatInterval(), set heart beat interval to low limit (10)");
                hb = 10;
            }
            else if (hb >= 120)
            {
                Log.d(TAG, "setHeartBeatInterval(), set heart beat interval to high limit (120)");
                hb = 120;
            }
            else
            {
                Log.d(TAG, "setHeartBeatInterval(), set heart beat interval to " + hb);
            }
            
            // ms like
            sHeartBeatInterval = hb * 1000;
        }
    }
    
    /**
     * A null or empty host, or a port outside 1..65535, is only logged. The host is compared
     * case-insensitively, so a change of letter case alone changes nothing.
     */
    public static void setConnectionHostPort(String theHost, int thePort)
    {
        if (theHost == null
            || theHost.isEmpty()
            || thePort <= 0 || thePort > 65535)
        {
            Log.e(TAG, "setConnectionHostPort(), invalid param! host=" + theHost + ", port=" + thePort);
        }
        else if (theHost.equalsIgnoreCase(sListenHost) == false
            || sListenPort != thePort)
        {
            Log.d(TAG, "setConnectionHostPort(), change connection from "
                    + sListenHost + ":" + sListenPort + " to "
                    + theHost + ":" + thePort);
            
            sListenHost = theHost;
            sListenPort = thePort;
            
            if (sInstance != null)
            {
                synchronized (sInstance)
                {
                    // mConnector is set only after a full connect and login, so before the first
                    // success only the static values change and the send loop uses them on its
                    // next attempt.
                    if (sInstance.mConnector != null)
                    {
                        Log.d(TAG, "setConnectionHostPort(), reconnect to server. host=" + theHost + ", port=" + thePort);
                        
                        // Reconnects synchronously on the caller's thread. The call blocks for the
                        // connect plus up to three login tries, and initConnection disposes the
                        // old connector first.
                        if (sInstance.initConnection() == false)
                        {
                            Log.e(TAG, "setConnectionHostPort(), reconnect to server failed! host=" + theHost + ", port=" + thePort);
                        }
                        else
                        {
                            // Restarts the liveness clock for the new session; a failed reconnect
                            // leaves it untouched.
                            sInstance.mLastActiveTime = SystemClock.uptimeMillis();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Any value is accepted; the send loop treats zero or negative as no limit.
     */
    public static void setSendQueueLimit(int queueLimit)
    {
        if (sSendQueueLimit != queueLimit)
        {
            Log.d(TAG, "setSendQueueLimit(), change send queue limination from " + sSendQueueLimit + " to " + queueLimit);
            sSendQueueLimit = queueLimit;
        }
    }
    
    /**
     * The value is in ms; the send loop treats zero or negative as no limit.
     */
    public static void setSendTimeLimit(int timeLimit)
    {
        if (sSendTimeLimit != timeLimit)
        {
            Log.d(TAG, "setSendTimeLimit(), change send time limination from " + sSendTimeLimit + " to " + timeLimit);
            sSendTimeLimit = timeLimit;
        }
    }
    
    // send message raw
    public void sendMsg(String msg)
    {
        // Null or empty text is rejected here, so the send loop never writes an empty line.
        if (msg == null || msg.isEmpty())
        {
            Log.e(TAG, "sendMsg(), invalid param! msg=" + msg);
        }
        else
        {
            // Only queues the line and wakes the send loop, so the call returns at once even while
            // disconnected. The line then waits there, subject to the queue and time limits.
            synchronized(mSendBuffers)
            {
                mSendBuffers.add(new SendMsg(msg));
                mSendBuffers.notify();
            }
        }
    }
    
    // send message
    // cmd : _COMMAND_NAME_
    // params : key1,value1,key2,value2,...
    public void sendMsg(String cmd, Object... params)
    {
        if (cmd == null || cmd.isEmpty())
        {
            Log.e(TAG, "sendMsg(), invalid param! cmd=" + cmd);
        }
        else
        {
            // The line text comes from LocalMsgBuilder.buildMsg and then takes the same queue path
            // as a raw message.
            sendMsg(LocalMsgBuilder.buildMsg(cmd, params));
        }
    }
    
    // send message
    // cmd : _COMMAND_NAME_
    // params : _PARAM_MAP_
    public void sendMsg(String cmd, Map<Object, Object> params)
    {
        if (cmd == null || cmd.isEmpty())
        {
            Log.e(TAG, "sendMsg(), invalid param! cmd=" + cmd);
        }
        else
        {
            sendMsg(LocalMsgBuilder.buildMsg(cmd, params));
        }
    }
    
    /**
     * onConnect and onClose reach only all-purpose listeners and run on MINA I/O threads. recvMsg
     * runs on the receive thread and gets null params when the line had no parameter text.
     */
    public static interface MsgListener
    {
        public void onConnect();
        
        public void recvMsg(String cmd, LocalMsgParam params);
        
        public void onClose();
    }
    
    /**
     * Makes l all-purpose and removes it from every command set, so it never gets one message
     * twice; command sets left empty are dropped.
     */
    public void setMsgRecvListener(MsgListener l)
    {
        if (l != null)
        {
            synchronized(mAllMsgRecvListeners)
            {
                // All three registration methods take the two locks in the same order, all-purpose
                // set first.
                synchronized(mSpcMsgRecvListeners)
                {
                    mAllMsgRecvListeners.add(l);
                    
                    // Keys are gathered first and removed after the loop, because removing from
                    // the map while walking its entrySet would throw
                    // ConcurrentModificationException.
                    Set<String> deleteKeys = new HashSet<String>();
                    for (Map.Entry<String, Set<MsgListener>> et : mSpcMsgRecvListeners.entrySet())
                    {
                        et.getValue().remove(l);
                        if (et.getValue().isEmpty()) deleteKeys.add(et.getKey());
                    }
                    
                    for (String acmd : deleteKeys) mSpcMsgRecvListeners.remove(acmd);
                }
            }
        }
    }
    
    /**
     * The command set is created on first use. A listener already registered as all-purpose is
     * left as it is, since it already gets every command.
     */
    public void setMsgRecvListener(String cmd, MsgListener l)
    {
        if (l != null)
        {
            // only register if l is not already an all purpose receiver
            synchronized(mAllMsgRecvListeners)
            {
                synchronized(mSpcMsgRecvListeners)
                {
                    if (mAllMsgRecvListeners.contains(l) == false)
                    {
                        if (mSpcMsgRecvListeners.containsKey(cmd) == false)
                        {
                            mSpcMsgRecvListeners.put(cmd, new HashSet<MsgListener>());
                        }
                        
                        mSpcMsgRecvListeners.get(cmd).add(l);
                    }
                }
            }
        }
    }
    
    /**
     * Removes l from the all-purpose set and from every command set, dropping command sets left
     * empty.
     */
    public void clrMsgRecvListener(MsgListener l)
    {
        if (l != null)
        {
            // try remove l from all purpose receiver set
            synchronized(mAllMsgRecvListeners)
            {
                synchronized(mSpcMsgRecvListeners)
                {
                    mAllMsgRecvListeners.remove(l);
                    
                    Set<String> deleteKeys = new HashSet<String>();
                    for (Map.Entry<String, Set<MsgListener>> et : mSpcMsgRecvListeners.entrySet())
                    {
                        et.getValue().remove(l);
                        if (et.getValue().isEmpty()) deleteKeys.add(et.getKey());
                    }
                    
                    for (String cmd : deleteKeys) mSpcMsgRecvListeners.remove(cmd);
                }
            }
        }
    }
    
    // initialize connection
    private synchronized boolean initConnection()
    {
        // initConnection is synchronized on the instance, so setClientID and setConnectionHostPort
        // wait for it. It blocks through the connect and up to three login tries.
        Log.d(TAG, "initConnection(), initialize connection begin. port=" + sListenPort);
        
        // check param
        if (sClientID == -1)
        {
            // -1 means no ID has been set; the send loop keeps retrying with backoff until one is.
            Log.e(TAG, "initConnection(), invalid term id!");
            return false;
        }
        
        // release garbage
        if (mConnector != null)
        {
            Log.d(TAG, "release connection still hold");
            
            // release connection
            mConnector.dispose();
            
            // dispose closes the old connector's sessions and I/O threads. Nulling the field means
            // a failed attempt below leaves no connector set.
            mConnector = null;
        }
        
        // mina configuration
        final NioSocketConnector nsc = new NioSocketConnector();
        nsc.getSessionConfig().setSendBufferSize(16*1024);
        nsc.getSessionConfig().setReadBufferSize(16*1024);
        nsc.getSessionConfig().setKeepAlive(true);
        // Sets the session's BOTH_IDLE time to 30 s; the keep-alive filter added below watches
        // that idle status too.
        nsc.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 30);   // 30sec
        
        final TextLineCodecFactory tlcf = new TextLineCodecFactory(Charset.forName("UTF-8"));
        // An incoming line longer than 5000 characters raises a decoder error, which reaches
        // exceptionCaught, and that closes the session.
        tlcf.setDecoderMaxLineLength(5000);
        tlcf.setEncoderMaxLineLength(Integer.MAX_VALUE);
        
        final DefaultIoFilterChainBuilder fcb = nsc.getFilterChain();
        
        // set mdc, text codec and keep alive filters
        fcb.addLast("mdc", new MdcInjectionFilter());
        // The codec comes before the heartbeat filter, so the keep-alive factory compares decoded
        // Strings with its literals.
        fcb.addLast("codec", new ProtocolCodecFilter(tlcf));
        final KeepAliveFilter kaf = new KeepAliveFilter(new KeepAliveMessageFactoryImpl(), IdleStatus.BOTH_IDLE);
        // Idle events still pass on to the handler's sessionIdle after the filter has handled
        // them.
        kaf.setForwardEvent(true);
        // The filter takes seconds, so the stored ms are divided: the default 40000 becomes 40.
        kaf.setRequestInterval(sHeartBeatInterval / 1000);
        // This 20 s response timeout matches the 20000 ms grace that isConnected and the send loop
        // add to the interval.
        kaf.setRequestTimeout(20);
        fcb.addLast("heartbeat", kaf);
        
        // set commu filter
        nsc.setHandler(new CommuProtocolHandler());
        
        // connect to server
        try
        {
            ConnectFuture cf = nsc.connect(new InetSocketAddress(sListenHost, sListenPort));
            
            // The connect is asynchronous; this blocks the calling thread until it completes or
            // fails.
            cf.awaitUninterruptibly();
            if (cf.isConnected() == false)
            {
                // dispose connect
                nsc.dispose();
                return false;
            }
            
            Log.d(TAG, "initConnection(), ### ConnectFuture connect ok! sListenHost=" + sListenHost + ",port=" + sListenPort);
            
            // The session is stored before the login because sendLoginToServer writes through
            // mSession.
            mSession = cf.getSession();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "initConnection(), connect to server failed! host=" + sListenHost + ", port=" + sListenPort + ", err=" + ex.getMessage());
            
            // dispose connect
            nsc.dispose();
            return false;
        }
        
        // send login to server
        boolean loginOK = false;
        // Up to three tries, each waiting for its write to finish. After the first, second and
        // third failure it sleeps 1, 2 and 3 s, so a failed login costs about 6 s.
        for (int i = 0; i < 3; i++)
        {
            if ((loginOK = sendLoginToServer(true)) == true) break;
            
            try { Thread.sleep((i+1)*1000); } catch (Exception ex) {}
        }
        
        if (loginOK == false)
        {
            Log.e(TAG, "initConnection(), send login msg to server failed! host=" + sListenHost + ", port=" + sListenPort);
            
            // dispose connect
            nsc.dispose();
            return false;
        }
        
        Log.d(TAG, "initConnection(), initialize connection end. port=" + sListenPort);
        
        // Set only on full success; setConnectionHostPort relies on this field to tell whether a
        // connection was ever made.
        mConnector = nsc;
        
        // initialize success
        return true;
    }
    
    // send login to server
    private boolean sendLoginToServer(boolean waitreply)
    {
        // check param
        if (sClientID == -1)
        {
            Log.e(TAG, "sendLoginToServer(), invalid term id!");
            return false;
        }
        
        // Writes a login line with the client ID, plus the local IPv4 address when one is found.
        // With waitreply false it returns true as soon as the write is handed to MINA. Otherwise
        // it blocks until the write completes and returns whether it finished without an
        // exception; no server answer is read.
        WriteFuture wf = null;
        
        if (mSession == null)
        {
            Log.e(TAG, "sendLoginToServer(), session is null!");
            return false;
        }
        
        // send login to server
        Log.d(TAG, "sendLoginToServer(), send LOGIN to server. host=" + sListenHost + ", port=" + sListenPort + ", ClientID=" + sClientID);
        
        String lip = this.getLocalIpAddress();
        if (lip == null || lip.isEmpty())
        {
            Log.e(TAG, "sendLoginToServer(), get local ip address failed!");
            
            // write login msg
            wf = mSession.write(LocalMsgBuilder.buildMsg("login", sClientID));
        }
        else
        {
            Log.d(TAG, "sendLoginToServer(), local ip address is " + "\"" + lip + "\"");
            
            // write login msg
            wf = mSession.write(LocalMsgBuilder.buildMsg("login", sClientID, lip));
        }
        
        // Callers that don't wait, setClientID and the send loop's heart-beat recovery, ignore the
        // outcome.
        if (waitreply == false) return true;
        
        if (wf == null)
        {
            Log.e(TAG, "sendLoginToServer(), get send login msg WriteFuture failed!");
            return false;
        }
        
        wf.awaitUninterruptibly();
        // A null exception means the write completed without error.
        if (wf.getException() == null)
        {
            Log.d(TAG, "sendLoginToServer(), send login msg ok");
            return true;
        }
        else
        {
            Log.e(TAG, "sendLoginToServer(), send login msg failed!");
            return false;
        }
    }
    
    // get local ip address
    public String getLocalIpAddress()
    {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements())
                {
                    InetAddress ia = enumIpAddr.nextElement();
                    if (!ia.isLoopbackAddress())
                    {
                        String ipaddr = ia.getHostAddress();
                        if (ipaddr.matches("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$"))
                            return ipaddr;
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            Log.e(TAG, "getLocalIpAddress(), meet exception! e=" + ex.getMessage());
            ex.printStackTrace();
        }
        
        return null;
    }
    
    // send thread
    private final Runnable mSendLoop = new Runnable() {
        // Runs for the life of the instance. Each pass of the outer loop first connects when there
        // is no session, then waits for queued lines while watching the heart beat, then sends the
        // queue and trims it.
        public void run()
        {
            // open receive thread
            {
                // start receive loop thread
                Thread thRL = new Thread(mRecvLoop, "LocalMsgRecv");
                // Replaces the name passed to the constructor.
                thRL.setName("LocalMsgClient-RecvThread");
                thRL.start();
            }
            
            // Starts at 0, so the first send pass always checks hold times.
            long nextSendTimeLimit = 0L;
            
            // loop send msg to local server
            while (mDestroyFlg == false)
            {
                // try connect to server
                int connInter = 2000;  // 2 sec firstly
                // connInter is reset to 2000 on each outer pass, so every new disconnect starts
                // the backoff again. Failed attempts wait 2, 4, 8 and 16 s, then 32 s from then
                // on, because doubling stops once the wait reaches 30000 ms.
                while (mSession == null)
                {
                    // if instance destroy, end loop
                    if (mDestroyFlg) return;
                    
                    // try connect to server
                    if (initConnection() == false)
                    {
                        // connect failed, retry as ConnInter
                        
                        // ConnInter waiting
                        try { Thread.sleep(connInter); } catch (Exception ex) {}
                        
                        // increase next ConnInter waiting time, stop growing once 30sec is reached
                        if (connInter < 30000) connInter *= 2;
                    }
                    else
                    {
                        Log.d(TAG, "SendLoop(), connect to server successful");
                        
                        // reset last time stamp
                        mLastActiveTime = SystemClock.uptimeMillis();
                        
                        // wait for server finish session created
                        try { Thread.sleep(1000); } catch (Exception ex) {}
                        
                        break;
                    }
                }
                
                Log.d(TAG, "SendLoop(), try to wait message to send ...");
                
                // Recovery logins are spaced from this moment, so the first one comes no sooner
                // than one interval plus 20 s after the wait begins.
                long lastSendHB = SystemClock.uptimeMillis();
                
                // wait for send msg
                while (mSession != null && mSendBuffers.isEmpty())
                {
                    synchronized(mSendBuffers)
                    {
                        try
                        {
                            // The wait releases the lock. It ends when sendMsg, destroy,
                            // sessionClosed or exceptionCaught calls notify, or after 6 s, so the
                            // heart-beat check below runs at least every 6 s or so.
                            mSendBuffers.wait(6000);  // wait for 6 sec
                            
                            // if function return, it may happen:
                            // ** instance try to destory and send msg to server
                            // ** message need to send
                            // ** real 6 sec wait time out
                            // so, now need to know function return by which reason
                            
                            if (mDestroyFlg) return;
                            
                            // Leaving this inner loop with mSession null sends the outer loop back
                            // to its reconnect step.
                            if (mSession == null)
                            {
                                // connection broke, reconnect to server(return to loop begin)
                                break;
                            }
                            else if (mSendBuffers.isEmpty() == false)
                            {
                                // wait for send msg successfully, go to send logic
                                Log.d(TAG, "SendLoop(), wait message to send successful");
                                break;
                            }
                        }
                        catch (InterruptedException ex) {}
                    }
                    
                    // check hb interval, if timeout, send heart beat
                    long nowtime = SystemClock.uptimeMillis();
                    // Both spans must pass. With the default 40000 ms, 60 s of silence triggers a
                    // login, and another waits at least a further 60 s.
                    if (nowtime - mLastActiveTime >= sHeartBeatInterval + 20000
                        && nowtime - lastSendHB >= sHeartBeatInterval + 20000)
                    {
                        lastSendHB = nowtime;
                        
                        // heart beat timeout, need to login to server again
                        sendLoginToServer(false);
                    }
                }
                
                if (mSession != null && mSendBuffers.isEmpty() == false)
                {
                    long nowtime = SystemClock.uptimeMillis();
                    
                    boolean checkSendTime = false;
                    // Example: a 300000 ms limit is checked every 6000 ms, and a 2000 ms limit
                    // every 2000 ms.
                    if (sSendTimeLimit > 0 && nowtime > nextSendTimeLimit)
                    {
                        checkSendTime = true;
                        nextSendTimeLimit = nowtime + (6000 > sSendTimeLimit ? sSendTimeLimit : 6000);
                    }
                    
                    // send msg
                    if (mSendBuffers.isEmpty() == false)
                    {
                        synchronized(mSendBuffers)
                        {
                            SendMsg sm = null;
                            // While the ID is -1 nothing is written; queued lines stay queued and
                            // are only trimmed.
                            if (sClientID != -1)
                            {
                                // send msg; the session is read once per message and checked
                                // before the poll, so a closure on the I/O thread leaves the rest
                                // queued for the next session
                                IoSession session = null;
                                while ((session = mSession) != null && (sm = mSendBuffers.poll()) != null)
                                {
                                    // write hands the line to MINA and returns without waiting;
                                    // write errors reach exceptionCaught.
                                    session.write(sm.msg);
                                }
                            }
                            
                            // check queue limit
                            if (sSendQueueLimit > 0 && mSendBuffers.isEmpty() == false)
                            {
                                // Example: 60 entries left and limit 50 gives drpcnt 10, so the 10
                                // oldest are dropped.
                                int drpcnt = mSendBuffers.size() - sSendQueueLimit;
                                if (drpcnt > 0)
                                {
                                    for (int i = 0; i < drpcnt; i++) mSendBuffers.poll();
                                }
                            }
                            
                            // check queue hold time
                            if (checkSendTime && mSendBuffers.isEmpty() == false)
                            {
                                // Entries sit in the order they were queued, so their timestamps
                                // rise from the head and the loop stops at the first one still
                                // young enough. Example: with limit 300000 and now 1000000, an
                                // entry from 650000 is dropped because 950000 < 1000000, while one
                                // from 710000 stays.
                                while ((sm = mSendBuffers.peek()) != null
                                        && sm.timestamp + sSendTimeLimit < nowtime)
                                {
                                    mSendBuffers.poll();
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    
    // receive thread
    private final Runnable mRecvLoop = new Runnable() {
        
        // Consumes what messageReceived queues and does the listener calls, so none of them runs
        // on a MINA I/O thread.
        public void run()
        {
            while (mDestroyFlg == false)
            {
                // receive message and notify to message receivers
                // The lock is held only to wait and to take a message, never while listeners
                // run, so messageReceived on the I/O thread does not wait for a slow listener.
                synchronized(mRecvBuffer)
                {
                    // The empty check and the wait happen under the same lock that messageReceived
                    // holds to add and notify, so a line added just before the wait is not missed.
                    if (mRecvBuffer.isEmpty())
                    {
                        try
                        {
                            mRecvBuffer.wait();  // wait until a message arrives or destroy
                            // Woken by destroy, it exits. Woken by a new line, it falls through to
                            // drain the queue.
                            if (mDestroyFlg) return;
                        }
                        catch (InterruptedException ex) {}
                    }
                }
                
                // receive message and notify to message receivers
                RecvMsg rm = null;
                // Takes one line at a time, so the lock is free while listeners run.
                while ((rm = pollRecvMsg()) != null)
                {
                    if (rm.msg == null || rm.msg.equals("")) continue;
                    
                    String fstr = rm.msg.trim();
                    if (fstr == null || fstr.equals("")) continue;
                    
                    String cmd = null;
                    String param = null;
                    
                    // Text before the first LocalMsgBuilder.SplitCmdParam becomes the command and
                    // the trimmed text after it becomes the parameter text. A line without the
                    // separator is all command, with param left null.
                    int ppos = fstr.indexOf(LocalMsgBuilder.SplitCmdParam);
                    if (ppos < 0)
                    {
                        cmd = fstr;
                    }
                    else
                    {
                        cmd = fstr.substring(0, ppos);
                        param = fstr.substring(ppos + LocalMsgBuilder.SplitCmdParam.length()).trim();
                    }
                    
                    // all purpose receiver dispatch
                    if (mAllMsgRecvListeners.isEmpty() == false)
                    {
                        // Listeners run while this lock is held, so registering or clearing from
                        // another thread waits until the dispatch ends. Each listener gets its own
                        // parseParams result, or null when there is no parameter text.
                        synchronized(mAllMsgRecvListeners)
                        {
                            for (MsgListener l : mAllMsgRecvListeners)
                            {
                                l.recvMsg(cmd, param == null || param.isEmpty() ?
                                        null : LocalMsgBuilder.parseParams(param));
                            }
                        }
                    }
                    
                    // message dispatch
                    if (mSpcMsgRecvListeners.isEmpty() == false)
                    {
                        // Command-specific listeners receive the message after all all-purpose
                        // listeners. They run on a copy taken under the lock, so a listener set or
                        // cleared meanwhile never changes the set being walked.
                        Set<MsgListener> ss = null;
                        synchronized(mSpcMsgRecvListeners)
                        {
                            ss = mSpcMsgRecvListeners.get(cmd);
                            if (ss != null) ss = new HashSet<MsgListener>(ss);
                        }
                        if (ss != null && ss.size() > 0)
                        {
                            for (MsgListener l : ss)
                            {
                                l.recvMsg(cmd, param == null || param.isEmpty() ?
                                        null : LocalMsgBuilder.parseParams(param));
                            }
                        }
                    }
                }
            }
        }
    };
    
    /**
     * Returns null once the queue is empty, which ends the receive loop's drain.
     */
    private RecvMsg pollRecvMsg()
    {
        synchronized(mRecvBuffer)
        {
            return mRecvBuffer.poll();
        }
    }
    
    // send msg object
    private static final class SendMsg
    {
        /**
         * Taken when sendMsg queues the line; the hold-time check compares it with sSendTimeLimit.
         */
        public final long timestamp = SystemClock.uptimeMillis();
        public final String msg;
        
        public SendMsg(String msg) {
            this.msg = msg;
        }
    }
    
    // receive msg object
    private static final class RecvMsg
    {
        public final String msg;
        
        public RecvMsg(String msg) {
            this.msg = msg;
        }
    }
    
    // keep alive message
    private class KeepAliveMessageFactoryImpl implements KeepAliveMessageFactory
    {
        /**
         * A server "hbsr" is a request, which the filter answers with getResponse; "hbsa" answers
         * our "hbcr". Either one refreshes mLastActiveTime here, because the filter consumes
         * heart-beat lines and they never reach messageReceived.
         */
        public boolean isRequest(IoSession session, Object message)
        {
            if (message.equals("hbsr")) {
                mLastActiveTime = SystemClock.uptimeMillis();
                return true;
            }
            return false;
        }
        
        public boolean isResponse(IoSession session, Object message)
        {
            if (message.equals("hbsa")) {
                mLastActiveTime = SystemClock.uptimeMillis();
                return true;
            }
            return false;
        }
        
        /**
         * Sent by the filter when the session has been idle for the request interval.
         */
        public Object getRequest(IoSession session)
        {
            return "hbcr";
        }
        
        public Object getResponse(IoSession session, Object request)
        {
            return "hbca";
        }
    }
    
    /**
     * Runs on MINA I/O threads; it connects session events to mSession, the send loop and the
     * receive queue.
     */
    private class CommuProtocolHandler extends IoHandlerAdapter
    {
        @Override
        public void exceptionCaught(IoSession session, Throwable cause)
                throws Exception
        {
            // Any exception in any session ends it here, whichever session it comes from.
            super.exceptionCaught(session, cause);
            
            long nowtime = SystemClock.uptimeMillis();
            
            Log.d(TAG, "exceptionCaught(), unexpected exception. sid=" + session.getId() + ", cause=" + cause + ", time=" + nowtime);
            
            // The session is closed here. sessionClosed then clears mSession, tells the listeners
            // and wakes the send loop so it reconnects.
            session.close(true);
            
            if (mSession != null)
            {
                if (mSession == session)
                {
                    Log.d(TAG, "exceptionCaught(), session closed. sid=" + session.getId() + ", time=" + nowtime);
                }
                else
                {
                    Log.e(TAG, "exceptionCaught(), unexpect session closure! mSession="+mSession+", session="+session);
                }
                
                synchronized(mSendBuffers)
                {
                    // Wakes the send loop from its 6 s wait straight away.
                    mSendBuffers.notify();
                }
            }
        }

        @Override
        public void messageReceived(IoSession session, Object message)
                throws Exception
        {
            super.messageReceived(session, message);
            
            long nowtime = SystemClock.uptimeMillis();
            
            // Any application line counts as activity for isConnected and the heart-beat check.
            mLastActiveTime = nowtime;
            
            Log.d(TAG, "messageReceived(), received message. sid=" + session.getId() + ", msg= \"" + message + "\", time=" + nowtime);
            
            synchronized(mRecvBuffer) {
                // The codec ahead of this handler decodes each line to a String, which the cast
                // relies on. Adding and notifying under the queue lock pairs with the receive
                // loop's wait.
                mRecvBuffer.add(new RecvMsg((String)message));
                mRecvBuffer.notify();
            }
        }
        
        @Override
        public void messageSent(IoSession session, Object message)
                throws Exception
        {
            super.messageSent(session, message);
            
            long nowtime = SystemClock.uptimeMillis();
            
            Log.d(TAG, "messageSent(), send message. sid=" + session.getId() + ", msg= \"" + message + "\", time=" + nowtime);
        }
        
        @Override
        public void inputClosed(IoSession session) throws Exception
        {
            super.inputClosed(session);
            
            long nowtime = SystemClock.uptimeMillis();
            
            Log.d(TAG, "inputClosed(), input closed. sid=" + session.getId() + ", time=" + nowtime);
        }
        
        @Override
        public void sessionIdle(IoSession session, IdleStatus status)
                throws Exception
        {
            super.sessionIdle(session, status);
            
            long nowtime = SystemClock.uptimeMillis();
            
            Log.d(TAG, "sessionIdle(), session idle. sid=" + session.getId() + ", time=" + nowtime);
        }
        
        @Override
        public void sessionClosed(IoSession session) throws Exception
        {
            super.sessionClosed(session);
            
            long nowtime = SystemClock.uptimeMillis();
            
            if (mSession != null)
            {
                if (mSession == session)
                {
                    Log.d(TAG, "sessionClosed(), session closed. sid=" + session.getId() + ", time=" + nowtime);
                }
                else
                {
                    // an older session, e.g. one disposed by a reconnect: the current one stays
                    Log.e(TAG, "sessionClosed(), unexpect session closure! mSession="+mSession+", session="+session);
                    return;
                }
                
                // Clearing the field makes the send loop go back to reconnecting, once the notify
                // below wakes it.
                mSession = null;
                
                synchronized(mSendBuffers)
                {
                    mSendBuffers.notify();
                }
                
                // Only all-purpose listeners are told of the close; a stale session's closure
                // returned above without telling anyone.
                if (mAllMsgRecvListeners.isEmpty() == false)
                {
                    synchronized(mAllMsgRecvListeners)
                    {
                        for (MsgListener l : mAllMsgRecvListeners)
                        {
                            l.onClose();
                        }
                    }
                }
            }
        }
        
        @Override
        public void sessionCreated(IoSession session) throws Exception
        {
            super.sessionCreated(session);
            
            long nowtime = SystemClock.uptimeMillis();
            
            Log.d(TAG, "sessionCreated(), session created. sid=" + session.getId() + ", time=" + nowtime);
        }
        
        @Override
        public void sessionOpened(IoSession session) throws Exception
        {
            super.sessionOpened(session);
            
            long nowtime = SystemClock.uptimeMillis();
            
            Log.d(TAG, "sessionOpened(), session opened. sid=" + session.getId() + ", time=" + nowtime);
            
            // Only all-purpose listeners get onConnect; command-specific ones never do.
            if (mAllMsgRecvListeners.isEmpty() == false)
            {
                synchronized(mAllMsgRecvListeners)
                {
                    for (MsgListener l : mAllMsgRecvListeners)
                    {
                        l.onConnect();
                    }
                }
            }
        }
    }
}
