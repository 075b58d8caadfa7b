/*
 * Writes a message to the Android debug log under the fixed tag "GhostNotification".
 */
package dordavex.util;

import android.util.Log;

public class ConsoleWrap {
	public static void Output(String message){
		Log.d("GhostNotification", message);
	}
}
