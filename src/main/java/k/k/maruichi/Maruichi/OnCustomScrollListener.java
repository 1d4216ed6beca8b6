/*
 * Listener contract that answers whether scrolling is allowed for an integer scroll mode.
 */
package k.k.maruichi.Maruichi;

import java.util.EventListener;

public interface OnCustomScrollListener extends EventListener {
	//下記メソッドはスクロール時の状態を示すメソッドを実装する
    public boolean canScroll(int scrollMode);
}
