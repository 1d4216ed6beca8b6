/*
 * Turns BleReceive's scan into a timed search. searchStart starts a scan and posts searchEnd,
 * which clears the searching flag, stops the scan and calls the overridable searchStop hook.
 * releaseBluReceive cancels a pending end before releasing the receiver.
 */
package jp.co.raldatro.bluetus.library;

import android.content.Context;
import android.os.Handler;

import jp.co.raldatro.bluetus.ble.library.BleReceive;

/**
 * BleReceive の旧名の窓口 (searchStart / searchStop / releaseBluReceive)。
 * 受信データは BleReceive と同じ配列で discoveredMsg に渡されます。
 */
public abstract class BluReceive extends BleReceive {

	private final Handler handler = new Handler();

	private boolean searching;

	private final Runnable searchEnd = new Runnable(){
		@Override
		public void run(){
			searching = false;
			stopLeScan();
			searchStop();
		}
	};

	public BluReceive(Context context, String decryptKey){
		super(context, decryptKey);
	}

	/**
	 * 検索開始。検索中に呼ばれても何もしません。maxTime 秒で検索を終え searchStop() を呼びます。
	 * @return 検索中なら true
	 */
	public boolean searchStart(int maxTime, int maxNum){
		if(searching){ return true; }
		searching = startLeScan();
		if(searching){
			// The 1000L factor makes the delay a long in milliseconds, so maxTime 5 posts the end
			// 5000 ms later.
			handler.postDelayed(searchEnd, maxTime * 1000L);
		}
		return searching;
	}

	/**
	 * 検索終了の通知
	 */
	public void searchStop(){
	}

	public void releaseBluReceive(){
		// Removing the pending Runnable first keeps searchEnd from calling stopLeScan and
		// searchStop after release.
		handler.removeCallbacks(searchEnd);
		searching = false;
		releaseBleReceive();
	}
}
