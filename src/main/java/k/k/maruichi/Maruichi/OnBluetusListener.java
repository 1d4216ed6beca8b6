/*
 * Listener contract: one callback delivers received data as a String array, and another signals a
 * stop.
 */
package k.k.maruichi.Maruichi;

import java.util.EventListener;

public interface OnBluetusListener extends EventListener {
	public void bluetusReceive(String[] data);
	public void bluetusStop();
}
