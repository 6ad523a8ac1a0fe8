/*
 * Keeps a registry of callbacks to run before a reboot. Adding or removing one replaces the set
 * with a changed copy under the class lock.
 */
package com.quatezo.wmfp.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * 为了解决在安卓上系统或应用启动之后由于某些原因需要系统重启前触发的监听和事件
 */
public final class RebootListener {

	private static Set<EventListener> sListeners = new HashSet<EventListener>();

	private RebootListener() {}

	public synchronized static void addListener( EventListener l ) {
		
		if ( l != null
					&& !sListeners.contains(l) )
		{
			final Set<EventListener> s = new HashSet<EventListener>(sListeners);
			
			s.add(l);
			
			sListeners = s;
		}
	}
	
	
	public synchronized static void delListener( EventListener l ) {
		
		if ( l != null
					&& sListeners.contains(l) )
		{
			final Set<EventListener> s = new HashSet<EventListener>(sListeners);
			
			s.remove(l);
			
			sListeners = s;
		}
	}
	
	
	public static void doBeforeRebootActions() {
		
		// Iterates the set that is current when the loop starts, so a listener added or removed
		// during a callback goes into a new copy instead of this set.
		for (final EventListener l: sListeners) {
			l.onBeforeReboot();
		}
	}

	
	public interface EventListener {
		
		void onBeforeReboot();
	}
}
