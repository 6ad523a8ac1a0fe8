/*
 * Encodes a command and its parameters into one delimited string, and splits a parameter string
 * back into a LocalMsgParam. Parameters follow SplitCmdParam and are joined by SplitParams. Keyed
 * parameters are written as key, SplitParamKV, value, and null values travel as NullStr.
 * parseParams treats its whole input as parameters and strips no command prefix.
 */
package com.quatezo.wmfp.msg;

import java.util.Map;

public class LocalMsgBuilder {
	
	public final static String NullStr = "__<Sys.NULL>__";
	
	public final static String SplitCmdParam = "$@$";
	public final static String SplitParams = "#@#";
	public final static String SplitParamKV = "#=#";

    private LocalMsgBuilder() {
    }

    /**
     * For example, buildMsg("Cmd", "a", null) gives "Cmd$@$a#@#__<Sys.NULL>__"; with no params
     * only the command is returned.
     */
    public static String buildMsg(String cmd, Object... params) {
    	if (cmd == null || cmd.isEmpty()) {
    		return null;
		}
    	StringBuilder msgBuilder = new StringBuilder();
		msgBuilder.append(cmd);
    	if (params != null && params.length > 0) {
    		msgBuilder.append(SplitCmdParam);
    		for (int i = 0; i < params.length; i++) {
				if (i != 0) {
					msgBuilder.append(SplitParams);
				}
				if (params[i] != null) {
					msgBuilder.append(params[i].toString());
				} else {
					msgBuilder.append(NullStr);
				}
			}
		}
    	return msgBuilder.toString();
    }

    public static String buildMsg(String cmd, Map<Object, Object> params) {
    	if (cmd == null || cmd.isEmpty()) {
    		return null;
		}
    	StringBuilder msgBuilder = new StringBuilder();
		msgBuilder.append(cmd);
    	if (params != null && !params.isEmpty()) {
    		msgBuilder.append(SplitCmdParam);
    		boolean isFirst = true;
    		// Entries follow the map's iteration order, so a HashMap gives no fixed order.
    		for (Map.Entry<Object, Object> param : params.entrySet()) {
				if (isFirst) {
					isFirst = false;
				} else {
					msgBuilder.append(SplitParams);
				}
				msgBuilder.append(param.getKey().toString());
				msgBuilder.append(SplitParamKV);
				if (param.getValue() != null) {
					msgBuilder.append(param.getValue().toString());
				} else {
					msgBuilder.append(NullStr);
				}
			}
		}
    	return msgBuilder.toString();
    }
    
    public static LocalMsgParam parseParams(String msg) {
    	if (msg == null || msg.isEmpty()) {
    		return null;
    	}
    	int startPos = 0, skipSplitLength = SplitParams.length(), msgLen = msg.length();
    	int endPos = 0;
    	LocalMsgParam lmpVals = new LocalMsgParam();
    	boolean isEmptyParam = false;
        while (true) {
        	isEmptyParam = false;
			// indexOf returns -1, which is below startPos, when no separator remains, and that
			// marks the last segment.
			endPos = msg.indexOf(SplitParams, startPos);
			if (endPos == startPos) {
				isEmptyParam = true;
			}
			String param = null;
			if (isEmptyParam) {
				lmpVals.add("");
			} else {
				if (endPos < startPos) {
					if (startPos>0) {
						param = msg.substring(startPos);
					} else {
						param = msg;
					}
				} else {
					param = msg.substring(startPos, endPos);
				}
				//check ParamKV
				int splitKVOffset = param.indexOf(SplitParamKV);
				if (splitKVOffset<0) {
					if (param.equals(NullStr)) {
						param = null;
					}
					lmpVals.add(param);
				} else {
					String value = param.substring(splitKVOffset+SplitParamKV.length());
					String key = param.substring(0, splitKVOffset);
					if (value.equals(NullStr)) {
						value = null;
					}
					lmpVals.add(key, value);
				}
			}
			if (endPos < startPos) {
				break;
			}
			// A separator at the very end adds a final empty entry, so "a#@#" parses to "a" and
			// "".
			startPos = endPos + skipSplitLength;
      		if (startPos >= msgLen) {
      			//如msg以SplitParams结尾
      			lmpVals.add("");
      			break;
			}
		}
        return lmpVals;
    }
}
