/*
 * Queues Message objects and Runnables for worker threads, which are either started by the handler
 * or are callers that attach themselves. Workers take items under one lock from an immediate FIFO
 * queue, or from a delay queue sorted by due time. Messages go to the callbacks registered for
 * their what value plus the callbacks registered for every message; those sets are replaced
 * copy-on-write, so workers read them without locking. A nonzero serial number stops items
 * carrying it from running at the same time: the worker running one holds the number in a shared
 * mark set, and other workers pass over matching items. Static tables of instances and thread ids
 * let a shutdown hook stop every handler.
 */
package com.quatezo.wmfp.utils;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MsgHandler，用于处理本地的消息，该类是线程安全的，
 * 每个 MsgHandler 可以附带一个或多个线程来工作，所有消息都通过一个共同队列来调度，线程一次性处理多个消息
 * 多个线程的 MsgHandler 无法保证功能的先后调用顺序，但可以通过消息本身的 serialNum 属性来标记该消息是有先后顺序的，
 * 队列中多个线程接收到相同 serialNum 的消息必须保持先后顺序
 */
public class MsgHandler {
    /**
     * Callback and worker errors are logged with the exception's message text only; the throwable
     * itself is not handed to the logger, so no stack trace is written.
     */
    private static final Logger log = LoggerFactory.getLogger( "MsgHandler" );

    /**
     * JVM是否已经关闭
     */
    private static volatile boolean sbVmShutdown = false;
    static {
        // 注册关闭时的回调函数
        java.lang.Runtime.getRuntime().addShutdownHook( new Thread( new Runnable() {
            // Runs once when the JVM shuts down; the flag is set before destroyAll so constructors
            // called from then on throw instead of starting new workers.
            @Override
            public void run() {
                // 标记不再允许创建新的消息处理器
                sbVmShutdown = true;
                // 立即关闭所有的消息处理器对象，不再允许创建任何消息处理器
                MsgHandler.destroyAll();
            }
        } ) );
    }

    /**
     * 消息基类，不对外开放
     */
    private static abstract class MessageInf {
        /**
         * Dispatch switches on this tag to cast a queued item to Message or MsgRunnable, and the
         * remove and has methods use it to skip Runnable items, which have no what value.
         */
        public enum Type {
            Message, Runnable
        }

        /** 类型标记 */
        final Type type;
        public MessageInf(Type type) {
            this.type = type;
        }
        /** 关联序列号，如果非0则表示该消息须串行处理，含有相同序列号的消息不会被同时处理 */
        int serialNum = 0;
    }

    /**
     * MsgHandler 所有实例，用于全部关闭所有对象
     */
    private static final Set<MsgHandler> sAllHandlers = new HashSet<MsgHandler>();

    // 返回一个全局 MsgHandler ，功能和 MsgHandler.getCurMsgHandler 一样，不过即使在没有为当前线程设置任何 Msghandler 的情况下，
    // 该方法也能始终返回一个可用的 MsgHandler
    private static volatile MsgHandler sGlobalHandler = null;
    /**
     * Maps the id of every worker thread, internal or attached, to its handler; always accessed
     * while holding the map's own monitor. attachThread refuses a thread already present, so one
     * thread serves at most one handler at a time.
     */
    private static final Map<Long, MsgHandler> sThrHandlerMap = new HashMap<Long, MsgHandler>();
    /**
     * Lazily builds the process-wide handler with double-checked locking on the volatile field.
     * The thread count comes from setGlobaInitialCount when that ran first, else from the
     * processor count, e.g. 8 cores give 8 threads named GMsgHandlerTrd-<id>.
     */
    public static MsgHandler getGlobalMsgHandler() {
        if( sGlobalHandler == null ) {
            synchronized( MsgHandler.class ) {
                if( sGlobalHandler == null ) {
                    sGlobalHandler = new MsgHandler(
                            sGlobalInitTrdCnt > 0 ? sGlobalInitTrdCnt : Runtime.getRuntime().availableProcessors(),
                            "GMsgHandlerTrd"
                    );
                }
            }
        }
        return sGlobalHandler;
    }
    // 下面功能用于自动分配全局的唯一消息ID
    private static final Object sGlobalMsgIdMutex = new Object();
    private static int sGlobalMsgIdx = 1;
    /**
     * Post-increment under its own lock, so concurrent callers each get a distinct value: 1, then
     * 2, then 3, and so on.
     */
    public static int allocGlobalMsgId() {
        synchronized( sGlobalMsgIdMutex ) {
            return sGlobalMsgIdx ++;
        }
    }
    /**
     * Zero means no count was requested yet, which makes getGlobalMsgHandler fall back to the
     * processor count.
     */
    private static int sGlobalInitTrdCnt = 0;
    /**
     * Clamps the request to at least 1. If the global handler already exists, it can only grow:
     * e.g. 4 active threads and a request for 6 start 2 new threads that attach themselves, while
     * a request for 2 changes nothing, as threads are never removed here.
     */
    public static synchronized void setGlobaInitialCount( int threadCount ) {
        sGlobalInitTrdCnt = threadCount <= 1 ? 1 : threadCount;
        if( sGlobalHandler != null ) {
            int nAddCount = sGlobalInitTrdCnt - sGlobalHandler.getThreadCount();
            if( nAddCount > 0 ) {
                for( int i = 0; i < nAddCount; i ++ ) {
                    Thread thread = new Thread( new Runnable() {
                        @Override
                        public void run() {
                            // Blocks this new thread inside the global handler's loop until it is
                            // detached or the handler is destroyed.
                            sGlobalHandler.attachThread();
                        }
                    } );
                    // Non-daemon, like the handler's internal threads, so these workers keep the
                    // JVM alive until they are interrupted.
                    thread.setDaemon( false );
                    thread.setName( "GMsgHandlerTrd-" + thread.getId() );
                    thread.start();
                }
            }// end if
        }// end if
    }

    /**
     * Returns the handler whose worker is the calling thread, or null when the caller is not a
     * worker; the unlocked isEmpty check only skips the lock when no worker exists at all.
     */
    public static MsgHandler getCurMsgHandler() {
        if( sThrHandlerMap.isEmpty() ) {
            return null;
        }

        Thread thread = Thread.currentThread();
        if( thread == null ) {
            return null;
        }

        Long lngThreadID = thread.getId();
        synchronized( sThrHandlerMap ) {
            return sThrHandlerMap.get( lngThreadID );
        }
    }

    /**
     * Same lookup as getCurMsgHandler, but for an arbitrary thread; null thread or empty map gives
     * null.
     */
    public static MsgHandler getMsgHandlerByThread( Thread thread ) {
        if( thread == null ) {
            return null;
        }

        if( sThrHandlerMap.isEmpty() ) {
            return null;
        }

        Long lngThreadID = thread.getId();
        synchronized( sThrHandlerMap ) {
            return sThrHandlerMap.get( lngThreadID );
        }
    }

    /** 是否已经注销过，防止多次释放时抛出 */
    private boolean mbDestroy = false;

    /**
     * One internal worker with the default name prefix.
     */
    public MsgHandler( ) {
        this( 1, null );
    }

    public MsgHandler( int threadCount ) {
        this( threadCount, null );
    }

    // 构造函数
    // threadCount - 初始化的线程个数，参数 name 指定内部所创建线程的名称前缀，用于帮助区分不同消息处理器的线程
    public MsgHandler( int threadCount, String name ) {
        // After the shutdown hook has run, no new handler can be created.
        if( sbVmShutdown ) {
            throw new RuntimeException( "vm shutdowned" );
        }

        // Registered before any thread starts, so destroyAll can reach this handler even while the
        // constructor is still running.
        synchronized( sAllHandlers ) {
            sAllHandlers.add( this );
        }

        // Zero or negative counts still create one worker, so a handler never starts without a
        // thread.
        if( threadCount < 1 ) {
            threadCount = 1;
        }

        // 创建线程
        for( int i = 0; i < threadCount; i ++ ) {
            // Every internal thread runs the same mWorkLooper instance; all its per-thread state
            // lives in local variables of dispatching, keyed off Thread.currentThread().
            Thread thread = new Thread( mWorkLooper );
            thread.setDaemon( false );
            // A null or empty name falls back to MsgHandlerTrd; e.g. name io and thread id 23 give
            // the thread name io-23.
            String strTrdName = ( name != null && ! name .isEmpty() ) ? name : "MsgHandlerTrd";
            thread.setName( strTrdName + "-" + thread.getId() );
            mInnerThreads.add( thread );

            // The pool cap follows the active thread count: after the third thread it is 3 * 50 =
            // 150 per pool.
            mMaxPooledMsgCnt = ( ++ mActThreadCount ) * MaxPooledMsgPerThread; // 当前允许的消息池中缓存的最大消息个数

            long tid = thread.getId();
            synchronized( sThrHandlerMap ) {
                // The thread is mapped before it starts, so getCurMsgHandler called from its first
                // callback already finds this handler.
                sThrHandlerMap.put( tid, this );
            }

            thread.start();
        }
    }

    /**
     * Counts internal and attached threads together; it is read without mThreadMutex, so a
     * concurrent attach or detach may not be seen yet.
     */
    public int getThreadCount( ) {
        return mActThreadCount;
    }

    // 将当前线程附加到消息处理器中进行工作，该函数会一直处理消息，直到线程被分离或处理器被销毁后才会返回
    public void attachThread() {
        // Returns at once, without looping, when the handler is destroyed, when the thread is
        // already mapped to any handler (which includes this handler's own workers), or when it is
        // already attached. Otherwise it registers the thread, raises the count and pool cap, and
        // then runs the worker loop in the caller's thread until detached or destroyed.
        synchronized( mThreadMutex ) {
            if( mbDestroy ) {
                return ;
            }

            Thread thread = Thread.currentThread();
            if( thread == null ) {
                return ;
            }

            long tid = thread.getId();
            // 查看是否之前已经和某个消息处理器绑定了，此时不再允许和不同的消息处理器绑定在一起，以防消息加载混乱
            synchronized( sThrHandlerMap ) {
                // Checked under both locks so a thread cannot be bound to two handlers, which
                // would let one thread take messages from two queues.
                if( sThrHandlerMap.containsKey( tid ) ) {
                    return ;
                }
            }

            // 检查是否已经被关联了
            if( mAttachThreads.contains(thread ) || mInnerThreads.contains( thread ) ) {
                return ;
            }

            // Only attached threads go into mAttachThreads; detachThread works on this set alone,
            // so internal threads can only be stopped by destroying the handler.
            mAttachThreads.add( thread );
            mMaxPooledMsgCnt = ( ++ mActThreadCount ) * MaxPooledMsgPerThread; // 当前允许的消息池中缓存的最大消息个数

            synchronized( sThrHandlerMap ) {
                sThrHandlerMap.put( tid, this );
            }
        }

        // 开始监听消息并派发
        mWorkLooper.run();
    }

    // 取消当前线程与消息处理器绑定的关系
    public void detachThread() {
        // Called from a callback on an attached thread, this ends that thread's loop once the
        // callback returns, after which attachThread returns to its caller.
        detachThread( Thread.currentThread() );
    }
    /**
     * Works only on threads added by attachThread; internal threads and unknown threads return
     * without effect. It first drops the thread from the handler's books, then marks it for exit
     * and interrupts it so a worker blocked in wait wakes and sees the mark.
     */
    public void detachThread( Thread thread ) {
        if( thread == null ) {
            return ;
        }
        synchronized( mThreadMutex ) {
            if( mbDestroy ) {
                return ;
            }

            // 检查是否已经关联到该处理器中
            if ( ! mAttachThreads.remove( thread ) ) {
                return ;
            }

            // Example: with 3 active threads, the count drops to 2 and the pool cap from 150 to
            // 100.
            mMaxPooledMsgCnt = ( -- mActThreadCount ) * MaxPooledMsgPerThread; // 当前允许的消息池中缓存的最大消息个数

            synchronized( sThrHandlerMap ) {
                sThrHandlerMap.remove( thread.getId() );
            }
        }

        // The looper removes the thread from this set in its finally block once its loop has
        // ended.
        synchronized( mNeedDetachThreads ) {
            mNeedDetachThreads.add( thread );
        }

        // 强制中断
        try {
            // When wait throws InterruptedException it clears the interrupt flag, so isNeedExit
            // relies on membership in mNeedDetachThreads and not on the flag alone. If interrupt
            // itself throws, notifyAll wakes the waiters instead, so they still re-check the set.
            thread.interrupt();
        }
        catch( Exception e ) {
            synchronized( mQueMutex ) {
                mQueMutex.notifyAll();
            }
        }
    }

    // 注销消息处理器，所有未处理完的消息都紧急停止，该操作不可逆，将彻底释放此消息处理器
    public void destroy( ) {
        // The global handler is exempt, so destroy on it does nothing; for any other handler the
        // teardown in finalize runs directly and any throwable from it is swallowed.
        if( sGlobalHandler == this ) {
            return ;// 全局唯一的消息处理器无法销毁
        }

        try {
            this.finalize();
        }
        catch( Throwable e ) {
            // ignore
        }
    }

    // 析构该消息处理器，不可逆转，一旦析构，对象不再可用
    @Override
    protected void finalize( ) throws Throwable {
        // Teardown runs at most once, guarded by this object's monitor and mbDestroy. It marks
        // every internal and attached thread for exit, interrupts them, unmaps their ids and wakes
        // all waiters. Items still in the queues are left there and not dispatched.
        synchronized (this) {
            if (mbDestroy) {
                return;
            }

            // Set before mThreadMutex is taken, so attachThread and detachThread calls made during
            // or after teardown return immediately.
            mbDestroy = true;

            synchronized( mThreadMutex ) {
                if (!mInnerThreads.isEmpty()) {
                    synchronized( mNeedDetachThreads ) {
                        mNeedDetachThreads.addAll( mInnerThreads );
                    }

                    // Interrupting after adding the threads to the detach set means a woken worker
                    // already finds itself marked when isNeedExit runs.
                    for (Thread thr : mInnerThreads) {
                        try {
                            thr.interrupt();
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    mInnerThreads.clear();
                }

                if (!mAttachThreads.isEmpty()) {
                    synchronized( mNeedDetachThreads ) {
                        mNeedDetachThreads.addAll( mAttachThreads );
                    }

                    for (Thread thr : mAttachThreads) {
                        try {
                            thr.interrupt();
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    mAttachThreads.clear();
                }

                // 清理原有的关联数据
                synchronized( sThrHandlerMap ) {
                    // Keys are collected first and removed afterwards, because removing from a
                    // HashMap while iterating its entry set would throw
                    // ConcurrentModificationException.
                    Set<Long> longTid = new HashSet<Long>();
                    for( Map.Entry<Long, MsgHandler> e : sThrHandlerMap.entrySet() ) {
                        if( this != e.getValue() ) {
                            continue;
                        }
                        longTid.add( e.getKey() );
                    }
                    for( Long id : longTid ) {
                        sThrHandlerMap.remove( id );
                    }
                }

                // 唤醒所有等待中的线程
                synchronized( mQueMutex ) {
                    // notifyAll, unlike the single notify used when sending, wakes every waiting
                    // worker so each one re-checks isNeedExit and leaves.
                    mQueMutex.notifyAll();
                }
            }//~ end synchronized

            // 移除队列
            synchronized( sAllHandlers ) {
                sAllHandlers.remove( this );
            }
        }

        super.finalize();
    }

    /** 注销全部的消息处理器对象 */
    public static synchronized void destroyAll() {
        if( sAllHandlers.isEmpty() ) {
            return ;
        }

        // A snapshot is taken because finalize removes each handler from sAllHandlers; iterating
        // the live set while that happens would throw. Unlike destroy, this also tears down the
        // global handler.
        Set<MsgHandler> copyHandlers = new HashSet<MsgHandler>();
        synchronized( sAllHandlers ) {
            copyHandlers.addAll( sAllHandlers );
        }

        if( copyHandlers.isEmpty() ) {
            return ;
        }

        for( MsgHandler mh : copyHandlers ) {
            // Handlers already destroyed are skipped; finalize would return early for them anyway.
            if( mh.mbDestroy ) {
                continue;
            }

            try {
                mh.finalize();
            }
            catch( Throwable e ) {
                // ignore
            }
        }

        // Clearing the field lets getGlobalMsgHandler build a fresh global handler later, unless
        // the VM is shutting down, in which case that constructor throws.
        if( sGlobalHandler != null && copyHandlers.contains( sGlobalHandler ) ) {
            sGlobalHandler = null;
        }

        synchronized( sAllHandlers ) {
            sAllHandlers.removeAll( copyHandlers );
        }
    }

    // 分配当前消息处理器内的消息串号（正数）
    public Object allocSerialNum() {
        // Returns positive numbers unique within this handler's cycle as a boxed Integer, the only
        // type the serialNum overloads accept. After 2147483646 the next increment reaches
        // Integer.MAX_VALUE, which is replaced by 1, so that value is never handed out.
        synchronized( mSerialNumMutex ) {
            ++ mSerialNum;
            if( mSerialNum <= 0 || mSerialNum == Integer.MAX_VALUE ) {
                mSerialNum = 1;
            }
            return mSerialNum;
        }
    }

    // 全局的消息串号计数（负数）
    private static int sGSerialNum = 0;
    private static final Object sGSerialNumMutex = new Object();
    /**
     * Counts down from -1, so global numbers never collide with the positive per-handler numbers;
     * reaching Integer.MIN_VALUE restarts at -1. Serial marks are still kept per handler, so a
     * shared number only orders items sent to the same handler.
     */
    public static Object allocGlobalSerialNum() {
        synchronized( sGSerialNumMutex ) {
            -- sGSerialNum;
            if( sGSerialNum >= 0 || sGSerialNum == Integer.MIN_VALUE ) {
                sGSerialNum = -1;
            }
            return sGSerialNum;
        }
    }

    /**
     * 消息通信接口
     */
    public interface MessageHandler {
        /**
         * After all handlers return, a pooled message that was not re-sent during dispatch is
         * reset and reused, so a reference kept beyond this call may later show other contents.
         */
        void onHandleMessage( Message msg ) throws InterruptedException;
    }

    //-----------------------传入消息的处理逻辑----------------------------
    // 注册一个消息处理器，每个处理器都是唯一的，不会重复注册相同的消息处理器
    private final Object mCbMutex = new Object();
    // 全局处理注册的回调，
    private Set<MessageHandler> mCmnCallbacks = new HashSet<MessageHandler>();
    // 添加、移除一个处理所有消息的消息处理器
    public void addMsgHandler( MessageHandler callback ) {
        // Copy-on-write: a new set replaces the field, so a worker iterating the old set is
        // unaffected. A callback already present, by its equals and hashCode, is not added twice.
        if( callback == null ) return;
        synchronized( mCbMutex ) {
            if( ! mCmnCallbacks.isEmpty() && mCmnCallbacks.contains( callback ) ) {
                return ;
            }
            Set<MessageHandler> dest = new HashSet<MessageHandler>( mCmnCallbacks );
            dest.add( callback );
            // 重新设置
            mCmnCallbacks = dest;
        }
    }
    /**
     * Removes only a callback added for every message; per-what registrations of the same callback
     * stay in place.
     */
    public void delMsgHandler( MessageHandler callback ) {
        if( callback == null ) return;
        synchronized( mCbMutex ) {
            if( ! mCmnCallbacks.isEmpty() && mCmnCallbacks.contains( callback ) ) {
                Set<MessageHandler> dest = new HashSet<MessageHandler>( mCmnCallbacks );
                dest.remove( callback );
                // 重新设置
                mCmnCallbacks = dest;
            }
        }
    }

    /** 为特定的消息添加处理回调句柄 */
    private Map< Integer, Set<MessageHandler> > mSigCallbacks = new HashMap< Integer, Set<MessageHandler> >();
    /**
     * Both the map and the inner set are fresh copies before the field is swapped. E.g. with what
     * 5 mapped to {A}, adding B publishes a new map where 5 maps to {A, B}, while a worker holding
     * the old map still sees {A}.
     */
    public void addMsgHandler( int what, MessageHandler callback ) {
        if( callback == null ) return;
        synchronized( mCbMutex ) {
            Map< Integer, Set<MessageHandler> > copyMap = new HashMap< Integer, Set<MessageHandler> >(
                    mSigCallbacks
            );
            // The inner set is copied too: a worker may be walking the old one.
            Set<MessageHandler> callbackSet = copyMap.get( what );
            callbackSet = ( callbackSet == null ) ? new HashSet<MessageHandler>() : new HashSet<MessageHandler>( callbackSet );
            copyMap.put( what, callbackSet );
            callbackSet.add( callback );
            mSigCallbacks = copyMap;
        }
    }

    /** 删除特定的消息与回调处理的映射关系 */
    public void delMsgHandler( int what ) {
        // Drops every per-what callback for this value; callbacks registered for all messages
        // still receive it.
        synchronized( mCbMutex ) {
            Map< Integer, Set<MessageHandler> > copyMap = new HashMap< Integer, Set<MessageHandler> >(
                    mSigCallbacks
            );

            copyMap.remove( what );
            mSigCallbacks = copyMap;
        }
    }

    /** 删除消息与回调的映射关系 */
    public void delMsgHandler( int... what ) {
        // A null or empty array changes nothing; repeated values in it are harmless, as removing a
        // missing key is a no-op.
        if( what == null || what.length <= 0 ) {
            return ;
        }
        synchronized( mCbMutex ) {
            Map< Integer, Set<MessageHandler> > copyMap = new HashMap< Integer, Set<MessageHandler> >(
                    mSigCallbacks
            );

            for( int iWhat : what ) {
                copyMap.remove( iWhat );
            }
            mSigCallbacks = copyMap;
        }
    }

    /** 为多个特定的消息添加处理回调句柄 */
    public void addMsgHandler( int[] what, MessageHandler callback ) {
        // The same callback is registered under each listed value; the result is published as one
        // map swap, so workers see all of the additions or none.
        if( callback == null || what == null || what.length <= 0 ) {
            return;
        }

        synchronized( mCbMutex ) {
            Map< Integer, Set<MessageHandler> > copyMap = new HashMap< Integer, Set<MessageHandler> >(
                    mSigCallbacks
            );
            for( int iWhat : what ) {
                Set<MessageHandler> callbackSet = copyMap.get( iWhat );
                callbackSet = ( callbackSet == null ) ? new HashSet<MessageHandler>() : new HashSet<MessageHandler>( callbackSet );
                copyMap.put( iWhat, callbackSet );
                callbackSet.add( callback );
            }
            mSigCallbacks = copyMap;
        }
    }

    /** 删除特定的消息与回调处理的映射关系 */
    public void delMsgHandler( int what, MessageHandler callback ) {
        // When the last callback for a value is removed, the value stays mapped to an empty set;
        // dispatch treats an empty set like no entry.
        if( callback == null ) {
            return;
        }
        synchronized( mCbMutex ) {
            Map< Integer, Set<MessageHandler> > copyMap = new HashMap< Integer, Set<MessageHandler> >(
                    mSigCallbacks
            );
            Set<MessageHandler> callbackSet = copyMap.get( what );
            if( callbackSet != null ) {
                // removed from a copy, as a worker may be walking the old set
                callbackSet = new HashSet<MessageHandler>( callbackSet );
                copyMap.put( what, callbackSet );
                callbackSet.remove( callback );
            }
            mSigCallbacks = copyMap;
        }
    }

    /** 删除多个特定的消息与回调处理的映射关系 */
    public void delMsgHandler( int[] what, MessageHandler callback ) {
        if( callback == null || what == null || what.length <= 0 ) {
            return;
        }
        synchronized( mCbMutex ) {
            Map< Integer, Set<MessageHandler> > copyMap = new HashMap< Integer, Set<MessageHandler> >(
                    mSigCallbacks
            );
            for( int iWhat : what ) {
                Set<MessageHandler> callbackSet = copyMap.get( iWhat );
                if( callbackSet != null ) {
                    callbackSet = new HashSet<MessageHandler>( callbackSet );
                    copyMap.put( iWhat, callbackSet );
                    callbackSet.remove( callback );
                }
            }
            mSigCallbacks = copyMap;
        }
    }

    /** 删除回掉与消息的映射关系 */
    public void delMsgHandlerForAll( MessageHandler callback ) {
        // Removes the callback from the common set and from every per-what set. Each entry of the
        // copied map gets a fresh inner set, so the old map's sets, which a worker may still be
        // iterating, are never modified.
        if( callback == null ) return;
        synchronized( mCbMutex ) {
            Set<MessageHandler> copySet = new HashSet<MessageHandler>( mCmnCallbacks );
            copySet.remove( callback );
            mCmnCallbacks = copySet;

            Map< Integer, Set<MessageHandler> > copyMap = new HashMap< Integer, Set<MessageHandler> >(
                    mSigCallbacks
            );

            for( Map.Entry< Integer, Set<MessageHandler> > e : copyMap.entrySet() ) {
                Set<MessageHandler> callbackSet = new HashSet<MessageHandler>( e.getValue() );
                e.setValue( callbackSet );
                callbackSet.remove( callback );
            }

            mSigCallbacks = copyMap;
        }
    }

    //-----------------------传入消息的队列缓存----------------------------
    /*
    * 采用多线程无序执行，但是为每个消息添加串号，那么拥有相同串号的消息将不会同时被处理。
    *   没有可处理的消息时通过 wait 进行等待，等待时间根据延时队列中最近的消息的时间差进行计算，没有消息则进行无限期等待。
    */
    // 消息队列，待处理的消息队列，只要线程一启动，就处于可执行状态，都可能抢到第一个处理对象数据
    private final Object mQueMutex = new Object();
    /**
     * Guarded by mQueMutex. It is a LinkedList, which is what allows dispatch to cast it to List
     * to scan by index and to put an item back at the head.
     */
    private final Queue< MessageInf > mNormalQue = new LinkedList< MessageInf >( );   // 主队列
    /**
     * Pairs a queued item with its absolute due time in the handler's clock, plus the id of the
     * worker sleeping until that time, where 0 means no worker has claimed it.
     */
    private static final class DelayMessage implements Comparable< DelayMessage > {
        public final long sendTimeStamp;
        public final MessageInf msg;
        public long waitTid = 0;

        // 构造函数，该对象会自动释放，不必回收，且不能回收
        // delay - 延时时间，单位为ms
        // msg - 加入延时队列的内容
        public DelayMessage( long delay, MessageInf msg ) {
            // 截获参考时间
            long timeSrc = 0;
            // The due time uses the same clock that dispatch compares against: the reflective
            // method when it works, otherwise System.currentTimeMillis, to which a zero reading
            // also falls back. E.g. a clock of 10000 and a delay of 250 give 10250.
            if( sGetCurTimeMs != null ) {
                try{
                    timeSrc = (Long)sGetCurTimeMs.invoke( null );
                }
                catch( Exception e ) {
                    // ignore
                }
            }
            if( timeSrc == 0 ) {
                timeSrc = System.currentTimeMillis();
            }

            this.sendTimeStamp = timeSrc + delay;
            this.msg = msg;
        }
        @Override
        public int compareTo( DelayMessage another ) {
            if( this == another ) return 0;
            // Orders by due time only; because Collections.sort is stable, entries with equal due
            // times keep their insertion order.
            return Long.compare( this.sendTimeStamp, another.sendTimeStamp );
        }
        public static final Comparator< DelayMessage > comparator = new Comparator< DelayMessage >() {
            @Override
            public int compare(DelayMessage delayMessage, DelayMessage t1) {
                return delayMessage.compareTo( t1 );
            }
        };
    }
    /**
     * Kept in ascending due-time order by re-sorting after each insert, so the head is always the
     * next item to become due.
     */
    private final Queue< DelayMessage > mDelayQue = new LinkedList< DelayMessage >();  // 延时队列

    // 串号标记
    private final Set< Integer > mSerialMarks = new HashSet<Integer>();

    // 获取当前时间戳的方法，优先使用 android 的 SystemClock.uptimeMillis
    private static final Method sGetCurTimeMs;
    static {
        // Prefers android.os.SystemClock.uptimeMillis when that class loads, else
        // System.currentTimeMillis looked up by reflection. The method is invoked once as a test;
        // on failure the field stays null, and callers then use System.currentTimeMillis directly.
        Method method = null;
        try {
            // android
            method = Class.forName( "android.os.SystemClock" ).getMethod( "uptimeMillis" );
        } catch( Exception e ) {
            // 无需处理
        }
        if( method == null ) {
            try {
                method = Class.forName( "java.lang.System" ).getMethod( "currentTimeMillis" );
            } catch( Exception e ) {
                // 无需处理
            }
        }
        if( method != null ) {
            try
            {
                // 测试一下是否可以取得时间戳
                method.invoke( null );
            }
            catch( Exception e ) {
                method = null;
            }
        }
        sGetCurTimeMs = method;
    }

    //-----------------------工作线程的处理机制----------------------------

    // 线程列表
    private final Object mThreadMutex = new Object();    // 线程处理锁
    /**
     * Counts internal plus attached workers and drives several choices: whether a send notifies
     * selectively, how many delay entries a waiter scans, whether a worker yields after a batch,
     * and the pool cap.
     */
    private int mActThreadCount = 0;      // 循环线程的有效线程个数
    /**
     * Filled by the constructor and emptied only by finalize.
     */
    private final Set< Thread > mInnerThreads = new HashSet< Thread >(); // 内部创建的线程列表
    /**
     * Only threads in this set can be removed with detachThread.
     */
    private final Set< Thread > mAttachThreads = new HashSet< Thread >(); // 调用 attachThread 附加到当前工作队列的外部线程队列

    // 需要结束的线程列表
    private final Set< Thread > mNeedDetachThreads = new HashSet< Thread >();

    // 工作线程，用于循环处理主队列和延时队列（多个线程共用该对象，因此当前线程需每次单独获取）
    private Runnable mWorkLooper = new Runnable() {
        // Shared by all workers. A short sleep comes first; if an interrupt lands during it, sleep
        // clears the flag, so the exit is then caught by the detach-set check inside dispatching.
        @Override
        public void run() {
            Thread curThread = Thread.currentThread();

            try {
                Thread.sleep( 100 );
            } catch( Exception e ) {
                // ignore
            }

            // A flag still set here ends the thread before dispatching starts.
            if( curThread.isInterrupted( ) ) {
                return ;
            }

            try {
                dispatching( );
            }
            catch( Throwable e ) {
                // 只记录一下，直接退出即可
                log.error( "meet exception! e=" + e.getMessage() );
            }
            finally {
                // Runs on every exit from dispatching, normal or by exception, so the detach set
                // drops this thread once its loop has ended.
                synchronized( mNeedDetachThreads ) {
                    mNeedDetachThreads.remove( curThread );
                }
            }
        }
        // The unlocked isEmpty check only skips the lock in the common case where no thread is
        // being stopped.
        private boolean isNeedExit() {
            Thread curThread = Thread.currentThread();
            if( curThread.isInterrupted( ) ) {
                return true;
            }
            // 如果需要取消当前线程了
            if( ! mNeedDetachThreads.isEmpty( ) ) {
                synchronized( mNeedDetachThreads ) {
                    if( mNeedDetachThreads.contains( curThread ) ) {
                        return true;
                    }
                }
            }
            return false;
        }
        // Loops forever, picking one item under mQueMutex and running it outside the lock. The
        // serial mark of the previous item is released at the next pick. When nothing is runnable,
        // the worker waits, either for a timeout set by the delay entry it claimed or until
        // notified.
        private void dispatching(  ) {
            final long tid = Thread.currentThread().getId();

            // Once true it stays true, so a detach noticed during a callback still ends the loop
            // at the next check.
            boolean bExit = false;

            // 本地当前正在处理的消息串号标记
            int nTempSerialNum = 0;

            // 当前线程正在等待的延时消息
            DelayMessage lastDelayMsg = null;
            while( true ) {
                // 多线程时，连续处理超过10个消息后主动让出一次CPU
                int nLoopCount = 0;
                // One worker never leaves this loop; with several workers the batch ends after 11
                // items, since the count reaches 11 and fails the <= 10 test, and the thread
                // yields. The count restarts after every wait.
                do {
                    // 先要确认当前有无需要退出的标记存在
                    if( ! bExit ) {
                        bExit = isNeedExit();
                    }

                    if( bExit ) {
                        // An exiting worker drops its serial mark so other workers can take items
                        // with that number.
                        if( nTempSerialNum != 0 ) {
                            synchronized ( mQueMutex ) {
                                mSerialMarks.remove( nTempSerialNum );
                            }
                        }
                        return;
                    }

                    MessageInf parseInf;
                    synchronized( mQueMutex ) {
                        // The mark of the item just run is released only here, under the lock and
                        // just before the next pick, so it covers that item's whole run.
                        if( nTempSerialNum != 0 ) {
                            // 必须解除当前线程做的串号记录
                            mSerialMarks.remove( nTempSerialNum );
                            nTempSerialNum = 0;
                        }

                        // 本轮是否已经检查过队列
                        boolean bChecked = false;
                        // Zero means wait without a timeout; it becomes positive only when this
                        // worker claims a delay entry.
                        long sleepTime = 0;
                        parseInf = null;

                        do {
                            if( ! bChecked ) {
                                boolean bMainEmpty = mNormalQue.isEmpty();
                                if( ! bMainEmpty || ! mDelayQue.isEmpty() ) {
                                    if( ! bMainEmpty ) {
                                        // The head is tried first, so FIFO order holds unless the
                                        // head's serial number is held by a running worker.
                                        parseInf = mNormalQue.poll();

                                        // 查找当前消息是否可用（不处于同一串号被占用），否则取第一个可用的消息
                                        if( parseInf.serialNum != 0 && mSerialMarks.contains( parseInf.serialNum ) ) {
                                            // The head is busy, so the scan takes the first item
                                            // that has no number or a free one. The busy head is
                                            // put back at the front to keep its order among items
                                            // with the same number. E.g. [A(7), B(7), C(0)] with 7
                                            // marked: A is polled, B is skipped, C is taken, and
                                            // the queue becomes [A, B].
                                            MessageInf candidFirst = null;
                                            List<MessageInf> listWork = (List<MessageInf>) mNormalQue;
                                            if( ! listWork.isEmpty() ) {
                                                int nSize = listWork.size();
                                                for( int i = 0; i < nSize; ++ i ) {
                                                    MessageInf candid = listWork.get( i );
                                                    if( candid.serialNum == 0 || ( candid.serialNum != parseInf.serialNum
                                                            && ! mSerialMarks.contains( candid.serialNum ) ) ) {
                                                        candidFirst = candid;
                                                        listWork.remove(i);
                                                        break;
                                                    }
                                                }
                                            }

                                            listWork.add( 0, parseInf );
                                            parseInf = candidFirst;
                                        }

                                        if( parseInf != null ) {
                                            break;
                                        }//~ end if
                                    }//~ end if

                                    // Reached when the main queue is empty or held nothing
                                    // runnable; due delay entries are moved out here.
                                    if( !mDelayQue.isEmpty() ) {
                                        // 先查看延时队列中最先需要释放的是什么
                                        long curTimeMs = 0;
                                        if( sGetCurTimeMs != null ) {
                                            try{
                                                curTimeMs = (Long)sGetCurTimeMs.invoke( null ) ;
                                            }
                                            catch( Exception e ) {
                                                // ignore
                                            }
                                        }
                                        if( curTimeMs == 0 ) {
                                            curTimeMs = System.currentTimeMillis();
                                        }

                                        // 看延时队列中是否有消息需要触发执行
                                        List<DelayMessage> removeList = null;
                                        // The queue is sorted, so the scan stops at the first
                                        // entry not yet due; every entry before it is due.
                                        Iterator<DelayMessage> iterList = mDelayQue.iterator();
                                        while( iterList.hasNext( ) ) {
                                            DelayMessage tmpInf = iterList.next();
                                            if( tmpInf.sendTimeStamp > curTimeMs ) {
                                                break;
                                            }

                                            if( removeList == null ) {
                                                removeList = new LinkedList< DelayMessage >( );
                                            }
                                            removeList.add( tmpInf );
                                        }
                                        if( removeList != null ) {
                                            // DelayMessage keeps Object.equals, so removeAll
                                            // removes exactly the collected entries and no others.
                                            mDelayQue.removeAll( removeList );
                                            // 取第一个可用的消息，其余的放入主队列
                                            for( DelayMessage msg : removeList ) {
                                                MessageInf tmpInf = msg.msg;
                                                // The first due item with no number or a free one
                                                // becomes this worker's item; the rest go to the
                                                // tail of the main queue. E.g. due [X(3, marked),
                                                // Y(0), Z(0)]: X goes to the main queue, Y is taken,
                                                // Z goes to the main queue.
                                                if( parseInf == null ) {
                                                    if( tmpInf.serialNum != 0 && mSerialMarks.contains( tmpInf.serialNum ) ) {
                                                        mNormalQue.add( tmpInf );
                                                        continue;
                                                    }
                                                    parseInf = tmpInf;
                                                }
                                                else {
                                                    mNormalQue.add( tmpInf );
                                                }
                                            }
                                            if( parseInf != null ) {
                                                break;
                                            }//~ end if
                                        }//~ end if

                                        // 计算需要等待的时间，并标记当前线程正在等待的延时消息
                                        DelayMessage first = mDelayQue.peek();

                                        // With several workers, each claims the first unclaimed
                                        // entry among the first mActThreadCount entries and sleeps
                                        // until it is due. E.g. 3 workers and entries due in 50,
                                        // 80 and 200 ms: they claim 50, 80 and 200 in turn. A
                                        // worker that finds nothing to claim keeps sleepTime 0 and
                                        // waits until notified.
                                        if( first != null ) {
                                            if ( mActThreadCount > 1 ) {
                                                // 在前面若干个延时消息中查找尚无线程等待的消息
                                                Iterator<DelayMessage> iterator = mDelayQue.iterator();
                                                int nLoopIndex = 0;
                                                while (iterator.hasNext()) {
                                                    if (nLoopIndex++ >= mActThreadCount) {
                                                        break;
                                                    }
                                                    DelayMessage tmp = iterator.next();
                                                    if (tmp.waitTid == 0) {
                                                        sleepTime = tmp.sendTimeStamp - curTimeMs;
                                                        tmp.waitTid = tid;
                                                        lastDelayMsg = tmp;
                                                        break;
                                                    }
                                                }
                                            }
                                            else {
                                                first.waitTid = tid;
                                                sleepTime = first.sendTimeStamp - curTimeMs;
                                                lastDelayMsg = first;
                                            }
                                        }
                                    }//~ end if

                                    // Marks the queues as examined, so the continue skips the scan
                                    // and reaches the wait below.
                                    bChecked = true;
                                    continue;
                                }
                            }

                            // wait releases mQueMutex, so senders and other workers can proceed;
                            // it returns on notify, on timeout or on interrupt.
                            try{
                                // 等待阻塞，允许提前被激活
                                if( sleepTime <= 0 ) {
                                    mQueMutex.wait();    // 一直等待到唤醒
                                }
                                else {
                                    mQueMutex.wait( sleepTime );
                                }
                            }
                            catch( InterruptedException e ) {
                                // 是否退出由下面的 isNeedExit 决定
                            }

                            // 在这里考虑结束本线程
                            if( ! bExit ) {
                                bExit = isNeedExit();
                            }

                            // The claim is always released after waking. An exiting worker wakes
                            // one other waiter to take over the wait. A staying worker with
                            // siblings, about to work on the main queue, wakes one other waiter
                            // when the delay head is unclaimed, so someone keeps watching it.
                            if( lastDelayMsg != null ) {
                                lastDelayMsg.waitTid = 0;
                                if( bExit ) {
                                    // 当前线程将退出，唤醒其他线程接手等待
                                    mQueMutex.notify( );
                                }
                                else if( mActThreadCount > 1 && ! mNormalQue.isEmpty() ) {
                                    DelayMessage first = mDelayQue.peek( );
                                    if( first != null && first.waitTid == 0 ) {
                                        mQueMutex.notify( );
                                    }
                                }
                                lastDelayMsg = null;
                            }

                            if( bExit ) {
                                return;
                            }

                            // Resets for a fresh scan, since the queues may have changed while
                            // this worker waited.
                            sleepTime = 0;
                            bChecked = false;
                            nLoopCount = 0;
                        } while( parseInf == null );

                        nLoopCount ++;
                        // 属于当前消息的串号，外界其他相同串号的消息将被阻塞
                        if( parseInf.serialNum != 0 ) {
                            // Marked before the lock is released, so no other worker can pick an
                            // item with this number until this worker comes back for its next
                            // item.
                            nTempSerialNum = parseInf.serialNum;
                            mSerialMarks.add( nTempSerialNum );
                        }
                    }//~ end synchronized

                    // 执行当前逻辑
                    switch ( parseInf.type ) {
                        case Message:
                        {
                            Message msg = (Message) parseInf;
                            boolean bReportFlg = false;// 处理过程中消息是否被再次发送

                            // A value with no per-what entry gives null here, which the checks
                            // below treat like an empty set.
                            Set<MessageHandler> fixCallbacks = mSigCallbacks.get( msg.what );
                            Set<MessageHandler> cmnCallbacks = mCmnCallbacks;
                            // 当前消息的有效处理者集合
                            Set<MessageHandler> useCallbacks = fixCallbacks;
                            // Callback sets are read without mCbMutex. The add and del methods
                            // never change mCmnCallbacks in place; they build a new set and swap
                            // the reference. The mSigCallbacks map and its inner sets are likewise
                            // copied and swapped.
                            if( cmnCallbacks != null && ! cmnCallbacks.isEmpty() ) {
                                // When both sets are non-empty, their union is built so a callback
                                // registered both ways runs once. E.g. what 5 maps to {A, B} and
                                // the common set is {B, C}: A, B and C each run once. When only
                                // one set is non-empty, it is used directly without copying.
                                if( fixCallbacks != null && ! fixCallbacks.isEmpty() ) {
                                    useCallbacks = new HashSet<MessageHandler>( fixCallbacks );
                                    useCallbacks.addAll( cmnCallbacks );
                                }
                                else {
                                    useCallbacks = cmnCallbacks;
                                }
                            }

                            if (useCallbacks != null && !useCallbacks.isEmpty()) {
                                for( MessageHandler handler : useCallbacks ) {
                                    // sendCount rises on every send, so a change across the call
                                    // means the handler re-sent this message; it is then queued
                                    // again and must not be reset or pooled.
                                    int nOldSendCount = msg.sendCount;
                                    try {
                                        handler.onHandleMessage(msg);
                                    } catch( Throwable e ) {
                                        log.error( "meet exception! msg=" + msg + ", e="  + e.getMessage() );
                                    }
                                    finally {
                                        // 消息在处理中被再次发送，则不能回收
                                        if ( !bReportFlg && msg.sendCount != nOldSendCount ) {
                                            bReportFlg = true;
                                        }
                                        // A detach seen here does not skip the remaining
                                        // callbacks; it takes effect at the top of the next loop
                                        // pass.
                                        if( ! bExit ) {
                                            bExit = isNeedExit();
                                        }
                                    }
                                }//~ end for
                            }

                            // Only messages from obtainMessage that no handler re-sent are reset
                            // and offered to the pool, and only while the pool is below
                            // mMaxPooledMsgCnt; others are left for the garbage collector. A
                            // message whose bOwnFlg is false keeps its fields.
                            if( msg.bOwnFlg && ! bReportFlg ) {
                                // 回收对象
                                msg.what = -1;
                                msg.arg2 = msg.arg1 = 0;
                                msg.obj = null;
                                msg.serialNum = 0;

                                synchronized (mMpMutex) {
                                    int nPoolSize = mMsgPool.size();
                                    if (nPoolSize < mMaxPooledMsgCnt) {
                                        mMsgPool.add(msg);
                                    }
                                }//~ end synchronized
                            }
                            //~ end if
                        }
                        break;
                        case Runnable:
                        {
                            // A throwing runnable is logged and the loop continues. The wrapper is
                            // always reset and offered to the pool afterwards, with no re-send
                            // check, because every post call obtains its own wrapper.
                            MsgRunnable msg = (MsgRunnable)parseInf;
                            if( msg.runnable != null ) {
                                try
                                {
                                    // 执行当前操作
                                    msg.runnable.run();
                                }
                                catch( Throwable e ) {
                                    log.error( "meet exception! msg=" + msg + ", e="  + e.getMessage() );
                                }
                                finally {
                                    if( ! bExit ) {
                                        bExit = isNeedExit();
                                    }
                                }
                            }//~ end if

                            // 用于回收
                            msg.runnable = null;
                            msg.serialNum = 0;

                            synchronized( mMpRunMutex ) {
                                int nPoolSize = mMsgRunPool.size();
                                if( nPoolSize < mMaxPooledMsgCnt ) {
                                    mMsgRunPool.add( msg );
                                }
                            }//~ end synchronized
                        }
                        break;
                    }//~ end switch
                } while( mActThreadCount <= 1 || nLoopCount <= 10 );

                // 短暂放弃CPU
                try{
                    // Lets other runnable threads use the CPU between batches when several workers
                    // share the queue.
                    Thread.yield( );
                }
                catch( Exception e ) {
                    // ignore
                }
            }//~ end while
        }//~ end dispatching
    };

    // 用于回收的消息池
    private static final int MaxPooledMsgPerThread = 50;    // 50 * 个线程
    /**
     * Recalculated as active threads times 50 on every thread count change, so the pools' limit
     * follows the worker count.
     */
    private int mMaxPooledMsgCnt = MaxPooledMsgPerThread;
    private final Object mMpMutex = new Object();    // 回收池的访问互斥锁
    private final Set<Message> mMsgPool = new HashSet<Message>();
    private final Object mMpRunMutex = new Object();    // 回收池的访问互斥锁
    private final Set<MsgRunnable> mMsgRunPool = new HashSet<MsgRunnable>();

    // 消息串号计数
    private final Object mSerialNumMutex = new Object();
    private int mSerialNum = 0;

    /**
     * Reuses a pooled message when one exists. The unlocked isEmpty check is repeated under the
     * lock because another thread may take the last one in between. Pooled messages already carry
     * bOwnFlg true, since only owned messages are pooled.
     */
    public Message obtainMessage() {
        // 回收池中有可用资源，则直接取用
        if( ! mMsgPool.isEmpty() ) {
            synchronized( mMpMutex ) {
                if( ! mMsgPool.isEmpty() ) {
                    Message msg = mMsgPool.iterator().next();
                    mMsgPool.remove( msg );
                    return msg;
                }
            }//~ end synchronized
        }

        // 已经没有可用对象，或者上面的可用对象已经被占用了，那么需要重新创建一个对象
        Message msg = new Message();
        // Marks the message as owned by this handler, which is what lets dispatch recycle it
        // later.
        msg.bOwnFlg = true; // 表示由本地生成的消息
        return msg;
    }
    // 用于包装 Runnable 任务
    private MsgRunnable obtainMsgRunnable() {
        // 回收池中有可用资源，则直接取用
        if( ! mMsgRunPool.isEmpty() ) {
            // Same double check as obtainMessage; wrappers come back with a null runnable and a
            // zero serial number.
            synchronized( mMpRunMutex ) {
                if( ! mMsgRunPool.isEmpty() ) {
                    MsgRunnable msg = mMsgRunPool.iterator().next();
                    mMsgRunPool.remove( msg );
                    return msg;
                }
            }
        }

        // 已经没有可用对象，或者上面的可用对象已经被占用了，那么需要重新创建一个对象
        return new MsgRunnable();
    }

    // 包装 Runnable 任务的消息
    private static class MsgRunnable extends MessageInf {
        public Runnable runnable = null;
        int sendCount = 0;// 发送次数计数
        protected MsgRunnable( )  {
            super( Type.Runnable );
        }

        /**
         * Two wrappers are equal when they hold the same or equal runnables, including when both
         * hold null; hashCode follows the same rule, with null giving 0.
         */
        @Override
        public boolean equals( Object o ) {
            if( this == o ) {
                return true;
            }
            if( o == null ) {
                return false;
            }
            if( ! ( o instanceof MsgRunnable ) ) {
                return false;
            }

            MsgRunnable other = (MsgRunnable)o;
            return this.runnable == other.runnable ? true : (
                    ( this.runnable == null || other.runnable == null ) ?
                            false :
                            this.runnable.equals( other.runnable )
            );
        }

        @Override
        public int hashCode( ) {
            return ( this.runnable == null ) ? 0 : this.runnable.hashCode();
        }

        @Override
        public String toString() {
            return "{runnable=" + runnable + ", sended=" + this.sendCount + "}";
        }
    }

    // 对外开放的消息对象，只有 Message 的公开成员在外部有效
    public static class Message extends MessageInf {
        // 消息标识
        public int what = -1;
        // 消息参数
        public int arg1 = 0;
        public int arg2 = 0;
        public Object obj = null;

        /* 内部成员 */
        boolean bOwnFlg = false;
        /**
         * Incremented by each send path; dispatch compares it before and after each handler call
         * to detect a re-send.
         */
        int sendCount = 0;// 发送次数计数，底层会对该数据进行有效计算，但是外部不能去修改

        protected Message( ) {
            super( Type.Message );
        }

        @Override
        public boolean equals( Object o ) {
            if( this == o ) {
                return true;
            }
            if( o == null ) {
                return false;
            }
            if( ! ( o instanceof Message ) ) {
                return false;
            }
            Message other = (Message)o;
            // Only what is compared: two messages with what 5 and different arguments are equal.
            // removeMessage(Message) relies on this, while removeMessage(int, int, int) uses an
            // identity set so it is not affected.
            return ( this.what == other.what );
        }

        @Override
        public int hashCode() {
            return this.what;
        }

        @Override
        public String toString() {
            return "{what=" + what + ", arg1=" + arg1 + ", arg2=" + arg2 + ", obj=" + this.obj + ", sended=" + this.sendCount + "}";
        }
    }
    /**
     * 发送一条即时消息
     */
    public void sendMessage( Message msg ) {
        if( msg != null ) {
            // Incremented before the message is queued, so a send made from inside a handler is
            // visible to dispatch once that handler returns.
            msg.sendCount ++;// 增加发送数据

            synchronized( mQueMutex ) {
                // 增加相应的响应队列，等待响应
                mNormalQue.add( msg );
                // 通知响应
                if ( mActThreadCount > 1 ) {
                    // With several workers, no worker is woken when the message's number is
                    // marked, since none could take it yet; the worker holding that number sees
                    // the message on its next pick. With one worker, that worker is always
                    // notified.
                    if( msg.serialNum == 0 || ! mSerialMarks.contains( msg.serialNum ) ) {
                        mQueMutex.notify( );
                    }
                }
                else {
                    mQueMutex.notify( );
                }
            }
        }
    }
    /**
     * These overloads all fill a pooled or new message from obtainMessage and pass it to
     * sendMessage(Message).
     */
    public void sendMessage( int what ) {
        Message msg = obtainMessage();
        msg.what = what;
        sendMessage( msg );
    }
    public void sendMessage( Object serialNum, int what ) {
        Message msg = obtainMessage();
        // Only an Integer counts as a serial number; null or any other type, e.g. a Long 5L, gives
        // 0, which means unordered.
        msg.serialNum = ( serialNum != null && serialNum instanceof Integer ) ? ((Integer) serialNum).intValue() : 0;
        msg.what = what;
        sendMessage( msg );
    }
    public void sendMessage( int what, Object obj ) {
        Message msg = obtainMessage();
        msg.what = what;
        msg.obj = obj;
        sendMessage( msg );
    }
    public void sendMessage( Object serialNum, int what, Object obj ) {
        Message msg = obtainMessage();
        msg.serialNum = ( serialNum != null && serialNum instanceof Integer ) ? ((Integer) serialNum).intValue() : 0;
        msg.what = what;
        msg.obj = obj;
        sendMessage( msg );
    }
    public void sendMessage( int what, int arg1, int arg2 ) {
        Message msg = obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        sendMessage( msg );
    }
    public void sendMessage( Object serialNum, int what, int arg1, int arg2 ) {
        Message msg = obtainMessage();
        msg.serialNum = ( serialNum != null && serialNum instanceof Integer ) ? ((Integer) serialNum).intValue() : 0;
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        sendMessage( msg );
    }
    public void sendMessage( int what, int arg1, int arg2, Object obj ) {
        Message msg = obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        sendMessage( msg );
    }
    public void sendMessage( Object serialNum, int what, int arg1, int arg2, Object obj ) {
        Message msg = obtainMessage();
        msg.serialNum = ( serialNum != null && serialNum instanceof Integer ) ? ((Integer) serialNum).intValue() : 0;
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        sendMessage( msg );
    }

    /**
     * 发送一条延时信号
     * @param msg 要立即加入队列的消息体
     * @param delayTimeMs 多少毫秒后才开始取用
     */
    public void sendMessageDelay( Message msg, int delayTimeMs ) {
        if( msg != null ) {
            // A zero or negative delay goes straight to the main queue, skipping the delay queue.
            if ( delayTimeMs <= 0 ) {
                sendMessage( msg );
            }
            else {
                msg.sendCount ++;// 增加发送数据

                // The due time is fixed before the lock is taken, so time spent waiting for the
                // lock does not shift it.
                DelayMessage delayInf = new DelayMessage( delayTimeMs, msg );
                synchronized( mQueMutex ) {
                    boolean bOld = mDelayQue.isEmpty();
                    // The old head time is saved so a waiter is woken only when the new entry
                    // becomes the head. E.g. head due at 1000: a new entry due at 900 notifies,
                    // 1200 does not, and an equal 1000 does not either, since the stable sort
                    // keeps the old head first.
                    long oldSendTimeStamp = bOld ? -1 : mDelayQue.peek().sendTimeStamp;

                    mDelayQue.add( delayInf );
                    if( ! bOld ) {
                        // The cast holds because mDelayQue is a LinkedList; sorting is skipped
                        // when the queue was empty, as one entry is already in order.
                        Collections.sort( (List< DelayMessage >)mDelayQue, DelayMessage.comparator );
                    }

                    // 队列头部发生变化时唤醒等待线程
                    if ( bOld || oldSendTimeStamp > mDelayQue.peek().sendTimeStamp ) {
                        // 通知响应
                        if( mActThreadCount > 1 ) {
                            if( msg.serialNum == 0 || ! mSerialMarks.contains( msg.serialNum ) ) {
                                mQueMutex.notify( );
                            }
                        }
                        else {
                            mQueMutex.notify( );
                        }
                    }
                }
            }
        }
    }
    /**
     * Each of these builds a message from obtainMessage and passes it, with the delay, to
     * sendMessageDelay(Message, int).
     */
    public void sendMessageDelay( int what, int delayTimeMs ) {
        Message msg = obtainMessage();
        msg.what = what;
        sendMessageDelay( msg, delayTimeMs );
    }
    public void sendMessageDelay( Object serialNum, int what, int delayTimeMs ) {
        Message msg = obtainMessage();
        msg.serialNum = ( serialNum != null && serialNum instanceof Integer ) ? ((Integer) serialNum).intValue() : 0;
        msg.what = what;
        sendMessageDelay( msg, delayTimeMs );
    }
    public void sendMessageDelay( int what, Object obj, int delayTimeMs ) {
        Message msg = obtainMessage();
        msg.what = what;
        msg.obj = obj;
        sendMessageDelay( msg, delayTimeMs );
    }
    public void sendMessageDelay( Object serialNum, int what, Object obj, int delayTimeMs ) {
        Message msg = obtainMessage();
        msg.serialNum = ( serialNum != null && serialNum instanceof Integer ) ? ((Integer) serialNum).intValue() : 0;
        msg.what = what;
        msg.obj = obj;
        sendMessageDelay( msg, delayTimeMs );
    }
    public void sendMessageDelay( int what, int arg1, int arg2, int delayTimeMs ) {
        Message msg = obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        sendMessageDelay( msg, delayTimeMs );
    }
    public void sendMessageDelay( Object serialNum, int what, int arg1, int arg2, int delayTimeMs ) {
        Message msg = obtainMessage();
        msg.serialNum = ( serialNum != null && serialNum instanceof Integer ) ? ((Integer) serialNum).intValue() : 0;
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        sendMessageDelay( msg, delayTimeMs );
    }
    public void sendMessageDelay( int what, int arg1, int arg2, Object obj, int delayTimeMs ) {
        Message msg = obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        sendMessageDelay( msg, delayTimeMs );
    }
    public void sendMessageDelay( Object serialNum, int what, int arg1, int arg2, Object obj, int delayTimeMs ) {
        Message msg = obtainMessage();
        msg.serialNum = ( serialNum != null && serialNum instanceof Integer ) ? ((Integer) serialNum).intValue() : 0;
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        sendMessageDelay( msg, delayTimeMs );
    }

    // 发送时间为指定与某个时间点，该时间点未到的消息不会被发送给本地的消息管理器进行排队处理
    public void sendMessageAt( Message msg, Date date ) {
        if( msg != null ) {
            long nDelay = 0;
            if( date != null ) {
                // The delay is measured against the wall clock and then turned into a due time on
                // the handler's clock; e.g. a date 2000 ms ahead gives a delay of 2000.
                nDelay = date.getTime() - (new Date()).getTime();
            }
            // A null date or one not in the future sends immediately.
            if( date != null && nDelay > 0 ) {
                // 需要在时间点到来之前延迟发送
                this.sendMessageDelay( msg, (int)nDelay );
            }
            else {
                // 立即发送
                this.sendMessage( msg );
            }
        }
    }
    public void sendMessageAt( int what, Date date ) {
        Message msg = obtainMessage();
        msg.what = what;
        this.sendMessageAt( msg, date );
    }
    public void sendMessageAt( Object serialNum, int what, Date date ) {
        Message msg = obtainMessage();
        msg.serialNum = ( serialNum != null && serialNum instanceof Integer ) ? ((Integer) serialNum).intValue() : 0;
        msg.what = what;
        this.sendMessageAt( msg, date );
    }
    public void sendMessageAt( int what, Object obj, Date date ) {
        Message msg = obtainMessage();
        msg.what = what;
        msg.obj = obj;
        this.sendMessageAt( msg, date );
    }
    public void sendMessageAt( Object serialNum, int what, Object obj, Date date ) {
        Message msg = obtainMessage();
        msg.serialNum = ( serialNum != null && serialNum instanceof Integer ) ? ((Integer) serialNum).intValue() : 0;
        msg.what = what;
        msg.obj = obj;
        this.sendMessageAt( msg, date );
    }
    public void sendMessageAt( int what, int arg1, int arg2, Date date ) {
        Message msg = obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        this.sendMessageAt( msg, date );
    }
    public void sendMessageAt( Object serialNum, int what, int arg1, int arg2, Date date ) {
        Message msg = obtainMessage();
        msg.serialNum = ( serialNum != null && serialNum instanceof Integer ) ? ((Integer) serialNum).intValue() : 0;
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        this.sendMessageAt( msg, date );
    }
    public void sendMessageAt( int what, int arg1, int arg2, Object obj, Date date ) {
        Message msg = obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        this.sendMessageAt( msg, date );
    }
    public void sendMessageAt( Object serialNum, int what, int arg1, int arg2, Object obj, Date date ) {
        Message msg = obtainMessage();
        msg.serialNum = ( serialNum != null && serialNum instanceof Integer ) ? ((Integer) serialNum).intValue() : 0;
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        this.sendMessageAt( msg, date );
    }

    /**
     * 通过 what 删除所有尚未处理的目标消息（包括正常状态消息队列和延时消息队列）
     */
    public int removeMessage( int what ) {
        // Removes only Message items with this what from both queues and returns how many entries
        // went, e.g. two queued plus one delayed gives 3. Runnables are never matched, removed
        // messages are not pooled, and marks of running items are not touched.
        int nDelCount = 0;
        synchronized( mQueMutex ) {
            if( ! mNormalQue.isEmpty() ) {
                List<MessageInf> delList = null;
                Iterator<MessageInf> iterList = mNormalQue.iterator();
                while( iterList.hasNext( ) ) {
                    MessageInf msg = iterList.next( );
                    if ( ( msg.type != MessageInf.Type.Message ) || ( ( (Message)msg ).what != what ) ) {
                        continue;
                    }

                    if ( delList == null ) {
                        delList = new LinkedList< MessageInf >( );
                    }

                    delList.add( msg );
                }//~ end while

                if( delList != null ) {
                    nDelCount += delList.size();
                    // removeAll matches by Message.equals, which compares what only; here every
                    // collected entry shares that what, so the result is the same.
                    mNormalQue.removeAll( delList );
                }
            }

            if( ! mDelayQue.isEmpty() ) {
                List<DelayMessage> delList = null;
                Iterator<DelayMessage> iterList = mDelayQue.iterator();

                while( iterList.hasNext() ) {
                    DelayMessage dm = iterList.next();

                    MessageInf msg = dm.msg;
                    if( ( msg.type != MessageInf.Type.Message ) || ( ( (Message)msg ).what != what ) ) {
                        continue;
                    }

                    if ( delList == null ) {
                        delList = new LinkedList< DelayMessage >( );
                    }

                    delList.add( dm );
                }//~ end while
                if( delList != null ) {
                    nDelCount += delList.size();
                    // DelayMessage keeps identity equality, so exactly the collected entries are
                    // removed.
                    mDelayQue.removeAll( delList );
                }
            }
        }//~ end synchronized

        return nDelCount;
    }
    /**
     * Matches what, arg1 and arg2 together; obj and serialNum are ignored. E.g. with (5,1,2) and
     * (5,9,9) queued, removeMessage(5,1,2) removes only the first, thanks to the identity set
     * below.
     */
    public int removeMessage( int what, int arg1, int arg2 ) {
        int nDelCount = 0;
        synchronized( mQueMutex ) {
            if( ! mNormalQue.isEmpty() ) {
                // 删除所有满足条件的
                // An identity set: removeAll goes by contains, and Message.equals compares what only.
                Set<MessageInf> delList = null;
                Iterator<MessageInf> iterList = mNormalQue.iterator();
                while( iterList.hasNext( ) ) {
                    MessageInf msg = iterList.next( );
                    if ( ( msg.type != MessageInf.Type.Message ) ) {
                        continue;
                    }

                    Message message = (Message)msg;
                    if ( ( message.what != what ) ||
                            ( message.arg1 != arg1 ) ||
                            ( message.arg2 != arg2 ) ) {
                        continue;
                    }

                    if ( delList == null ) {
                        delList = Collections.newSetFromMap( new IdentityHashMap< MessageInf, Boolean >( ) );
                    }
                    delList.add( msg );
                }//~ end while
                if( delList != null ) {
                    nDelCount += delList.size();
                    mNormalQue.removeAll( delList );
                }
            }//~ end if

            if( ! mDelayQue.isEmpty() ) {
                List<DelayMessage> delList = null;
                Iterator<DelayMessage> iterList = mDelayQue.iterator();

                while( iterList.hasNext() ) {
                    DelayMessage dm = iterList.next();

                    MessageInf msg = dm.msg;
                    if( ( msg.type != MessageInf.Type.Message ) ) {
                        continue;
                    }

                    Message message = (Message)msg;
                    if( ( message.what != what ) ||
                            ( message.arg1 != arg1 ) ||
                            ( message.arg2 != arg2 ) ) {
                        continue;
                    }
                    if ( delList == null ) {
                        delList = new LinkedList< DelayMessage >( );
                    }
                    delList.add( dm );
                }//~ end while
                if( delList != null ) {
                    nDelCount += delList.size();
                    mDelayQue.removeAll( delList );
                }
            }
        }//~ end synchronized

        return nDelCount;
    }
    /**
     * Matching uses Message.equals, which compares what only, so every queued or delayed message
     * with the same what is removed whatever its arguments; e.g. passing a message with what 5
     * clears all what-5 messages.
     */
    public int removeMessage( Message msg ) {
        if( msg == null ) {
            return 0;
        }

        int nDelCount = 0;
        synchronized( mQueMutex ) {
            if( ! mNormalQue.isEmpty() ) {
                // 删除所有满足条件的
                List<MessageInf> delList = null;
                Iterator<MessageInf> iterList = mNormalQue.iterator();
                while( iterList.hasNext( ) ) {
                    MessageInf msgInf = iterList.next( );
                    if ( ( msgInf.type != MessageInf.Type.Message ) ) {
                        continue;
                    }

                    if ( ! ( (Message)msgInf ).equals( msg ) ) {
                        continue;
                    }

                    if ( delList == null ) {
                        delList = new LinkedList< MessageInf >( );
                    }
                    delList.add( msgInf );
                }//~ end while
                if( delList != null ) {
                    nDelCount += delList.size();
                    mNormalQue.removeAll( delList );
                }
            }// end if

            if( ! mDelayQue.isEmpty() ) {
                List<DelayMessage> delList = null;
                Iterator<DelayMessage> iterDelayList = mDelayQue.iterator();
                while( iterDelayList.hasNext() ) {
                    DelayMessage delayMsg = iterDelayList.next();
                    if( ( delayMsg.msg.type != MessageInf.Type.Message ) ) {
                        continue;
                    }

                    Message message = (Message)delayMsg.msg;
                    if( ! message.equals( msg ) ) {
                        continue;
                    }

                    if ( delList == null ) {
                        delList = new LinkedList< DelayMessage >( );
                    }

                    delList.add( delayMsg );
                }//~ end while

                if( delList != null ) {
                    nDelCount += delList.size();
                    mDelayQue.removeAll( delList );
                }
            }// end if
        }//~ end synchronized

        return nDelCount;
    }

    /**
     * Returns true at the first Message with this what in either queue; Runnables and items
     * already being dispatched are not counted.
     */
    public boolean hasMessage( int what ) {
        synchronized( mQueMutex ) {
            // 看主队列和延时队列中是否有消息
            if( ! mNormalQue.isEmpty() ) {
                Iterator<MessageInf> iterList = mNormalQue.iterator( );
                while( iterList.hasNext( ) ) {
                    MessageInf msg = iterList.next( );
                    if ( ( msg.type != MessageInf.Type.Message ) || ( ( (Message)msg ).what != what ) ) {
                        continue;
                    }

                    return true;
                }//~ end while
            }

            if( ! mDelayQue.isEmpty() ) {
                Iterator<DelayMessage> iterList = mDelayQue.iterator();
                while( iterList.hasNext() ) {
                    DelayMessage msg = iterList.next();
                    if( ( msg.msg.type != MessageInf.Type.Message ) || ( ( (Message)msg.msg ).what != what ) ) {
                        continue;
                    }

                    return true;
                }//~ end while
            }
        }//~ end synchronized

        return false;
    }

    /** 执行一段代码 */
    public void post( Runnable runnable ) {
        // A null runnable is ignored, so dispatch never receives an empty wrapper from this path.
        if( runnable == null ) {
            return;
        }

        MsgRunnable msg = obtainMsgRunnable();
        msg.runnable = runnable;
        msg.sendCount ++;// 增加发送数据

        synchronized( mQueMutex ) {
            // 增加相应的响应队列，等待响应
            mNormalQue.add( msg );

            // 通知响应
            if( mActThreadCount > 1 ) {
                // A wrapper from obtainMsgRunnable has serial number 0, so in this overload the
                // multi-worker branch always notifies.
                if( msg.serialNum == 0 || ! mSerialMarks.contains( msg.serialNum ) ) {
                    mQueMutex.notify( );
                }
            }
            else {
                mQueMutex.notify( );
            }
        }
    }
    public void post( Object serialNum, Runnable runnable ) {
        if( runnable == null ) {
            return;
        }

        MsgRunnable msg = obtainMsgRunnable();
        // As with messages, only an Integer counts as a serial number; anything else gives 0.
        msg.serialNum = ( serialNum != null && serialNum instanceof Integer ) ? ((Integer) serialNum).intValue() : 0;
        msg.runnable = runnable;
        msg.sendCount ++;// 增加发送数据

        synchronized( mQueMutex ) {
            // 增加相应的响应队列，等待响应
            mNormalQue.add( msg );

            // 通知响应
            if( mActThreadCount > 1 ) {
                if( msg.serialNum == 0 || ! mSerialMarks.contains( msg.serialNum ) ) {
                    mQueMutex.notify( );
                }
            }
            else {
                mQueMutex.notify( );
            }
        }
    }

    /** 为代码段设置延时执行
      * delayTime - 单位为ms */
    public void postDelay( Runnable runnable, int delayTime ) {
        if( runnable == null ) {
            return;
        }

        // A zero or negative delay is run as an immediate post.
        if( delayTime <= 0 ) {
            post( runnable );
        }
        else {
            // The literal 0 autoboxes to an Integer, passes the instanceof check and yields serial
            // number 0, i.e. unordered.
            postDelay( 0, runnable, delayTime );
        }
    }

    /** serialNum 为串号，相同串号的任务不会被同时执行 */
    public void postDelay( Object serialNum, Runnable runnable, int delayTime ) {
        if( runnable == null ) {
            return;
        }
        if( delayTime <= 0 ) {
            post( serialNum, runnable );
        }
        else {
            MsgRunnable msg = obtainMsgRunnable();
            msg.serialNum = ( serialNum != null && serialNum instanceof Integer ) ? ((Integer) serialNum).intValue() : 0;
            msg.runnable = runnable;
            msg.sendCount ++;// 增加发送数据

            DelayMessage delayInf = new DelayMessage( delayTime, msg );
            synchronized( mQueMutex ) {
                boolean bOld = mDelayQue.isEmpty();
                // Same head-change rule as sendMessageDelay: a waiter is woken only when the new
                // entry is now the earliest or the queue was empty.
                long oldSendTimeStamp = bOld ? -1 : mDelayQue.peek().sendTimeStamp;

                mDelayQue.add( delayInf );
                if( ! bOld ) {
                    Collections.sort( (List< DelayMessage >)mDelayQue, DelayMessage.comparator );
                }

                // 队列头部发生变化时唤醒等待线程
                if ( bOld || oldSendTimeStamp > mDelayQue.peek().sendTimeStamp ) {
                    // 通知响应
                    if( mActThreadCount > 1 ) {
                        if( msg.serialNum == 0 || ! mSerialMarks.contains( msg.serialNum ) ) {
                            mQueMutex.notify( );
                        }
                    }
                    else {
                        mQueMutex.notify( );
                    }
                }
            }
        }
    }

    // 定点某时刻执行
    public void postAt( Runnable runnable, Date date ) {
        if( runnable == null ) {
            return;
        }

        // The delay is taken from the wall clock at call time; e.g. a date 500 ms ahead becomes
        // postDelay with 500.
        long nDelay = 0;
        if( date != null ) {
            nDelay = date.getTime() - ( new Date() ).getTime();
        }
        // A null date or one not in the future runs as an immediate post.
        if( date == null || nDelay <= 0 ) {
            post( runnable );
        } else {
            postDelay( runnable, (int)nDelay );
        }
    }

    public void postAt( Object serialNum, Runnable runnable, Date date ) {
        if( runnable == null ) {
            return;
        }

        // Same as postAt(Runnable, Date), but the serial number is kept for both the immediate and
        // the delayed path.
        long nDelay = 0;
        if( date != null ) {
            nDelay = date.getTime() - ( new Date() ).getTime();
        }
        if( date == null || nDelay <= 0 ) {
            post( serialNum, runnable );
        } else {
            postDelay( serialNum, runnable, (int)nDelay );
        }
    }
}
