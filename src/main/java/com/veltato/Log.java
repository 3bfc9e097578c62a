/*
 * Static logging facade that forwards each level to APlayerAndroid.native_JavaLog, tagged with the
 * matching android.util.Log priority. It drops the message whenever APlayerAndroid.mLoadIOSError
 * is true. The static block loads a native library when the class is first used.
 */
package com.veltato;

public class Log {
	static {
    	// An UnsatisfiedLinkError is swallowed, so loading this class does not fail for that
    	// reason.
    	try {
    		System.loadLibrary("aplayer_android_1.5.0.558");
    	}catch (UnsatisfiedLinkError e) {}
    }	
	public static void d(String ftag, String msg) {
		if (APlayerAndroid.mLoadIOSError == true) {
			return;
		}
    	APlayerAndroid.native_JavaLog(android.util.Log.DEBUG, ftag, msg);
    }

    public static void e(String ftag, String msg) {
    	if (APlayerAndroid.mLoadIOSError == true) {
			return;
		}

    	APlayerAndroid.native_JavaLog(android.util.Log.ERROR, ftag, msg);
    }
    
    public static void i(String ftag, String msg) {
        if (APlayerAndroid.mLoadIOSError == true) {
            return;
        }
    	APlayerAndroid.native_JavaLog(android.util.Log.INFO, ftag, msg);
    }
    
    public static void v(String ftag, String msg) {
        if (APlayerAndroid.mLoadIOSError == true) {
            return;
        }

    	APlayerAndroid.native_JavaLog(android.util.Log.VERBOSE, ftag, msg);
    }

    public static void w(String ftag, String msg) {
    	if (APlayerAndroid.mLoadIOSError == true) {
			return;
		}

    	APlayerAndroid.native_JavaLog(android.util.Log.WARN, ftag, msg);
    }

    private static boolean openLog = false;

    public static void setOpenLog(boolean b){
    	openLog = b;
    }
    
}
