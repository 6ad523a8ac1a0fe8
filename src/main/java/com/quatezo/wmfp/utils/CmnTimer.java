/*
 * Wraps one process-wide java.util.Timer behind a lazily created singleton. Each schedule method
 * reads the current Timer once and delegates to it; if the Timer refuses the task, renewTimer
 * decides whether to swap in a new Timer and retry once. The static cancel() stops the Timer and
 * leaves mTimer null, after which schedule calls on the existing instance silently do nothing. A
 * shutdown hook sets bVmShutdown and calls cancel(), so from then on getInstance returns null.
 */
package com.quatezo.wmfp.utils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CmnTimer {

	/**
	 * Volatile, so the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile CmnTimer sInstance;
	
	private Timer mTimer = null;
	private static volatile boolean bVmShutdown = false;
	
	static {
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			
			@Override
			public void run() {
				bVmShutdown = true;
				CmnTimer.cancel();
			}
		}));		
	}
	
	private CmnTimer() {
		mTimer = new Timer();
	}
	
	/**
	 * Returns null once JVM shutdown has begun, so callers must check the result.
	 */
	public static CmnTimer getInstance() {
		if (bVmShutdown) {
			return null;
		}
		if (null == sInstance) {
			synchronized (CmnTimer.class) {
				if (null == sInstance) {
					sInstance = new CmnTimer();
				}
			}
		}
		return sInstance;
	}
	
  public void schedule(TimerTask task, Date time) {
  	// The field is read once into a local, so a concurrent cancel() that nulls mTimer cannot cause
  	// a NullPointerException between the check and the call.
  	Timer timer = mTimer;
  	if (null != timer) {
  	  try {
  	  	timer.schedule(task, time);
  	  } catch (IllegalStateException e) {
  	  	// The retry happens only once; if the renewed Timer also refuses, its
  	  	// IllegalStateException reaches the caller.
  	  	renewTimer(timer, e).schedule(task, time);
  	  }
  	}
  }

  public void schedule(TimerTask task, long delay) {
  	Timer timer = mTimer;
  	if (null != timer) {
  		try {
  			timer.schedule(task, delay);
  		} catch (IllegalStateException e) {
  			renewTimer(timer, e).schedule(task, delay);
  		}
  	}
  }

  public void schedule(TimerTask task, Date firstTime, long period) {
  	Timer timer = mTimer;
  	if (null != timer) {
  		try {
  			timer.schedule(task, firstTime, period);
  		} catch (IllegalStateException e) {
  			renewTimer(timer, e).schedule(task, firstTime, period);
  		}
  	}
  }

  public void schedule(TimerTask task, long delay, long period) {
  	Timer timer = mTimer;
  	if (null != timer) {
  		try {
  			timer.schedule(task, delay, period);
  		} catch (IllegalStateException e) {
  			renewTimer(timer, e).schedule(task, delay, period);
  		}
  	}
  }

  public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
  	Timer timer = mTimer;
  	if (null != timer) {
  		try {
  			timer.scheduleAtFixedRate(task, delay, period);
  		} catch (IllegalStateException e) {
  			renewTimer(timer, e).scheduleAtFixedRate(task, delay, period);
  		}
  	}
  }

  public void scheduleAtFixedRate(TimerTask task, Date firstTime, long period) {
  	Timer timer = mTimer;
  	if (null != timer) {
  		try {
  			timer.scheduleAtFixedRate(task, firstTime, period);
  		} catch (IllegalStateException e) {
  			renewTimer(timer, e).scheduleAtFixedRate(task, firstTime, period);
  		}
  	}
  }

  /**
   * A task that throws ends the Timer's thread, and the Timer then refuses every task, even a new
   * one. Such a Timer is replaced by a new one, unless cancel() has stopped the shared timer. Any
   * other refusal, such as a task already scheduled or cancelled, is thrown on to the caller.
   */
  private Timer renewTimer(Timer timer, IllegalStateException e) {
  	synchronized (CmnTimer.class) {
  		try {
  			// Probe with a no-op task: if the Timer accepts it, the original refusal concerned the
  			// task, not the Timer.
  			timer.schedule(new TimerTask() {
  				@Override
  				public void run() {
  				}
  			}, 0);
  		} catch (IllegalStateException dead) {
  			// The Timer is replaced only if it is still the current one; if another thread has
  			// already renewed it, that Timer is reused.
  			if (mTimer == timer) {
  				mTimer = new Timer();
  			}
  			if (null != mTimer) {
  				return mTimer;
  			}
  		}
  	}
  	throw e;
  }

  public void cancel(TimerTask task) {
  	if (null == task) {
  	  return;
  	}
  	// Cancelling only marks the task; purge then removes cancelled tasks from the Timer's queue.
  	task.cancel();
  	Timer timer = mTimer;
  	if (null != timer) {
  		timer.purge();
  	}
  }
  
  /**
   * Stops the shared Timer and discards its pending tasks, but keeps the instance, so getInstance
   * still returns it while later schedules are dropped.
   */
  public static void cancel() { 
  	if (null != sInstance) {
  		if (null != sInstance.mTimer) {
  		  synchronized (CmnTimer.class) {
  		    if (null != sInstance) {
  		    	if (null != sInstance.mTimer) {
  		    		sInstance.mTimer.cancel();
  		    		sInstance.mTimer = null;
  		    	}
  		    }
  		  }
  		}
  	}
  }
  
}
