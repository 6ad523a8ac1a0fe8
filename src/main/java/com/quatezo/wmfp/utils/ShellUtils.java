/*
 * Runs shell commands by starting a `sh` process and writing the commands to its standard input.
 * execCmd reports success only through the exit status and may retry once without a busybox
 * prefix. execute gathers the lines the shell prints to stdout. Each call starts its own process
 * and destroys it in its finally block, so calls share no state.
 */
package com.quatezo.wmfp.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShellUtils {
	
	private static final String TAG = "ShellUtils";
	
	private ShellUtils() {
	
	}
	
	/**
	 * Returns true only when the shell exits with status 0. A nonzero status or any exception
	 * gives false. At most two shells are started, and the second only when the first fails and
	 * the command contains "busybox".
	 */
	public static boolean execCmd(String cmd) {
		Process proc = null;
		DataOutputStream dataOS = null;
		OutputStream os = null;
		try {
			boolean isCallbusyBox = false;
			final int _RETRY_TIMES = 2;
			for (int j=0; j<_RETRY_TIMES; j++) {
				// stderr joins stdout, so one read below empties both pipes.
				proc = new ProcessBuilder("sh").redirectErrorStream(true).start();
				os = proc.getOutputStream();
				dataOS = new DataOutputStream(os);
				// The command is sent without a trailing newline. sh still runs it because closing
				// stdin below gives it end of input, after which it exits.
				dataOS.write(cmd.getBytes());
				dataOS.flush();
				// Closing both streams is what lets the shell see end of input. Nulling them keeps
				// the finally block from closing them a second time.
				dataOS.close(); dataOS = null;
				os.close(); os = null;
				// The output is read to its end, so a shell that writes more than a pipe holds
				// does not block before it exits.
				byte[] buf = new byte[1024];
				while (proc.getInputStream().read(buf) != -1) { }
				int waitVal = proc.waitFor();
				if (waitVal == 0) {
					return true;
				} else {
					Log.e(TAG, "execCmd(), exec maybe failed! cmd=\"" + cmd + "\"");
				// Once the retry without busybox has also failed, the loop stops, and a command
				// without busybox gets no retry at all. Example: "busybox ls /x" fails, becomes
				// "ls /x", and a second failure returns false.
				if(isCallbusyBox) break;
				if(cmd.contains("busybox")){
					// retry once in a new shell without the "busybox " prefix
					cmd = cmd.replace("busybox ", "");
					isCallbusyBox = true;
					} else {
						break;
					}
				}
			}
			return false;
		} catch (Exception e) {
			Log.e(TAG, "execCmd(), exec failed with exception! cmd=\"" + cmd
					+ "\", e=" + e.getMessage());
			return false;
		} finally {
			if (null != os) {
				try { os.close(); } catch (Exception ex) {}
			}
			if (null != dataOS) {
				try { dataOS.close(); } catch (Exception ex) {}
			}
			// Only the last process started is held here. Destroying it ends that shell even when
			// an exception cut the wait short.
			if (null != proc) {
				try { proc.destroy(); } catch (Exception ex) {}
			}
		}
    }
	
	/**
	 * Null or empty input returns null. Anything else runs as a one-element batch.
	 */
	public static List<String> execute(String command) {
        if (command == null || command.isEmpty()) {
            return null;
        }
        return execute(new String[] {command});
    }

    /**
     * Returns the shell's stdout lines, each with "\r\n" appended, whatever the exit status. It
     * returns null for a null or empty array or on any exception. Null and empty entries are
     * skipped, so an array holding only those still starts a shell that receives nothing but exit.
     */
    public static List<String> execute(String[] commands) {
        if (commands == null || commands.length == 0) {
            return null;
        }
        Process process = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder errorMsg = null;
        DataOutputStream dos = null;
        try {
            process = Runtime.getRuntime().exec("sh");
            dos = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                if (command == null || command.isEmpty()) {
                    continue;
                }
                dos.write(command.getBytes());
                // Each command gets its own line, so the shell runs them one after another in one
                // session that keeps its working directory and variables between them.
                dos.writeBytes("\n");
                dos.flush();
            }
            // Without exit the shell would keep waiting for input, and stdout would never reach
            // its end.
            dos.writeBytes("exit\n");
            dos.flush();
            successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            List<String> data = new ArrayList<String>();
            String s;
            // stderr is read on a thread of its own while stdout is read here, so a full stderr
            // pipe cannot stop the shell before stdout ends.
            final BufferedReader errReader = errorResult;
            // Stderr text is gathered here with its line breaks dropped. It is not part of the
            // returned list.
            final StringBuilder errBuf = errorMsg = new StringBuilder();
            Thread errThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String e;
                        while ((e = errReader.readLine()) != null) {
                            errBuf.append(e);
                        }
                    } catch (Exception ex) {}
                }
            });
            errThread.start();
            while ((s = successResult.readLine()) != null) {
            	s += "\r\n";
                data.add(s);
            }
            // Waiting for the reader thread before returning keeps the finally block from closing
            // the stderr reader while the thread still uses it.
            errThread.join();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dos != null) {
                try { dos.close(); } catch (Exception e) {}
            }
            if (successResult != null) {
                try { successResult.close(); } catch (Exception e) {}
            }
            if (errorResult != null) {
                try { errorResult.close(); } catch (Exception e) {}
            }
            if (process != null) {
                try { process.destroy(); } catch (Exception e) {}
            }
        }
        return null;
    }
	
}
