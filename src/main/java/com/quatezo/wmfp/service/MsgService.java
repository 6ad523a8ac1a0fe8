/*
 * Shows text messages sent by intent as system overlay windows: a scrolling marquee at the top and
 * at the bottom, four corner boxes, and an alert dialog. onStartCommand reads the intent extras,
 * drops repeated message ids, runs control commands carried in the intent flags, and otherwise
 * either posts a show message to mHandler or appends the message to that slot's queue when the
 * slot is busy. mHandler adds and removes the windows through AndroidUtils on the thread that
 * created the service. When a slot frees up (a marquee's onHide callback, a corner's 15 second
 * timer, or the OK key on the alert), the next queued message for that slot is polled and shown,
 * so each slot plays its messages one at a time in arrival order. setSysMsgTheme recolors every
 * view when it receives three colors that differ from the stored ones.
 */
package com.quatezo.wmfp.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatezo.wmfp.constant.Constant;
import com.quatezo.wmfp.portal.R;
import com.quatezo.wmfp.utils.AndroidUtils;
import com.quatezo.wmfp.utils.MessageAlertUtils.MsgType;
import com.quatezo.wmfp.utils.PreferenceUtils;
import com.quatezo.wmfp.utils.TvbzLog;
import com.quatezo.wmfp.view.AutoScrollTextView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class MsgService extends Service {
    private static final TvbzLog log = new TvbzLog(MsgService.class);

    /**
     * The what codes for mHandler messages. handleMessage has a case only for the two scroll
     * codes, the two corner codes and the alert code; any other code goes to the default branch.
     */
    private static final class MsgId {
        public static final int ShowEngineFlag = 0;        
        public static final int ShowScreenSaver = 1;
        public static final int ShowScrollTextTop = 2;
        public static final int ShowScrollTextBottom = 3;
        
        public static final int ShowCornerMsgView = 4;
        public static final int HideCornerMsgView = 5;
        public static final int ShowAlertMsgView = 6;
    }
    
    /**
     * Command values compared with == against intent.getFlags() in onStartCommand, so the whole
     * flag word must equal one value. Any value not dispatched there, including the rest of these,
     * continues to the message display path.
     */
    public static class Flgs {
        public static final int SHOW_ENGINE_FIG = 1;
        public static final int HIDE_ENGINE_FIG = 2;
        public static final int HIDE_MSG_ICON = 3;
        public static final int SHOW_SCREEN_SAVER_DLG = 4;
        public static final int HIDE_SCREEN_SAVER_DLG = 5;
        public static final int SHOW_REBOOT_ALERT_DLG = 6;    
        public static final int FRESH_SCROLL_TEXT_THEME = 7;    
        public static final int MSG_LIST_UPDATED = 8;    
    }
	
    private Context mContext = null;
	/**
	 * Window settings for the alert dialog shown by mHandler. FLAG_NOT_FOCUSABLE is not set, so
	 * the window can take focus and the OK button can receive key presses.
	 */
	private WindowManager.LayoutParams mDlgLayoutParams;
	/**
	 * Settings for a centered window. The reboot alert branch of onStartCommand changes gravity,
	 * type and size on this same object, so those changes stay for any later use.
	 */
	private WindowManager.LayoutParams mLayoutParams;
	private WindowManager.LayoutParams mEngineFlgLayoutParam;
	/**
	 * Index 0 is the top marquee window and index 1 the bottom one. Both are as wide as the screen
	 * width read in onCreate.
	 */
	private WindowManager.LayoutParams[] mScrollViewLytParams = new WindowManager.LayoutParams[2];
	/**
	 * Indexed in the order left-top, right-top, left-bottom, right-bottom. The ShowCornerMsgView
	 * case picks an entry by matching the view against these four in the same order.
	 */
	private WindowManager.LayoutParams[] mCornerViewLytParams = new WindowManager.LayoutParams[4];
	
	private WindowManager mWindowManager;
    private LayoutInflater mLayoutInflater;
	/**
	 * Display size in pixels, read once in onCreate. The width sets both marquee windows.
	 */
	private int mWindowWidth;
	private int mWindowHeight;
	
	/**
	 * For each corner, the outer FrameLayout is the window that gets added and removed, and its
	 * visibility serves as the busy flag. The outer frame takes the border color, the inner layout
	 * the back color, and the text view the message and front color.
	 */
	private FrameLayout mCornerView_lt;
	private LinearLayout mCornerInnerView_lt;
	private TextView mCornerTextView_lt;
	
    private FrameLayout mCornerView_rt;
    private LinearLayout mCornerInnerView_rt;
    private TextView mCornerTextView_rt;
    
    private FrameLayout mCornerView_lb;
    private LinearLayout mCornerInnerView_lb;
    private TextView mCornerTextView_lb;
    
    private FrameLayout mCornerView_rb;
    private LinearLayout mCornerInnerView_rb;
    private TextView mCornerTextView_rb;
    
    /**
     * Top marquee text, held inside the mScrollTextView window. The bottom pair below uses the
     * same layout in a separate window.
     */
    private AutoScrollTextView mAutoScrollTextView;
    private FrameLayout mScrollTextView;
    
	private AutoScrollTextView mAutoScrollTextViewBottom;
    private FrameLayout mScrollTextViewBottom;
	
	/**
	 * Alert dialog views. The same dialog serves both queued alert messages and the reboot alert.
	 */
	private LinearLayout mAlertMsgView;
	private LinearLayout mAlertMsgInnerView;
	private TextView tvAlertMsgTitle;
	private TextView tvAlertMsg;
	private Button btnAlertMsgOk;
	
	private PreferenceUtils mPreferenceUtils = null;
	
	/**
	 * Each corner message stays for 15 * 1000 = 15000 ms before its HideCornerMsgView message
	 * removes it.
	 */
	private final int mCornerDisplayTimeMs = 15 * 1000;
	/**
	 * Current theme colors. setSysMsgTheme compares against these and returns early when all three
	 * are unchanged.
	 */
	private String mBorderColor = "#CFCFCF";
	private String mBackColor = "#5D5A79";
	private String mFrontColor = "#FFFFFF";
	/**
	 * Id of the last message that reached the display path. It is set before the slot decides
	 * whether to show or queue, so it can also be the id of a message that is still waiting.
	 */
	private String curShowingMsgId = "<n/a>";
	
	/**
	 * One FIFO queue of waiting messages per slot. Each queue is polled only when its own slot
	 * frees up.
	 */
	private final Queue<MsgObj> mBufferedSrollTop = new LinkedList<MsgObj>();
	private final Queue<MsgObj> mBufferedSrollBottom = new LinkedList<MsgObj>();
	private final Queue<MsgObj> mBufferedCornerLeftTop = new LinkedList<MsgObj>();
	private final Queue<MsgObj> mBufferedCornerRightTop = new LinkedList<MsgObj>();
	private final Queue<MsgObj> mBufferedCornerLeftBottom = new LinkedList<MsgObj>();
	private final Queue<MsgObj> mBufferedCornerRightBottom = new LinkedList<MsgObj>();
	private final Queue<MsgObj> mBufferedPopupWindow = new LinkedList<MsgService.MsgObj>();

	/**
	 * The seven queues gathered in one array, so isMsgBuffered can search them all and
	 * MSG_LIST_UPDATED can clear them all.
	 */
	private final Queue<MsgObj>[] mBufferedAll = new Queue[] {
	    mBufferedSrollTop,
	    mBufferedSrollBottom,
	    mBufferedCornerLeftTop,
	    mBufferedCornerRightTop,
	    mBufferedCornerLeftBottom,
	    mBufferedCornerRightBottom,
	    mBufferedPopupWindow,
	};
		
	public MsgService() {
	}

	@Override
	public void onCreate() {
		log.d("onCreate(), enter");
		mContext = this;

        // The window manager comes from the application context. The marquee views also receive it
        // in startScroll.
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        mPreferenceUtils = PreferenceUtils.getInstance(this);
        
		// Captured once here, so the marquee window widths come from the display size at creation
		// time.
		mWindowWidth = mWindowManager.getDefaultDisplay().getWidth();
		mWindowHeight = mWindowManager.getDefaultDisplay().getHeight();
		log.d("onCreate(), WindowSize="+mWindowWidth+"x"+mWindowHeight);

		mLayoutInflater = LayoutInflater.from(this);
		
		mDlgLayoutParams = new WindowManager.LayoutParams();
        mDlgLayoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM 
                                 | WindowManager.LayoutParams.FLAG_FULLSCREEN 
                                 | WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING;

        mDlgLayoutParams.type = -1;
        mDlgLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mDlgLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mDlgLayoutParams.format = PixelFormat.RGBA_8888;
        mDlgLayoutParams.alpha = 0.9f;
		
		// TYPE_SYSTEM_OVERLAY windows sit above other apps' windows, and FLAG_NOT_FOCUSABLE keeps
		// them from taking key input away from the app in front.
		mLayoutParams = new WindowManager.LayoutParams();
		mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  
								| WindowManager.LayoutParams.FLAG_FULLSCREEN;

		mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		mLayoutParams.format = PixelFormat.RGBA_8888;
		mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.alpha = 0.9f;
		
		mEngineFlgLayoutParam = new WindowManager.LayoutParams();
		mEngineFlgLayoutParam.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  
				| WindowManager.LayoutParams.FLAG_FULLSCREEN;
		mEngineFlgLayoutParam.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		mEngineFlgLayoutParam.gravity = Gravity.RIGHT|Gravity.BOTTOM;
		mEngineFlgLayoutParam.format = PixelFormat.RGBA_8888;
		mEngineFlgLayoutParam.x = 50;
		mEngineFlgLayoutParam.y = 0;
		mEngineFlgLayoutParam.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mEngineFlgLayoutParam.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		// The top marquee uses LEFT|TOP gravity and the bottom one (below) uses LEFT|BOTTOM, so
		// y=0 puts each against its own screen edge.
		mScrollViewLytParams[0] = new WindowManager.LayoutParams();
		mScrollViewLytParams[0].type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		mScrollViewLytParams[0].gravity = Gravity.LEFT|Gravity.TOP;
		mScrollViewLytParams[0].format = PixelFormat.RGBA_8888;
		mScrollViewLytParams[0].width = mWindowWidth;
		mScrollViewLytParams[0].height = WindowManager.LayoutParams.WRAP_CONTENT;
		mScrollViewLytParams[0].x = 0;
		mScrollViewLytParams[0].y = 0;
        mScrollViewLytParams[0].alpha = 0.9f;

		mScrollViewLytParams[1] = new WindowManager.LayoutParams();
		mScrollViewLytParams[1].type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		mScrollViewLytParams[1].gravity = Gravity.LEFT|Gravity.BOTTOM;
		mScrollViewLytParams[1].format = PixelFormat.RGBA_8888;
		mScrollViewLytParams[1].width = mWindowWidth;
		mScrollViewLytParams[1].height = WindowManager.LayoutParams.WRAP_CONTENT;
		mScrollViewLytParams[1].x = 0;
		mScrollViewLytParams[1].y = 0;
        mScrollViewLytParams[1].alpha = 0.9f;

		// Each corner keeps x=y=0. Gravity alone pins the window to its corner, and the offsets
		// would count inward from that corner.
		mCornerViewLytParams[0] = new WindowManager.LayoutParams();
		mCornerViewLytParams[0].flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  
									  | WindowManager.LayoutParams.FLAG_FULLSCREEN;
		mCornerViewLytParams[0].type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		mCornerViewLytParams[0].gravity = Gravity.LEFT|Gravity.TOP;
		mCornerViewLytParams[0].x = 0;
		mCornerViewLytParams[0].y = 0;
		mCornerViewLytParams[0].width = WindowManager.LayoutParams.WRAP_CONTENT;
		mCornerViewLytParams[0].height = WindowManager.LayoutParams.WRAP_CONTENT;
        mCornerViewLytParams[0].alpha = 0.9f;
        
		mCornerViewLytParams[1] = new WindowManager.LayoutParams();
		mCornerViewLytParams[1].flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  
									  | WindowManager.LayoutParams.FLAG_FULLSCREEN;
		mCornerViewLytParams[1].type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		mCornerViewLytParams[1].gravity = Gravity.RIGHT|Gravity.TOP;
		mCornerViewLytParams[1].x = 0;
		mCornerViewLytParams[1].y = 0;
		mCornerViewLytParams[1].width = WindowManager.LayoutParams.WRAP_CONTENT;
		mCornerViewLytParams[1].height = WindowManager.LayoutParams.WRAP_CONTENT;
        mCornerViewLytParams[1].alpha = 0.9f;
        
		mCornerViewLytParams[2] = new WindowManager.LayoutParams();
		mCornerViewLytParams[2].flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  
									  | WindowManager.LayoutParams.FLAG_FULLSCREEN;
		mCornerViewLytParams[2].type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		mCornerViewLytParams[2].gravity = Gravity.LEFT|Gravity.BOTTOM;
		mCornerViewLytParams[2].x = 0;
		mCornerViewLytParams[2].y = 0;
		mCornerViewLytParams[2].width = WindowManager.LayoutParams.WRAP_CONTENT;
		mCornerViewLytParams[2].height = WindowManager.LayoutParams.WRAP_CONTENT;
        mCornerViewLytParams[2].alpha = 0.9f;
        
		mCornerViewLytParams[3] = new WindowManager.LayoutParams();
		mCornerViewLytParams[3].flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  
									  | WindowManager.LayoutParams.FLAG_FULLSCREEN;
		mCornerViewLytParams[3].type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		mCornerViewLytParams[3].gravity = Gravity.RIGHT|Gravity.BOTTOM;
		mCornerViewLytParams[3].x = 0;
		mCornerViewLytParams[3].y = 0;
		mCornerViewLytParams[3].width = WindowManager.LayoutParams.WRAP_CONTENT;
		mCornerViewLytParams[3].height = WindowManager.LayoutParams.WRAP_CONTENT;
        mCornerViewLytParams[3].alpha = 0.9f;

		// Inflates every view. This must run before onStartCommand or setSysMsgTheme, because both
		// touch these views directly.
		findView();
		
		super.onCreate();
		
        // Registers for the home and screen saver key broadcasts. The receiver is unregistered
        // again in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.HOME_PRESSED_BROADCAST_ACTION);
        filter.addAction(Constant.SCREEN_SAVER_PRESSED_BROADCAST_ACTION);
        this.registerReceiver(mGlobalKeyReciver, filter);		
	}
	
	@Override
	public void onDestroy() {
		log.d("onDestroy!");
		super.onDestroy();
		this.unregisterReceiver(mGlobalKeyReciver);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does no work and just returns the default result.
        if (intent == null){
            return super.onStartCommand(intent, flags, startId);
        }
        
        log.d("onStartCommand! intent = "+intent + ",flags=" + flags + ",startId="+startId);
		
		// A theme intent must carry exactly three colors in the order border, back, front. Any
		// other length is only logged. Either way the method returns, so a theme intent never
		// displays a message.
		String[] themeColors = intent.getStringArrayExtra(Constant.MSG_SERVICE_MSGTHEME);
		if(themeColors != null) {
		    if(themeColors.length == 3) {
		        setSysMsgTheme(themeColors[0], themeColors[1], themeColors[2]);
		    } else {
		        log.d("setSysMsgTheme failed!,invalid param themeColors=" + themeColors);
		    }
		    return super.onStartCommand(intent, flags, startId);
		}
		
		// The duplicate check runs before the command flags are dispatched. For example, a
		// HIDE_MSG_ICON intent whose msgId equals curShowingMsgId is dropped as well.
		String msgId = intent.getStringExtra(Constant.MSG_SERVICE_MSGID);
		// A msgId equal to the last shown one or already waiting in any of the seven queues is
		// dropped here. A null msgId never matches a queued entry, so such messages are never
		// treated as duplicates.
		if(curShowingMsgId != null &&
		   curShowingMsgId.equals(msgId) ) {
		    // just ignore!
		    log.d("This msg is showing,just ignore! msgId="+msgId);
		    return super.onStartCommand(intent, flags, startId);
		} else if(isMsgBuffered(msgId)) {
		    // if this msg is in pending quene,just ignore!
		    log.d("This msg is buffed,just ignore! msgId="+msgId);
		    return super.onStartCommand(intent, flags, startId);
		}
		
		// A missing type extra defaults to 0. The branches below compare this value with the
		// MsgType values.
		int msgType = intent.getIntExtra(Constant.MSG_SERVICE_MSGTYPE, 0);
		int intentFlags = intent.getFlags();

		// Schedules ShowEngineFlag to run 3000 ms later. The hasMessages check keeps at most one
		// such message pending, so repeated intents do not stack up.
		if(intentFlags == Flgs.SHOW_ENGINE_FIG) {
			if(!mHandler.hasMessages(MsgId.ShowEngineFlag)) {
				log.d("======= start show engine flg!!!! ======");
				final Message msg = Message.obtain();
				msg.what = MsgId.ShowEngineFlag;
				msg.obj = true;
				mHandler.sendMessageDelayed(msg, 3000);
			}
			return super.onStartCommand(intent, flags, startId);
		} else if(intentFlags == Flgs.HIDE_MSG_ICON) {
			log.d("======= start hide msg icon !!!! ====="+",msgType="+msgType);
			hidView(msgType);
			return super.onStartCommand(intent, flags, startId);
		} else if(intentFlags == Flgs.SHOW_REBOOT_ALERT_DLG) {
			// Puts the reboot text into the shared alert view and hides the OK button. The window
			// is added with mLayoutParams, not mDlgLayoutParams.
			tvAlertMsg.setText(getString(R.string.reboot_alert));
			mLayoutParams.gravity = Gravity.CENTER;
			mLayoutParams.type = -1;
			mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            btnAlertMsgOk.setVisibility(View.GONE);
            mAlertMsgView.setVisibility(View.VISIBLE);
			AndroidUtils.showGlobalView(this, mAlertMsgView, mLayoutParams);
            return super.onStartCommand(intent, flags, startId);
		} else if(intentFlags == Flgs.FRESH_SCROLL_TEXT_THEME) {
		    // The params string is split on "#@#". For example, "a#@#b#@#c#@#d" gives four parts
		    // and is passed to both marquees. A string with the separator but fewer than four
		    // parts is dropped without a log.
		    String params = intent.getStringExtra("params");
		    if(params != null && params.contains("#@#")) {
		        String[] paramArr = params.split("#@#");
		        if(paramArr != null && paramArr.length >= 4) {
		            if(mAutoScrollTextView != null) {
		                mAutoScrollTextView.syncScrollTextCfg(paramArr);
                    }
		            
		            if(mAutoScrollTextViewBottom != null) {
		                mAutoScrollTextViewBottom.syncScrollTextCfg(paramArr);
		            }
		        }
		    } else {
		        log.d("FRESH_SCROLL_TEXT_THEME params invalid!!!"+params);
		    }
		    
            return super.onStartCommand(intent, flags, startId);
	    } else if(intentFlags == Flgs.MSG_LIST_UPDATED) {
	        // Empties all seven queues. Messages already on screen stay up until their slot ends
	        // normally.
	        for(Queue<MsgObj> buffQuene :mBufferedAll) {
	            if(buffQuene != null) {
	                buffQuene.clear();
	            }
	        }
	        return super.onStartCommand(intent, flags, startId);
		}

		// The title extra is the message text. A null or empty text returns before curShowingMsgId
		// is updated, so the previous id stays in place.
		final String msg = intent.getStringExtra(Constant.MSG_SERVICE_MSGTITLE);
		if(msg == null || msg.equals("")) {
			log.d("### err,msg is null!");
			return super.onStartCommand(intent, flags, startId);
		}
		
		log.d("msgType="+msgType+",msg="+msg);
		
		// The two leading tabs become part of the stored text. Queued copies keep them, so they
		// are shown with the same prefix.
		String showMsg = "\t\t" + msg;
		curShowingMsgId = msgId;
		// While the alert is on screen, new alerts wait in mBufferedPopupWindow unless that id is
		// already queued there. Otherwise the alert is shown through the handler.
		if(msgType == MsgType.AlertDailog.getValue()) {
            if(mAlertMsgView.isShown()) {
                boolean isMsgInQueue = false;
                final Iterator<MsgObj> it = mBufferedPopupWindow.iterator();
                while (it.hasNext()) {
                    final MsgObj msgObj = it.next();
                    if(msgObj.msgId != null && msgObj.msgId.equals(msgId)) {
                        isMsgInQueue = true;
                        break;
                    }
                }
                
                if(!isMsgInQueue) {
                    mBufferedPopupWindow.offer(new MsgObj(msgId, msgType, showMsg));
                }
            } else {
                mHandler.sendMessage(Message.obtain(this.mHandler, MsgId.ShowAlertMsgView, showMsg));
            }
		} else if(msgType == MsgType.ScrollTop.getValue()) {
			// The view becomes visible only when the handler runs, so hasMessages covers the gap
			// in between. If two top messages arrive back to back, the first posts a show and the
			// second is queued.
			if(!mScrollTextView.isShown() && !mHandler.hasMessages(MsgId.ShowScrollTextTop)) {
			    mHandler.sendMessage(Message.obtain(this.mHandler, MsgId.ShowScrollTextTop, showMsg));
			} else {
			    synchronized (mBufferedSrollTop) {
			        mBufferedSrollTop.offer(new MsgObj(msgId, msgType, showMsg));
                }
				log.d("srcollview top is showing,just buffed!");
			}
		} else if(msgType == MsgType.ScrollBottom.getValue()) {
			// Uses the same show-or-queue rule as the top marquee, applied to the bottom window.
			if(!mScrollTextViewBottom.isShown() && !mHandler.hasMessages(MsgId.ShowScrollTextBottom)) {
			    mHandler.sendMessage(Message.obtain(this.mHandler, MsgId.ShowScrollTextBottom, showMsg));
			} else {
			    synchronized (mBufferedSrollBottom) {
			        mBufferedSrollBottom.offer(new MsgObj(msgId, msgType, showMsg));
                }
			}
		} else if(msgType == MsgType.IconRightBottom.getValue()) {
			// A corner view is VISIBLE from the moment its show is posted until it hides, so a
			// message for a corner that is showing or about to show is queued for that corner,
			// and one for an idle corner is shown even while another corner's show is pending.
			if(mCornerView_rb.getVisibility() != View.VISIBLE) {
				this.mCornerView_rb.setVisibility(View.VISIBLE);
			    // The handler's ShowCornerMsgView case expects exactly this two-element array: the
			    // text first, then the corner view.
			    Object objs[] = new Object[] {showMsg,mCornerView_rb};
			    mHandler.sendMessage(Message.obtain(this.mHandler, MsgId.ShowCornerMsgView, objs));
            } else {
                synchronized (mBufferedCornerRightBottom) {
                    mBufferedCornerRightBottom.offer(new MsgObj(msgId, msgType, showMsg));
                }
                log.d("corner view msg(right-bottom) is whow ,just buffed!");
            }
		} else if(msgType == MsgType.IconLeftBottom.getValue()) {
			if(mCornerView_lb.getVisibility() != View.VISIBLE) {
				this.mCornerView_lb.setVisibility(View.VISIBLE);
			    Object objs[] = new Object[] {showMsg,mCornerView_lb};
			    mHandler.sendMessage(Message.obtain(this.mHandler, MsgId.ShowCornerMsgView, objs));
			} else {
			    synchronized (mBufferedCornerLeftBottom) {
			        mBufferedCornerLeftBottom.offer(new MsgObj(msgId, msgType, showMsg));
                }
			    log.d("corner view msg(left-bottom) is whow ,just buffed!");
			}
		} else if(msgType == MsgType.IconRightTop.getValue()) {
			if(mCornerView_rt.getVisibility() != View.VISIBLE) {
				this.mCornerView_rt.setVisibility(View.VISIBLE);
			    Object objs[] = new Object[] {showMsg,mCornerView_rt};
			    mHandler.sendMessage(Message.obtain(this.mHandler, MsgId.ShowCornerMsgView, objs));
			} else {
			    synchronized (mBufferedCornerRightTop) {
			        mBufferedCornerRightTop.offer(new MsgObj(msgId, msgType, showMsg));
                }
			}
		} else if(msgType == MsgType.IconLeftTop.getValue()) {
			if(mCornerView_lt.getVisibility() != View.VISIBLE) { 
				this.mCornerView_lt.setVisibility(View.VISIBLE);
				
				Object objs[] = new Object[] {showMsg,mCornerView_lt};
                mHandler.sendMessage(Message.obtain(this.mHandler, MsgId.ShowCornerMsgView, objs));
			} else {
			    synchronized (mBufferedCornerLeftTop) {
			        mBufferedCornerLeftTop.offer(new MsgObj(msgId, msgType, showMsg));
                }
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Removes the window for the given slot without polling its queue, so waiting messages for
	 * that slot are not started here.
	 */
	private void hidView(int msgType) {
		if(msgType == MsgType.AlertDailog.getValue()) {
			this.mAlertMsgView.setVisibility(View.GONE);
			AndroidUtils.removeGlobalView(mContext,this.mAlertMsgView);
		} else if(msgType == MsgType.ScrollTop.getValue()) {
			// Stops the scrolling before the window is removed.
			mAutoScrollTextView.stopScroll();
			this.mAutoScrollTextView.setVisibility(View.GONE);
			AndroidUtils.removeGlobalView(mContext,this.mScrollTextView);
		} else if(msgType == MsgType.ScrollBottom.getValue()) {
			mAutoScrollTextViewBottom.stopScroll();
			this.mAutoScrollTextViewBottom.setVisibility(View.GONE);
			AndroidUtils.removeGlobalView(mContext,this.mScrollTextViewBottom);
		} else if(msgType == MsgType.IconRightBottom.getValue() ||
				  msgType == MsgType.IconLeftBottom.getValue() ||
				  msgType == MsgType.IconRightTop.getValue() ||
				  msgType == MsgType.IconLeftTop.getValue() 
				) { 
			// Maps the type to its corner view. Left-top is the fallback once the other three
			// types have not matched.
			FrameLayout cornerView = (msgType == MsgType.IconRightBottom.getValue() ? mCornerView_rb
					: msgType == MsgType.IconLeftBottom.getValue() ? mCornerView_lb
					: msgType == MsgType.IconRightTop.getValue() ? mCornerView_rt : mCornerView_lt);
			// isShown is true only when the view is attached to a window and it and its parents
			// are visible. A corner marked VISIBLE whose show message has not run yet is therefore
			// left alone. The delayed HideCornerMsgView for a corner removed here stays pending
			// and still polls that corner's queue when it fires.
			if(cornerView.isShown()) {
				cornerView.setVisibility(View.GONE);
				AndroidUtils.removeGlobalView(mContext, cornerView);
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		log.d("onUnbind!");
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		log.d("onBind!");
		return null;
	}
	
	private void findView() {
	    mScrollTextView = (FrameLayout) mLayoutInflater.inflate(R.layout.global_view_scrolltext, null);
	    mAutoScrollTextView = (AutoScrollTextView) mScrollTextView.findViewById(R.id.mail_scroll_tv);
	    // Runs when a top marquee run ends. It removes the window, then starts the next queued top
	    // message, or broadcasts MSG_SCROLL_DONE once the queue is empty.
	    mAutoScrollTextView.setListener(new AutoScrollTextView.AutoScrTvListener() {
            public void onHide() {
                mScrollTextView.setVisibility(View.GONE);
                AndroidUtils.removeGlobalView(mContext,mScrollTextView);
                
                MsgObj msgObj = null;
                synchronized (mBufferedSrollTop) {
                    msgObj = mBufferedSrollTop.poll();
                }

                String msgText = "<NULL>";
                if(msgObj != null && msgObj.msgText != null && !msgObj.msgText.isEmpty()) {
                    int len = msgObj.msgText.length();
                    msgText = msgObj.msgText;
                    // The text is shortened only for the log. A 100-character text logs its first
                    // 64 characters plus "...", while a 30-character text is logged whole.
                    msgText = msgText.substring(0, len >64 ? 64:len );
                    msgText = len > 64 ? (msgText+"..."):msgText;
                    
                    log.d("onHide(), have more pending top marquee msg. msgLen=" + len
                            + ", msgText=" + msgText);
                    // Posts the full, untruncated text as the next marquee.
                    mHandler.sendMessage(mHandler.obtainMessage(MsgId.ShowScrollTextTop,msgObj.msgText));

                    log.d("have buffed scrollMsg,show next:" + msgObj.msgText);
                } else {
                    // 顶部跑马灯已结束，发送广播
                    log.d("onHide(), send broadcast 1");
                    Intent intent = new Intent();
                    intent.setAction(Constant.MSG_SCROLL_DONE);
                    // Limiting the broadcast to this package means only receivers in this app get
                    // MSG_SCROLL_DONE.
                    intent.setPackage(getPackageName());
                    mContext.sendBroadcast(intent);
                }
            }
        });
	    
	    mScrollTextViewBottom = (FrameLayout) mLayoutInflater.inflate(R.layout.global_view_scrolltext, null);
	    mAutoScrollTextViewBottom = (AutoScrollTextView) mScrollTextViewBottom.findViewById(R.id.mail_scroll_tv);
	    // Does the same for the bottom marquee, using its own window, queue and handler code.
	    mAutoScrollTextViewBottom.setListener(new AutoScrollTextView.AutoScrTvListener() {
	        public void onHide() {
	            mScrollTextViewBottom.setVisibility(View.GONE);
	            AndroidUtils.removeGlobalView(mContext,mScrollTextViewBottom);

	            MsgObj msgObj = null;
	            synchronized (mBufferedSrollBottom) {
	                msgObj = mBufferedSrollBottom.poll();
                }

	            String msgText = "<NULL>";
	            if(msgObj != null && msgObj.msgText != null && !msgObj.msgText.isEmpty()) {
	                int len = msgObj.msgText.length();
	                msgText = msgObj.msgText;
	                msgText = msgText.substring(0, len >64 ? 64:len );
	                msgText = len > 64 ? (msgText+"..."):msgText;
	                
	                log.d("onHide(), have more pending bottom marquee msg. msgLen=" + len
	                        + ", msgText=" + msgText);
	                mHandler.sendMessage(mHandler.obtainMessage(MsgId.ShowScrollTextBottom,msgObj.msgText));
	            } else {
                    // 底部跑马灯已结束，发送广播
	                log.d("onHide(), send broadcast 2" );
	                Intent intent = new Intent();
	                intent.setAction(Constant.MSG_SCROLL_DONE);
	                intent.setPackage(getPackageName());
	                mContext.sendBroadcast(intent);
	            }
	        }
	    });

		mAlertMsgView = (LinearLayout) mLayoutInflater.inflate(R.layout.dialog_alert, null);
		mAlertMsgInnerView = (LinearLayout) mAlertMsgView.findViewById(R.id.ll_inner_container);
		tvAlertMsgTitle = (TextView) mAlertMsgView.findViewById(R.id.tv_dlg_alert_title);
		tvAlertMsg = (TextView) mAlertMsgView.findViewById(R.id.tv_dlg_alert_msg);
		btnAlertMsgOk = (Button) mAlertMsgView.findViewById(R.id.btn_dialog_alert_ok);
		// The listener runs for both key down and key up. It acts only on ACTION_UP, so one press
		// of ENTER, DPAD_CENTER or BACK closes the dialog once.
		btnAlertMsgOk.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                        || event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        ) {
                    int action = event.getAction();
                    if (action == KeyEvent.ACTION_UP) {
                        log.d("enter! onkey up!");
                        mAlertMsgView.setVisibility(View.GONE);
                        AndroidUtils.removeGlobalView(mContext, mAlertMsgView);
                        
                        // Shows the next waiting alert right after this one closes, keeping alerts
                        // strictly one at a time.
                        MsgObj msgObj = mBufferedPopupWindow.poll();
                        if(msgObj != null && msgObj.msgText != null && !msgObj.msgText.isEmpty()) {
                            mHandler.sendMessage( Message.obtain(mHandler, MsgId.ShowAlertMsgView, msgObj.msgText));
                            log.d("have buffed pop msg,show next:" + msgObj);
                        } 
                    }
                }
                
                // Returning false lets the key event continue to default handling.
                return false;
            }
        });

		// The four corners inflate the same layout, each as a separate view tree, so they can be
		// shown at the same time.
		mCornerView_lt = (FrameLayout) mLayoutInflater.inflate(R.layout.global_view_mail_icon, null);
		mCornerInnerView_lt = (LinearLayout) mCornerView_lt.findViewById(R.id.ll_cornericon_inner);
		mCornerTextView_lt = (TextView) mCornerView_lt.findViewById(R.id.tv_mail_icon);
		
		mCornerView_rt = (FrameLayout) mLayoutInflater.inflate(R.layout.global_view_mail_icon, null);
		mCornerInnerView_rt = (LinearLayout) mCornerView_rt.findViewById(R.id.ll_cornericon_inner);
		mCornerTextView_rt = (TextView) mCornerView_rt.findViewById(R.id.tv_mail_icon);
		
		mCornerView_lb = (FrameLayout) mLayoutInflater.inflate(R.layout.global_view_mail_icon, null);
		mCornerInnerView_lb = (LinearLayout) mCornerView_lb.findViewById(R.id.ll_cornericon_inner);
		mCornerTextView_lb = (TextView) mCornerView_lb.findViewById(R.id.tv_mail_icon);
		
		mCornerView_rb = (FrameLayout) mLayoutInflater.inflate(R.layout.global_view_mail_icon, null);
		mCornerInnerView_rb = (LinearLayout) mCornerView_rb.findViewById(R.id.ll_cornericon_inner);
		mCornerTextView_rb = (TextView) mCornerView_rb.findViewById(R.id.tv_mail_icon);
		
		// GONE marks an idle corner, see onStartCommand
		mCornerView_lt.setVisibility(View.GONE);
		mCornerView_rt.setVisibility(View.GONE);
		mCornerView_lb.setVisibility(View.GONE);
		mCornerView_rb.setVisibility(View.GONE);
		
	    setSysMsgTheme(mBorderColor,mBackColor,mFrontColor);
	}
	
	/**
	 * Formats a seconds count as zero-padded minutes and seconds. For example, 125 gives 2 and 5,
	 * so "02:05". Minutes are not capped, so 6000 gives "100:00".
	 */
	public String getScreenShowTime(int seconds) {
        final int minuts = seconds / 60;
        final int se = seconds % 60;
        return String.format("%02d", minuts)+":"+String.format("%02d", se);
	}
	
	/**
	 * Created with the no-argument constructor, this handler is bound to the thread that builds
	 * the service. All show, hide and queue-advance steps run on that thread in posting order.
	 */
	private final Handler mHandler = new Handler() {
        @SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
            Message nextMsg;
    		switch(msg.what) {
    		case MsgId.ShowScrollTextTop: {
    		    String msgText = (String) msg.obj;
                if(msgText == null || msgText.isEmpty()) {
                    log.d("show scrollView top failed!,msgText="+msgText);
                    break;
                }
                
                // The marquee height is the font size plus 10 px, so the strip fits one line of
                // text.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        mAutoScrollTextView.getFontSize()+10);
    		    
    	        mAutoScrollTextView.setLayoutParams(layoutParams);
                mAutoScrollTextView.setText(msgText);
                // Scrolling starts before the window is added. When a run ends, the listener set
                // in findView fires.
                mAutoScrollTextView.startScroll(mWindowManager);
      		    mScrollTextView.setVisibility(View.VISIBLE);
      		    log.d("### show scrollview top!");
      		    AndroidUtils.showGlobalView(mContext,mScrollTextView,mScrollViewLytParams[0]);
    			break;
    		}
    		case MsgId.ShowScrollTextBottom: {
    	        String msgText = (String) msg.obj;
                if(msgText == null || msgText.isEmpty()) {
                    log.d("show scrollView bottom failed!,msgText="+msgText);
                    break;
                }

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        mAutoScrollTextViewBottom.getFontSize()+10);
                
                mAutoScrollTextViewBottom.setLayoutParams(layoutParams);
                mAutoScrollTextViewBottom.setText(msgText);
                mAutoScrollTextViewBottom.startScroll(mWindowManager);
                mScrollTextViewBottom.setVisibility(View.VISIBLE);
                log.d("### show scrollview bottom!");
                AndroidUtils.showGlobalView(mContext,mScrollTextViewBottom,mScrollViewLytParams[1]);
    			break;
    		}
    		case MsgId.ShowCornerMsgView: {
    		    // Rejects anything but the two-element array built in onStartCommand or in the
    		    // hide case.
    		    if(msg.obj == null || !(msg.obj instanceof Object[])) {
    		        log.d("show corner msg view failed,msg obj = "+msg.obj);
    		        break;
    		    }
    		    
    		    Object[] objs = (Object[]) msg.obj;
    		    if(objs.length != 2) {
                    log.d("show corner msg view failed,params.length = "+objs.length);
                    break;
    		    }
                
                String msgText = (String) objs[0];
                FrameLayout shownView = (FrameLayout)objs[1];
                
                if(msgText == null || msgText.isEmpty() || shownView == null) {
                    log.d("show corner msg view failed,invalid msgText="+msgText+",shownView="+shownView);
                    break;
                }
                
                // Marks the corner busy again in case this show came straight from the queue.
                shownView.setVisibility(View.VISIBLE);
                
                if(shownView == mCornerView_lt) {
                    mCornerTextView_lt.setText(msgText);
                    AndroidUtils.showGlobalView(mContext,shownView,mCornerViewLytParams[0]);
                } else if(shownView == mCornerView_rt) {
                    mCornerTextView_rt.setText(msgText);
                    AndroidUtils.showGlobalView(mContext,shownView,mCornerViewLytParams[1]);
                } else if(shownView == mCornerView_lb) {
                    mCornerTextView_lb.setText(msgText);
                    AndroidUtils.showGlobalView(mContext,shownView,mCornerViewLytParams[2]);
                } else if(shownView == mCornerView_rb) {
                    mCornerTextView_rb.setText(msgText);
                    AndroidUtils.showGlobalView(mContext,shownView,mCornerViewLytParams[3]);
                }
                
                // Each shown corner schedules its own hide after mCornerDisplayTimeMs, and that
                // hide advances its queue.
                nextMsg = Message.obtain();
                nextMsg.what = MsgId.HideCornerMsgView;
                nextMsg.obj = shownView;
                mHandler.sendMessageDelayed(nextMsg,mCornerDisplayTimeMs);
                break;
    		}
    		case MsgId.HideCornerMsgView: {
    		    if(msg.obj == null || !(msg.obj instanceof FrameLayout)) {
                    log.d("deal MsgId.HideCornerMsgView err,msg obj = "+msg.obj);
                    break;
                }
                
    		    // Frees the corner, then polls only that corner's queue. A waiting message is
    		    // marked VISIBLE and posted at once, so there is no idle gap in which
    		    // onStartCommand could jump ahead of the queue.
    		    FrameLayout cornerView = (FrameLayout) msg.obj;
    		    cornerView.setVisibility(View.GONE);
                AndroidUtils.removeGlobalView(mContext,cornerView);

                String msgText = null;
                MsgObj msgObj = null;
                if(cornerView == mCornerView_lt) {
                    msgObj = mBufferedCornerLeftTop.poll();
                    if (msgObj!=null && msgObj.msgText!=null && msgObj.msgText.length() > 0) {
                        msgText = msgObj.msgText;
                    }
                } else if(cornerView == mCornerView_rt) {
                    msgObj = mBufferedCornerRightTop.poll();
                    if (msgObj!=null && msgObj.msgText!=null && msgObj.msgText.length() > 0) {
                        mCornerTextView_rt.setText(msgObj.msgText);
                        msgText = msgObj.msgText;
                    }
                    
                } else if(cornerView == mCornerView_lb) {
                    msgObj = mBufferedCornerLeftBottom.poll();
                    if (msgObj!=null && msgObj.msgText!=null && msgObj.msgText.length() > 0) {
                        mCornerTextView_lb.setText(msgObj.msgText);
                        msgText = msgObj.msgText;
                    }
                    
                } else if(cornerView == mCornerView_rb) {
                    msgObj = mBufferedCornerRightBottom.poll();
                    if (msgObj!=null && msgObj.msgText!=null && msgObj.msgText.length() > 0) {
                        mCornerTextView_rb.setText(msgObj.msgText);
                        msgText = msgObj.msgText;
                    }
                } 

                // With no waiting text, the corner stays GONE, which lets the next onStartCommand
                // show into it directly.
                if (msgText != null && !msgText.isEmpty()) {
                    cornerView.setVisibility(View.VISIBLE);
                    nextMsg = Message.obtain();
                    nextMsg.what = MsgId.ShowCornerMsgView;
                    nextMsg.obj = new Object[] {msgText,cornerView};
                    mHandler.sendMessage(nextMsg);
                    log.d("Have corner msg in quenen,show next!");
                }

    		    break;
    		}
    		case MsgId.ShowAlertMsgView: {
                String msgText = (String) msg.obj;
                if(msgText == null || msgText.isEmpty()) {
                    log.d("show alert msg view failed!,msgText="+msgText);
                    break;
                }
                
                tvAlertMsg.setText(msgText);
                // Focus goes to the OK button so that remote keys reach its key listener.
                btnAlertMsgOk.requestFocus();
                mAlertMsgView.setVisibility(View.VISIBLE);
                
                AndroidUtils.showGlobalView(mContext,mAlertMsgView,mDlgLayoutParams);
                break;
            }
    		default:
    			break;
    		}
            
            super.handleMessage(msg);
        }
    };
    
    /**
     * Rejects null or empty colors, and returns early when all three match the stored colors.
     * Otherwise it stores the new colors and applies them: border to outer frames and the OK
     * button, back to inner layouts and the marquees, front to the text. Color.parseColor throws
     * IllegalArgumentException for strings it cannot parse, such as ones not in "#RRGGBB" or
     * "#AARRGGBB" form.
     */
    private void setSysMsgTheme(String borderColor,String backColor ,String frontColor) {
        if(borderColor == null || borderColor.isEmpty() || 
           backColor == null || backColor.isEmpty() ||
           frontColor == null || frontColor.isEmpty()
           ) {
            log.e("setSysMsgTheme(), invalid param! borderColor="+borderColor+", backColor="+backColor+", frontColor="+frontColor);
            return;
        }
        
        if(borderColor.equals(mBorderColor) && backColor.equals(mBackColor) && frontColor.equals(mFrontColor)) {
            log.d("setSysMsgTheme(), no need to change. borderColor="+borderColor+", backColor="+backColor+", frontColor="+frontColor);
            return;
        }
        
        log.d("setSysMsgTheme(), change theme. borderColor="+borderColor+", backColor="+backColor+", frontColor="+frontColor);
        
        mBorderColor = borderColor;
        mBackColor = backColor;
        mFrontColor = frontColor;
        
        mAutoScrollTextView.setTextTheme(Color.parseColor(backColor), Color.parseColor(frontColor));
        mAutoScrollTextViewBottom.setTextTheme(Color.parseColor(backColor), Color.parseColor(frontColor));
        
        mAlertMsgView.setBackgroundColor(Color.parseColor(borderColor));
        mAlertMsgInnerView.setBackgroundColor(Color.parseColor(backColor));
        tvAlertMsgTitle.setTextColor(Color.parseColor(frontColor));
        tvAlertMsg.setTextColor(Color.parseColor(frontColor));
        btnAlertMsgOk.setBackgroundColor(Color.parseColor(borderColor));
        btnAlertMsgOk.setTextColor(Color.parseColor(frontColor));
        
        mCornerView_lt.setBackgroundColor(Color.parseColor(borderColor));
        mCornerInnerView_lt.setBackgroundColor(Color.parseColor(backColor));
        mCornerTextView_lt.setTextColor(Color.parseColor(frontColor));
        
        mCornerView_rt.setBackgroundColor(Color.parseColor(borderColor));
        mCornerInnerView_rt.setBackgroundColor(Color.parseColor(backColor));
        mCornerTextView_rt.setTextColor(Color.parseColor(frontColor));
        
        mCornerView_lb.setBackgroundColor(Color.parseColor(borderColor));
        mCornerInnerView_lb.setBackgroundColor(Color.parseColor(backColor));
        mCornerTextView_lb.setTextColor(Color.parseColor(frontColor));
        
        mCornerView_rb.setBackgroundColor(Color.parseColor(borderColor));
        mCornerInnerView_rb.setBackgroundColor(Color.parseColor(backColor));
        mCornerTextView_rb.setTextColor(Color.parseColor(frontColor));
    }
    
    /**
     * Makes a linear scan of every queued entry in all seven queues and stops at the first id
     * match.
     */
    private boolean isMsgBuffered(String msgId) {
        for(Queue<MsgObj> buffQuene :mBufferedAll) {
            if(!buffQuene.isEmpty()) {
                for(MsgObj msgObj : buffQuene) {
                    if(msgObj != null && msgObj.msgId != null && msgObj.msgId.equals(msgId)) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    private final BroadcastReceiver mGlobalKeyReciver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.i("onReceive(), enter. action=" + intent.getAction());

            if (Constant.HOME_PRESSED_BROADCAST_ACTION.equals(intent
                    .getAction())) { 

            }
        }
    };
    
    /**
     * One waiting message. It holds the id used by the duplicate checks, the type, and the text
     * with its leading tabs already added.
     */
    private class MsgObj {
        public String msgId;
        public String msgText;
        public int msgType;
        public MsgObj(String msgId,int msgType,String msgText) {
            this.msgId = msgId;
            this.msgText = msgText;
            this.msgType = msgType;
        }
    }
}
