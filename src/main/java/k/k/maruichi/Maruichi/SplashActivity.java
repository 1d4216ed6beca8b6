/*
 * Starts TopActivity as the root of a fresh task, clearing the activities already in it, and then
 * finishes. Back therefore does not return to this screen.
 */
package k.k.maruichi.Maruichi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 起動画面。新しいトップ画面を開いて終わる (プッシュ、ジオフェンスの通知から開いたときも、
 * トップ画面の onCreate が届いたメッセージを処理する)
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, TopActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
