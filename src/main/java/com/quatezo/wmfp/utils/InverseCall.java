/*
 * Keeps a process-wide registry that maps method names to handlers, so code can call a handler
 * registered elsewhere by its name alone. Handlers live in a synchronized map, and registering
 * returns any handler it replaced. callMethod passes the name along, so one handler can serve
 * several names, and unknown names return null.
 */
package com.quatezo.wmfp.utils;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class InverseCall {
	private static final String TAG = "InverseCall";
	
	public interface InverseCallInf{
		Object call(String method, Object... args);
	}
	
	private static final Map<String, InverseCallInf> methods = Collections.synchronizedMap(new HashMap<String, InverseCall.InverseCallInf>());
	
	private InverseCall() {}
	
	public static InverseCallInf registerInverseMethod(final String method, final InverseCallInf callInf){
		if(method==null || method.isEmpty() || callInf==null) return null;
		
		return methods.put(method, callInf);
	}
	
	public static InverseCallInf unregisterInverseMethod(final String method){
		if(method==null || method.isEmpty()) return null;
		
		return methods.remove(method);
	}
	
	public static Object callMethod(final String method, Object... args){
		InverseCallInf m = null;
		if(method!=null && !method.isEmpty()){
			m = methods.get(method);
		}
		
		if(m != null){
			return m.call(method, args);
		} else {
			Log.e(TAG, "callMethod(), not support method: \""+method+"\"");
			return null;
		}
	}
}
