/*
 * Package-private interface declaring one no-argument method, onStop, for implementers.
 */
package com.calroren.paintbynumber;

interface OnStop {
	void onStop();
}
