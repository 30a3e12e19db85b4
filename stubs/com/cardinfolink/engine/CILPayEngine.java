// Stand-in for CardInfoLink's SDK, a billing service that no registry serves (see README): it keeps the trade number it was handed and pays nothing.
package com.cardinfolink.engine;

import android.app.Activity;

public class CILPayEngine {
	public static String lastTn;

	public static void pay(Activity activity, String tn) {
		lastTn = tn;
	}
}
