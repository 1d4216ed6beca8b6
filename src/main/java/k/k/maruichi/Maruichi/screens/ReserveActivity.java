/*
 * Shows a shop's waiting-list screen. It polls the server for the current queue state every 30
 * seconds, redraws the screen from the latest successful reply, and lets the user join or leave
 * the queue. Joining can first require a Bluetooth LE proximity check: scanner callbacks are
 * counted against a device ID, signal strength and check count taken from the latest reply, and a
 * timer gives up after a set number of ticks. The shared postData map carries the shop and member
 * keys set in onCreate and the action keys set just before a send; both the polling task and the
 * send task post it. Polling is stopped when the user presses the button and restarted by taskBoot
 * as a flow ends, for example after a send or when the registration form is cancelled.
 */
package k.k.maruichi.Maruichi.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import k.k.maruichi.Maruichi.Bluetus;
import k.k.maruichi.Maruichi.BluetusLE;
import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.OnBluetusListener;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.SendServer;
import k.k.maruichi.Maruichi.TopActivity;
import k.k.maruichi.Maruichi.xmlclass.Items;
import k.k.maruichi.Maruichi.xmlclass.MyMakeApp;

/**
 * 予約画面
 *
 */
public class ReserveActivity extends Activity implements OnBluetusListener{

	private static final int VERSION_SDK_INT_LOLLIPOP = 21;	//lollipop
	// Bluetusインスタンス
	Bluetus bluetus;
	// BluetusLEインスタンス
	BluetusLE bluetusLE;
	// ファイルマネージャクラス
	private FileManager filemanager;
	// アイテムクラス
	private Items item;
	// MyMakeAppクラス
	private MyMakeApp mymakeapp;
	// 最新MyMakeAppクラス
	MyMakeApp mymakeapp_saved;
	// 定期更新タイマー
	private Timer timerRedraw;
	// ログタグ
	private final String TAG = "ReserveActivity";
	// POSTデータ
	private HashMap<String, String> postData = new HashMap<String, String>();
	// プログレスダイアログ
    ProgressDialog Dialog;
    // チェック試行回数チェック
    int cnt = 0;
    // 検出カウント
    int hit = 0;

    /**
     * Proximity check settings. bluetusCheckInit overwrites all four from the latest reply's
     * Bluetus parameters, so these defaults (empty ID, strength 0, timeout 30, check count 2)
     * apply only until then.
     */
    private String deviceId = "";
	private int strength = 0;
	private int locationTimeout = 30;
	private  int locationCheckCnt = 2;
	// 通信時のタイトル保持
	private String executeTitle = "";
	// 通信時のメッセージ保持
	private String executeMessage = "";
	// タイマー
	Timer timerBluetus;
	// 数値選択インデックス
	private int selected = 0;
	// アクション保持
	private String actionName = "";

	/**
     * 画面初期化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The setup below reads its colours and names from the Items passed in the launching
        // intent under "items".
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserve);
    	// プログレスダイアログ初期化
        Dialog = new ProgressDialog(this);
    	// ファイルマネージャ初期化
        filemanager = new FileManager(ReserveActivity.this);
        // アイテムクラス初期化
        item = (Items) getIntent().getSerializableExtra("items");
        // タイトルバーの縦幅
        int title_box_height = (int)(filemanager.getDisplayHeight() * 0.07);

        // The title bar height is 7% of the display height; on a 1920 px display that is
        // (int)(1920 * 0.07) = 134 px.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, title_box_height);
        LinearLayout lly = (LinearLayout)findViewById(R.id.title_bar);
        lly.setLayoutParams(lp);
        // Color.parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException
        // otherwise, so every colour string in the item must use such a form.
        lly.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));

        // タイトルバー
        TextView title_text = (TextView)findViewById(R.id.title);
        title_text.setText(item.getName());
        title_text.setTextColor(Color.parseColor(item.getTitle_color()));

        title_text.setMaxLines(1);		// 1行に制限

    	int generalColor = Color.parseColor(item.getColor());
        GradientDrawable strokeFrame = new GradientDrawable();
        strokeFrame.setStroke(
                2,	// 線の幅(px)
                generalColor // 線の色
                );
        // 店名
        TextView reserve_shopname = (TextView)findViewById(R.id.reserve_shopname);
        reserve_shopname.setText(item.getShop_name());
        reserve_shopname.setTextColor(generalColor);
        // Drawableの作成とサイズの設定
        LayerDrawable ld = new LayerDrawable(new Drawable[]{strokeFrame});
        // Negative insets push the left, top and right edges of the 2 px stroke outside the view,
        // so only the bottom edge stays visible and the shop name gets an underline in the general
        // colour.
        ld.setLayerInset(0, -2, -2, -2, 0);
        reserve_shopname.setBackground(ld);

        // POST引数セット
        postData.put("a", getString(R.string.a));
        // Keys a and b come from string resources and c is the shop number. Together with d, these
        // stay the same for the life of the screen, while e, f and g are set per action just
        // before ExecuteReservationTask sends.
        postData.put("b", getString(R.string.b));
        postData.put("c", item.getShop_no());
        String member_cd = "";
        // d holds the member code only when a member exists and has a non-empty code; otherwise an
        // empty string is sent.
        if(TopActivity.member != null && TopActivity.member.getCd() != null && !TopActivity.member.getCd().equals("")){
        	member_cd = TopActivity.member.getCd();
        }
        postData.put("d", member_cd);

    }

    @Override
	public void onResume(){
		// Polling restarts on every resume. taskReboot cancels any existing timer first, so coming
		// back to the screen does not leave two polling timers.
		super.onResume();
		/** 定期更新 */
        taskReboot();
	}

	@Override
	public void onPause(){
		// Dialog is set to null here, so later code that shows progress has to recreate it. The
		// reserve button and onActivityResult do this, while ExecuteReservationTask shows the
		// dialog only when it still exists.
		super.onPause();
		// デフォルトのタイマー処理
        taskKill();

        // プログレスダイアログ処理
        if(Dialog != null){
			if(Dialog.isShowing()){
				Dialog.dismiss();
			}
			Dialog = null;
		}
	}

	@Override
    protected void onDestroy(){
    	super.onDestroy();
    	if(bluetusLE != null){
    		bluetusLE.setDestroyBluetooth();
    		bluetusLE = null;
    	}
    	// A check's timeout timer ends with the screen, so it shows no alert after it.
    	if(timerBluetus != null){
    		timerBluetus.cancel();
    		timerBluetus = null;
    	}
    }

    /*----------------------------------------------
	 * 定期処理
	 ----------------------------------------------*/
	@Override
	public void bluetusStop(){

	}

	final void taskKill(){
		if(timerRedraw != null){
			// Cancels the polling timer and clears the field; when no timer runs, the call only
			// logs.
			timerRedraw.cancel();
			timerRedraw = null;
		}

        Log.i(TAG, "taskKill()");
	}

	final void taskBoot(){
		// 既存のタイマーを停止してから再設定
		if(timerRedraw != null){
			// Cancelling the old timer first keeps a single poll schedule even when taskBoot runs
			// twice in a row, as happens after a name error followed by the form's cancel button.
			timerRedraw.cancel();
		}
		timerRedraw = new Timer();
		// The TimerTask runs on the Timer's own thread, so each tick posts to the UI thread before
		// starting GetCurrentDataTask. The first poll comes 500 ms after boot. With schedule's
		// fixed-delay timing, each later run starts 30 s after the previous one actually started.
		timerRedraw.schedule(new TimerTask() {
	        @Override
	        public void run() {
	            runOnUiThread(new Runnable() {
	                public void run() {
	                	// 待ち状態の再取得
	    				new GetCurrentDataTask().execute();

	                }
	            });
	        }
	    }, 500, 30000); // 開始まで500ms、間隔30s

		Log.i(TAG, "taskBoot()");
	}

	private void taskReboot(){
    	taskKill();
        taskBoot();
	}

	/*----------------------------------------------
	 * Bluetooth関連
	 ----------------------------------------------*/
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Bluetoothが有効化
      if (resultCode == Activity.RESULT_OK) {
	    // requestCode is not checked; any RESULT_OK reply here uses the bluetusLE created in the
	    // reserve button handler before the enable request with code 7. When Bluetooth now reports
	    // enabled, the reserve button's check runs again, with its scan, settings and timeout;
	    // otherwise the dialog is shown.
	    if (bluetusLE.chkEnableBluetooth()) {
			/* Bluetus開始 */
	        bluetusLE.setDestroyBluetooth();
	        // performClick re-enters the button listener. That listener builds a new BluetusLE,
	        // resets cnt and hit, and starts the scan; the old instance is released just above.
	        findViewById(R.id.btn_reservation).performClick();
	        return;
	    }
    	// プログレスダイアログ処理
        if(Dialog != null){
			if(Dialog.isShowing()){
				Dialog.dismiss();
			}//endif
		}else{
	        Dialog = new ProgressDialog(this);
		}//endif
        // setCancelable(false) keeps the back key from closing this message; onPause dismisses it
        // and drops the reference.
        Dialog.setMessage(getText(R.string.bluetus_confirm));
        Dialog.setCancelable(false);
        Dialog.show();


        }//endif
    }

	/*----------------------------------------------
	 * アラートの表示
	 ----------------------------------------------*/
	final void freeAlert(String title, String message, String btn_label){
		// The positive button's null listener only closes the alert. Callers that need polling
		// back call taskBoot themselves.
		new AlertDialog.Builder(ReserveActivity.this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(btn_label, null)
		.show();
	}

	/*----------------------------------------------
	 * Bluetusの受信
	 ----------------------------------------------*/
    @Override
    public void bluetusReceive(String[] bluetus_params) {

    	// Callback fields are read by position. As the logging shows, 0 is the device ID, 1 the
    	// signal strength, 2 the detection time and 6 the error information. Index 11 is read as
    	// well, so the array needs at least 12 entries.
    	String tel_num = bluetus_params[3];
    	String mail = bluetus_params[4];
    	String bluetooth_name = bluetus_params[9];
    	String time = bluetus_params[11];
    	String blu_id = "";
    	String rssi = bluetus_params[1];
    	String sensor_time = bluetus_params[2];
    	String blu_error = bluetus_params[6];
    	blu_id = bluetus_params[0];
		Log.d("bluetus", "RSSI:" + rssi);	// 電波強度
	    Log.d("bluetus", "発見時刻:" + sensor_time);
	    Log.d("bluetus", "BlutusID:" + blu_id);	// BluetusID
	    Log.d("bluetus", "エラー情報:" + blu_error);
	    Log.d("bluetus", deviceId + "でチェック");

	    // 指定機器かつ電波強度が設定値以上なら検出カウント
	    if(blu_id.equals(deviceId) && Integer.parseInt(rssi) >= strength){

	    	// A hit needs both the configured device ID and an RSSI at or above strength. For
	    	// example, with strength -70 a reading of -65 counts and -80 does not. A non-numeric
	    	// RSSI string makes Integer.parseInt throw.
	    	hit++;
	    	Log.d("bluetus", "HIT"+hit+"回");
	    }
	    Log.d("bluetus", "------------------------------------------------------------");

	    Log.d("mymakeapp", "ブルータスチェック中");

	    // When the latest data has Bluetus parameters, a callback from any other device, or before
	    // the device has been seen check-count times at the set strength, is ignored. A matching ID
	    // stops the timeout timer, both scanners and the dialog, then opens
	    // the reservation form. Without parameters, everything is torn down and no reservation is
	    // started.
	    if(mymakeapp_saved != null && mymakeapp_saved.getBluetus_params() != null){
			// 最新のXMLから指定のIDをチェック
			if(mymakeapp_saved.getBluetus_params().getBluetus_device_id().equals(blu_id) && hit > 0 && hit >= locationCheckCnt){
				// タイマー削除
	        	if(timerBluetus != null){
	    			// This branch runs only when hit is at least 1 and at least locationCheckCnt.
	    			// With a check count of 3, the third matching callback gets here; a count of 0
	    			// still needs one hit.
	    			timerBluetus.cancel();
	    			timerBluetus = null;
	    		}
	        	// Blutus処理停止
		        if(bluetus != null){
		            bluetus.stopBluts();
		            bluetus.setDestroyBluetooth();
		            bluetus = null;
		        }
		        // Blutus処理停止
		        if(bluetusLE != null){
		            bluetusLE.stopBluts();
		            bluetusLE.setDestroyBluetooth();
		            bluetusLE = null;
		        }
	        	// プログレスダイアログ処理
		        if(Dialog != null){
					if(Dialog.isShowing()){
						Dialog.dismiss();
					}
				}
		        // 指定機器検出の場合は予約をスタート
		        doReservation();
			}
		}else{
    		// タイマー削除
        	if(timerBluetus != null){
    			timerBluetus.cancel();
    			timerBluetus = null;
    		}
        	// Blutus処理停止
	        if(bluetus != null){
	            bluetus.stopBluts();
	            bluetus.setDestroyBluetooth();
	            bluetus = null;
	        }
	        // Blutus処理停止
	        if(bluetusLE != null){
	            bluetusLE.stopBluts();
	            bluetusLE.setDestroyBluetooth();
	            bluetusLE = null;
	        }
        	// プログレスダイアログ処理
	        if(Dialog != null){
				if(Dialog.isShowing()){
					Dialog.dismiss();
				}
			}
		}

    }

    /**
     * Bluetus設定値
     */
	final void bluetusCheckInit(){
		// Copies the four settings from the latest reply. A non-numeric value makes parseInt throw
		// NumberFormatException. A reply without Bluetus parameters leaves the previous values in
		// place.
		if(mymakeapp_saved != null && mymakeapp_saved.getBluetus_params() != null){
			deviceId = mymakeapp_saved.getBluetus_params().getBluetus_device_id();
			strength = Integer.parseInt(mymakeapp_saved.getBluetus_params().getBluetus_strength());
			locationTimeout = Integer.parseInt(mymakeapp_saved.getBluetus_params().getBluetus_timeout());
			// The same check count is also read by the button handler into checkcount. Here it
			// limits qualifying callbacks; there it limits timer ticks.
			locationCheckCnt = Integer.parseInt(mymakeapp_saved.getBluetus_params().getBluetus_check_count());

			Log.i(TAG, "Bluetus初期化");
			Log.d("bluetus", "機器:"+deviceId+"でチェック、電波強度:"+strength+"、チェック回数:" + locationCheckCnt + "、タイムアウト:" + locationTimeout);
		}
	}

	/*----------------------------------------------
	 * 画面描画
	 ----------------------------------------------*/
	private void setView(){

		// リルレイアウトのID
		RelativeLayout rel_root_parent = (RelativeLayout)findViewById(R.id.rel_root_parent);
		// 予約状態を説明するテキスト系のラベルとそのトップのボックス
		LinearLayout label_box_description = (LinearLayout)findViewById(R.id.box_description);
		// Runs on the UI thread after each successful poll. It looks up every view again, restyles
		// it and re-attaches the button listener; setOnClickListener replaces the previous
		// listener rather than adding another one.
		TextView text_reserve_description = (TextView)findViewById(R.id.reserve_description);

		// 本日お呼びした番号のラベルとそのトップのボックス
		LinearLayout label_reservation_number = (LinearLayout)findViewById(R.id.box_reservation_number);
		TextView label_now_reservation = (TextView)findViewById(R.id.label_now_reservation);
		// お呼びした番号の表示
		TextView text_number_reservation = (TextView)findViewById(R.id.number_reservation);
		TextView text_unit_reservation = (TextView)findViewById(R.id.unit_reservation);

		// 現在の順番待ちを状態を説明するラベルとそのトップのボックス
		LinearLayout label_box_reservation_wait = (LinearLayout)findViewById(R.id.box_reservation_wait);
		TextView label_wait = (TextView)findViewById(R.id.label_wait);
		// 順番待ちの状態を表示するテキス
		TextView text_number_wait_mae = (TextView)findViewById(R.id.number_wait);
		TextView text_unit_wait = (TextView)findViewById(R.id.unit_wait);

		// 営業時間
		LinearLayout label_reservation_receive = (LinearLayout)findViewById(R.id.box_reservation_receive);
		// label_boxとbox_textを入力
		TextView label_open_close = (TextView)findViewById(R.id.label_open_close);
		TextView open = (TextView)findViewById(R.id.open);
		TextView label_to_the = (TextView)findViewById(R.id.to_the);
		TextView close = (TextView)findViewById(R.id.close);

		// 順番待ちに関する注記
		LinearLayout label_box_reservation_notice = (LinearLayout)findViewById(R.id.box_notice);
		TextView text_reserve_notice =(TextView)findViewById(R.id.reserve_notice);

		// ボタンのエリアのリル
		LinearLayout label_rel_wrap = (LinearLayout)findViewById(R.id.btn_wrap);
		// ボタンにID
		Button btn_reservation = (Button)findViewById(R.id.btn_reservation);

		// 説明・注記エリアの縦幅
		int box_height = (int)(filemanager.getDisplayHeight() * 0.2);

		// The description and notice boxes are each 20% of the display height, for example
		// (int)(1920 * 0.2) = 384 px. The notice box is placed between box_contents and btn_wrap,
		// with its text pinned to the bottom.
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, box_height);
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, box_height);

		lp1.addRule(RelativeLayout.BELOW, R.id.box_shopname);
		lp1.setMargins(0, 10, 0, 0);

		// 説明エリアをセット
		label_box_description.setLayoutParams(lp1);
		// 注記エリアをセット
		lp4.addRule(RelativeLayout.ABOVE, R.id.btn_wrap);
		lp4.addRule(RelativeLayout.BELOW, R.id.box_contents);
		lp4.setMargins(0, 10, 0, 10);
		label_box_reservation_notice.setLayoutParams(lp4);
		label_box_reservation_notice.setGravity(Gravity.BOTTOM);

		// 背景色の設定
		int background_color = Color.parseColor(item.getBg_color());
        rel_root_parent.setBackgroundColor(background_color);
        label_box_description.setBackgroundColor(background_color);
        label_reservation_number.setBackgroundColor(background_color);
        label_box_reservation_wait.setBackgroundColor(background_color);
        label_reservation_receive.setBackgroundColor(background_color);
        label_box_reservation_notice.setBackgroundColor(background_color);

        // 文字色の設定
        int general_color = Color.parseColor(item.getColor());
        text_reserve_description.setTextColor(general_color);
        label_now_reservation.setTextColor(general_color);
        text_unit_reservation.setTextColor(general_color);
        label_wait.setTextColor(general_color);
        text_unit_wait.setTextColor(general_color);
        label_open_close.setTextColor(general_color);
        label_to_the.setTextColor(general_color);

        // 特大数値の色の設定
        int strong_color = Color.parseColor(item.getStrong_color());
        text_number_reservation.setTextColor(strong_color);
        text_number_wait_mae.setTextColor(strong_color);
        open.setTextColor(strong_color);
        close.setTextColor(strong_color);
        text_reserve_notice.setTextColor(strong_color);

        // ボタンの色
        btn_reservation.setTextColor(Color.WHITE);	//ボタン文字色
        btn_reservation.setBackgroundColor(strong_color);	//ボタン背景色

        // mymakeapp_saved is non-null here because setView runs only after a poll has stored it. A
        // non-numeric status makes parseInt throw. A value outside 1 to 5 matches no case, so
        // texts and visibility keep what the layout or the previous call set.
        int wait_status = Integer.parseInt(mymakeapp_saved.getWait_status());
        switch(wait_status){

		case 1:	// 順番待ち提供なし

       		// Server messages pass through filemanager.removeCR before display; counts, times and
       		// turns are shown exactly as returned.
       		text_reserve_description.setText(filemanager.removeCR(mymakeapp_saved.getMsg_none()));

       		label_box_description.setVisibility(View.VISIBLE);
       		label_reservation_number.setVisibility(View.GONE);
       		label_box_reservation_wait.setVisibility(View.GONE);
       		label_reservation_receive.setVisibility(View.GONE);
       		label_box_reservation_notice.setVisibility(View.GONE);
       		label_rel_wrap.setVisibility(View.GONE);

       		break;

		case 2:	// 順番待ちを受け付ける

       		text_reserve_description.setText(filemanager.removeCR(mymakeapp_saved.getMsg_wait()));
       		// In case 2, the large number is the group count and the second number is the wait in
       		// minutes. Case 3 reuses the same two views for the user's own turn and own wait.
       		text_number_reservation.setText(mymakeapp_saved.getWait_group_count());
       		text_unit_reservation.setText(getText(R.string.reservation_unit_reserve));

            text_number_wait_mae.setText(mymakeapp_saved.getWait_time());
            text_unit_wait.setText(getText(R.string.reservation_unit_minutes));

            text_reserve_notice.setText(filemanager.removeCR(mymakeapp_saved.getMsg_notice()));
            btn_reservation.setText(getText(R.string.btn_reservation_regist));

            label_box_description.setVisibility(View.VISIBLE);
       		label_reservation_number.setVisibility(View.VISIBLE);
       		label_now_reservation.setVisibility(View.GONE);
       		label_box_reservation_wait.setVisibility(View.VISIBLE);
       		label_reservation_receive.setVisibility(View.GONE);
       		label_box_reservation_notice.setVisibility(View.VISIBLE);
       		label_rel_wrap.setVisibility(View.VISIBLE);

       		break;

		case 3:	// 予約済みの場合

       		// The resource string is used as a String.format pattern, so it needs a placeholder
       		// that takes the group count.
       		label_now_reservation.setText(String.format(getString(R.string.reservation_label_now_reservation), mymakeapp_saved.getWait_group_count()));
       		text_number_reservation.setText(mymakeapp_saved.getMy_turn());
       		text_unit_reservation.setText(getText(R.string.reservation_unit_oder));

            text_number_wait_mae.setText(mymakeapp_saved.getMy_wait_time());
            text_unit_wait.setText(getText(R.string.reservation_unit_minutes));

            text_reserve_notice.setText(filemanager.removeCR(mymakeapp_saved.getMsg_notice()));
            btn_reservation.setText(getText(R.string.btn_reservation_cancel));

            label_box_description.setVisibility(View.GONE);
       		label_reservation_number.setVisibility(View.VISIBLE);
       		label_now_reservation.setVisibility(View.VISIBLE);
       		label_box_reservation_wait.setVisibility(View.VISIBLE);
       		label_reservation_receive.setVisibility(View.GONE);
       		label_box_reservation_notice.setVisibility(View.VISIBLE);
       		label_rel_wrap.setVisibility(View.VISIBLE);

       		break;

		case 4:	//順番待ちシステムガイド表示

       		text_reserve_description.setText(filemanager.removeCR(mymakeapp_saved.getMsg_guide()));
            // Case 4 keeps the button visible with the cancel label, and the click handler treats
            // 4 like 3, asking to cancel.
            btn_reservation.setText(getText(R.string.btn_reservation_cancel));

            label_box_description.setVisibility(View.VISIBLE);
       		label_reservation_number.setVisibility(View.GONE);
       		label_now_reservation.setVisibility(View.GONE);
       		label_box_reservation_wait.setVisibility(View.GONE);
       		label_reservation_receive.setVisibility(View.GONE);
       		label_box_reservation_notice.setVisibility(View.GONE);
       		label_rel_wrap.setVisibility(View.VISIBLE);

       		break;

		case 5:	// 受付終了

       		text_reserve_description.setText(filemanager.removeCR(mymakeapp_saved.getMsg_after()));
            // Case 5 shows only the description and the opening-to-closing hours; the button area
            // is hidden, as it is in case 1.
            open.setText(mymakeapp_saved.getOpening());
            close.setText(mymakeapp_saved.getClosing());

            label_box_description.setVisibility(View.VISIBLE);
       		label_reservation_number.setVisibility(View.GONE);
       		label_now_reservation.setVisibility(View.GONE);
       		label_box_reservation_wait.setVisibility(View.GONE);
       		label_reservation_receive.setVisibility(View.VISIBLE);
       		label_box_reservation_notice.setVisibility(View.GONE);
       		label_rel_wrap.setVisibility(View.GONE);

       		break;

		}

        //***** リスナーセット ****//
        btn_reservation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 既存のタイマーをキャンセル
	        	taskKill();

	        	// The status is read again from mymakeapp_saved at click time. Only 2, 3 and 4
	        	// lead anywhere; statuses 1 and 5 hide the button area.
	        	int wait_status = Integer.parseInt(mymakeapp_saved.getWait_status());

	        	switch(wait_status){
	        	// 順番待ちを受け付ける場合
	        	case 2:
	        		// 初回登録の場合は予約登録フロー
					// Bluetusが必要な場合
		            if(mymakeapp_saved.getIs_bluetus() != null && mymakeapp_saved.getIs_bluetus().equals("1")){
					// 予約を受け付ける場合
						bluetusLE = new BluetusLE(ReserveActivity.this, getString(R.string.bluetus_key));
						// カウンタ初期化
						cnt = 0;
						// cnt counts timer ticks and hit counts qualifying scanner callbacks; both
						// restart at zero for each new check.
						hit = 0;

						if(bluetusLE.chkSupportBluetooth()){
					    	if(bluetusLE.chkEnableBluetooth()){
						        bluetusLE.startBluts();
						        // プログレスダイアログ処理
						        if(Dialog != null){
									if(Dialog.isShowing()){
										Dialog.dismiss();
									}//endif
								}else{
							        Dialog = new ProgressDialog(ReserveActivity.this);
								}//endif
						        Dialog.setMessage(getText(R.string.bluetus_confirm));
						        Dialog.setCancelable(false);
						        Dialog.show();

								// Bluetus初期化
								bluetusCheckInit();
								// 設定値よりチェック回数をセット、タイムアウトは1000msが1秒
								final int checkcount = Integer.parseInt(mymakeapp_saved.getBluetus_params().getBluetus_check_count());
								// The timeout is in seconds and converted to milliseconds, so "5"
								// gives 5000. The task fires first after one timeout and then
								// every timeout: with check count 3 and timeout 5, cnt reaches 4
								// on the fourth tick, about 20 s in, and the check gives up. A
								// timeout of 0 makes schedule throw IllegalArgumentException.
								long timeout = Long.parseLong(mymakeapp_saved.getBluetus_params().getBluetus_timeout())*1000;

								/* タイマーセット */
								timerBluetus = new Timer();
								timerBluetus.schedule(new TimerTask() {
									@Override
									public void run() {
										// cnt is a field written on the timer thread. It is reset
										// only when a new check starts from the button.
										cnt++;
										if (cnt > checkcount) {
											// Cancelling this task on the timer thread stops
											// further ticks at once. The UI block then cancels
											// the timer and tears down the scanner and dialog.
											cancel();
											runOnUiThread(new Runnable() {
												public void run() {
													// タイマー削除
													if(timerBluetus != null){
														timerBluetus.cancel();
														timerBluetus = null;
											    	}
													// Blutus処理停止
										            if(bluetusLE != null){
										                bluetusLE.stopBluts();
										               	bluetusLE.setDestroyBluetooth();
									                	bluetusLE = null;
										            }
													// プログレスダイアログ処理
										            if(Dialog != null){
														if(Dialog.isShowing()){
															Dialog.dismiss();
														}
													}

												    // メッセージ表示と処理
												    freeAlert(getString(R.string.msg_check), mymakeapp_saved.getNo_reception_bluetus_msg(), getString(R.string.btn_ok));
				        					        // 定期更新再開
				        				            taskBoot();
												}
											});
										}
									}
								},
								timeout,
								timeout);									/* 初回実行時間,間隔 */

							}else{
								// With Bluetooth off, the system enable prompt is started instead.
								// Its answer arrives in onActivityResult, which repeats this click
								// when Bluetooth is then enabled.
								Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								startActivityForResult(intent,BluetusLE.REQUEST_ENABLE_BT);	// Bluetooth有効化を要求
							}
					    }
	        		// Bluetusが不要な場合
					}else{
						// 初回登録の場合は登録フロー
						doReservation();
					}

	        		break;
	        	// 順番待ち状態を閲覧中の場合
	        	case 3:
	        	// 順番待ちキャンセルの場合
	        	case 4:

	        		// Case 3 has no statements of its own, so it falls through to this doCancel
	        		// call shared with case 4.
	        		doCancel();

	        		break;

	        	// その他の場合（ほぼあり得ない）
	        	default:

	        		break;

	        	}


			}
		});

	}

	/*----------------------------------------------
	 * 予約登録メソッド
	 ----------------------------------------------*/
	final void doReservation(){

				// ベースとなるXML
				LayoutInflater inflater = LayoutInflater.from(this);
				// Builds the registration form as the custom view of an AlertDialog, styled from
				// the item's colours like the main screen.
				final View layout = inflater.inflate(R.layout.dialog_reservation,
						(ViewGroup) findViewById(R.id.dialog_reservation_top));
				// ダイアログの背景
				LinearLayout box_background = (LinearLayout)layout.findViewById(R.id.box_background);
				// 名前ラベル
				TextView name = (TextView)layout.findViewById(R.id.label_name);
				// 組数ラベル
				TextView count = (TextView)layout.findViewById(R.id.label_count);
				// 単位
				TextView unit_reservation = (TextView)layout.findViewById(R.id.unit_reservation);
				// ボタンキャンセル
				Button btn_cancel = (Button)layout.findViewById(R.id.btn_cancel);
				// ボタンセット
				Button btn_set = (Button)layout.findViewById(R.id.btn_set);
				// セットした数値
				final TextView number_reservation = (TextView)layout.findViewById(R.id.number_reservation);
				// 名前入力欄
				final EditText edit_name = (EditText)layout.findViewById(R.id.edit_name);
				// 組数を選択するダイアログを開くボタン
				ImageButton open_dialog = (ImageButton)layout.findViewById(R.id.open_dialog);

				// 背景色の設定
				int background_color = Color.parseColor(item.getBg_color());
				box_background.setBackgroundColor(background_color);
				// ボタンの設定
				int btn_general_color = Color.parseColor(item.getColor());
				btn_cancel.setBackgroundColor(btn_general_color);	//ボタン背景
				int btn_strong_color = Color.parseColor(item.getStrong_color());
				btn_set.setBackgroundColor(btn_strong_color);		//ボタン背景
				// 文字色の設定
				int general_color = Color.parseColor(item.getColor());
				name.setTextColor(general_color);
				count.setTextColor(general_color);
				unit_reservation.setTextColor(general_color);
				// 特大数値の色の設定
				int strong_color = Color.parseColor(item.getStrong_color());
				number_reservation.setTextColor(strong_color);
				btn_cancel.setTextColor(Color.WHITE);	//ボタン文字色
				btn_set.setTextColor(Color.WHITE);		//ボタン文字色

				// selected is a field, so the count shown starts at the last pick made on this
				// screen; index 0 shows "1".
				number_reservation.setText(String.valueOf(selected+1));

				// The name accepted at the last submit is stored under reservation_def_name. Its
				// first stored entry pre-fills the name field.
				if(filemanager.fileExists(getString(R.string.reservation_def_name))){
					// デフォルトの名前があるか確認
					edit_name.setText((CharSequence) filemanager.getStringToText(getString(R.string.reservation_def_name)).get(0));
				}

				// alert is referenced later by the Yes handler and the Cancel button to close the
				// form.
				AlertDialog alert = new AlertDialog.Builder(ReserveActivity.this).setView(layout)
				.show();
				// 戻るキーや外側のタップで閉じた時も定期更新再開
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						taskBoot();
					}
				});

				// 組数選択ボタンをクリックした時の処理
				open_dialog.setOnClickListener(new View.OnClickListener(){
					public void onClick(final View alertView){

						// possible_count groups are offered as "1" to "N"; with 4 the list is 1,
						// 2, 3, 4, and the chosen index which means which+1 groups. A count of 0
						// gives an empty list, and a negative count makes the array allocation
						// throw.
						int possible_count = Integer.parseInt(mymakeapp_saved.getPossible_count());
						// 数値の配列
						String[] set_ele = new String[possible_count];

						for(int i=0; i<possible_count; i++){
							set_ele[i] = String.valueOf(i+1);
						}

						// 選択ダイアログを開く
						new AlertDialog.Builder(ReserveActivity.this)
						  .setSingleChoiceItems(
						    set_ele,
						    selected,
						    new DialogInterface.OnClickListener(){
						      // selected changes on every tap, before OK or Cancel is pressed; the
						      // displayed number is rewritten only on OK.
						      public void onClick(DialogInterface dialog, int which){
						        // 選択した時に呼び出される処理
						    	  selected = which;
						    	  }
						    })
						    // OKボタンの処理
						    .setPositiveButton(getText(R.string.btn_set), new DialogInterface.OnClickListener(){
						      public void onClick(DialogInterface dialog, int which){
						        // 選択した組数を表示
						    	  number_reservation.setText(String.valueOf(selected+1));
						      }
						    })
						    // Cancelボタンの処理
						    .setNegativeButton(getText(R.string.btn_cancel), new DialogInterface.OnClickListener(){
						      public void onClick(DialogInterface dialog, int which){
						      }
						    })
						  .show();

					}
				});

				btn_set.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// アラートダイアログの組み込み
						AlertDialog.Builder ad = new AlertDialog.Builder(
								ReserveActivity.this);
						// アラート内の表示項目の入力

						if(edit_name.getText().toString().equals("")){
							// 名前未入力
							freeAlert(getString(R.string.reservation_title_name), getString(R.string.reservation_err_name_must), getString(R.string.btn_close));
							// 定期更新再開
				            taskBoot();
						}else if(edit_name.getText().toString().length() > 20){
							// String.length counts UTF-16 units, so a 21-unit name is rejected
							// here while 20 passes; empty names are caught above. On both errors
							// the form stays open.
							freeAlert(getString(R.string.reservation_title_name), getString(R.string.reservation_err_name_length), getString(R.string.btn_close));
							// 定期更新再開
				            taskBoot();
						}else{
							// The accepted name is stored as the default before the confirmation,
							// so it is kept even if the user then answers No.
							filemanager.setStringToText(edit_name.getText().toString(), getString(R.string.reservation_def_name));

							ad.setTitle(getText(R.string.reservation_title_reserve));
							ad.setMessage(getText(R.string.reservation_msg_reserve));

							ad.setPositiveButton(getText(R.string.btn_yes),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											/** POST引数セット */
											postData.put("e", "1");
											// e = 1 marks a registration. f is the typed name, and
											// g is the count text from the number view, which
											// holds the value last confirmed with OK.
											postData.put("f", edit_name.getText().toString());
											postData.put("g", number_reservation.getText().toString());
											actionName = getString(R.string.action_regist_reserve);
											executeTitle = getString(R.string.reservation_title_reserve);
											executeMessage = getString(R.string.reservation_msg_reserved);
											/**
											 * データ取得
											 */
						                	new ExecuteReservationTask().execute();
											// The form closes after the send task has started;
											// that task restarts polling once the reply is
											// handled.
											alert.dismiss();
										}
									});

							// No closes only the confirmation: the form stays open and polling
							// stays stopped until the form's own buttons or a cancel.
							ad.setNegativeButton(getText(R.string.btn_no), null);

							// アラート表示
							ad.show();
						}

					}
				});

				// キャンセルボタン
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						alert.dismiss();
						// 定期更新再開
				        taskBoot();
					}
				});
			}

	/*----------------------------------------------
	 * 予約キャンセルメソッド
	 ----------------------------------------------*/
	final void doCancel(){
		// アラートダイアログの組み込み
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        //アラート内の表示項目の入力
        ad.setTitle(getText(R.string.reservation_title_cancel));
        // Yes sends a cancellation through ExecuteReservationTask, which also restarts polling; No
        // restarts polling directly.
        ad.setMessage(getText(R.string.reservation_msg_cancel));

        ad.setPositiveButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which){
            	/** POST引数セット */
				postData.put("e", "2");
				// e = 2 marks a cancellation. f and g are cleared so that a name and count from an
				// earlier registration are not sent with it.
				postData.put("f", "");
				postData.put("g", "");
				actionName = getString(R.string.action_cancel_reserve);
				executeTitle = getString(R.string.reservation_title_cancel);
				executeMessage = getString(R.string.reservation_msg_canceled);
				/**
				 * データ取得
				 */
            	new ExecuteReservationTask().execute();
            }
        });

        ad.setNegativeButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which){
            	// 定期更新再開
		        taskBoot();
            }
        });

        // アラート表示
        ad.show();
	}

	/*----------------------------------------------
	 * 最新MyMakeAppクラス保持
	 ----------------------------------------------*/
	private class GetCurrentDataTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
        	// Runs on a background thread. mymakeapp is reset first, so a skipped or failed
        	// request leaves it null and mymakeapp_saved unchanged.
        	mymakeapp = null;	// 初期化

        	// No request is made while TopActivity.accessPoint is empty.
        	if(!TopActivity.accessPoint.equals("")){

				// 予約の最新情報を取得する
				mymakeapp = new SendServer(ReserveActivity.this, getString(R.string.xml_receive_reserve), postData).getGenericXml();

        	}

            // Only a reply whose result is "1" replaces mymakeapp_saved and triggers a redraw; any
            // other reply keeps the last good data on screen.
            if(mymakeapp != null && mymakeapp.getResult() != null && mymakeapp.getResult().equals("1")){
            	// 最終のMyMapAppをmymapkeapp_saivedに保持
            	mymakeapp_saved = mymakeapp;
            	// setView touches views, so it is posted to the UI thread; mymakeapp_saved is
            	// assigned on this background thread just before.
            	runOnUiThread(new Runnable() {
                    public void run() {
                    	// 取得した予約情報の表示
                    	setView();
                    }
        		});
            }

        	return null;
        }

        @Override
        protected void onPostExecute(String[] result) {

            super.onPostExecute(result);
        }

    }

	/*----------------------------------------------
	 * 予約登録＆キャンセル処理メソッド
	 ----------------------------------------------*/
	private class ExecuteReservationTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected void onPreExecute() {
    					// プログレスダイアログ処理
    			        if(Dialog != null){
    						// onPreExecute runs on the UI thread. The progress dialog is reused
    						// only if it still exists, since onPause sets it to null.
    						if(Dialog.isShowing()){
    							Dialog.dismiss();
    						}//endif
    						Dialog.setMessage("Now Loading");
    				        Dialog.setCancelable(false);
    				        Dialog.show();
    					}//endif

        }

        @Override
        protected String[] doInBackground(Void... params) {
        	// mymakeapp is the same field the polling task writes. The outcome is captured in the
        	// local success flag before the UI runnable is queued.
        	mymakeapp = null;	// 初期化

        	if(!TopActivity.accessPoint.equals("")){

				// 送信サーバクラス
				SendServer sendServer = new SendServer(ReserveActivity.this, getString(R.string.xml_send_reserve), postData);
				// The whole postData map is posted: keys a to d from onCreate, plus the e, f and g
				// set by the confirming handler.
				mymakeapp = sendServer.getGenericXml();
        	}

        	// The confirmation alert shows only on result "1"; any other reply shows the error alert.
        	// Either way the refresh restarts.
        	final boolean success = mymakeapp != null && mymakeapp.getResult() != null && mymakeapp.getResult().equals("1");
    		// This runnable is queued before doInBackground returns, so on the UI thread it runs
    		// ahead of onPostExecute: the result alert appears and polling restarts before the
    		// progress dialog is dismissed.
    		runOnUiThread(new Runnable() {
    			public void run() {
    				if(success){
    					// 順番待ちの登録と予約済みのキャンセルのアラート
    					freeAlert(executeTitle, executeMessage, getString(R.string.btn_ok));
    				}else{
    					// 失敗のアラート
    					freeAlert(getString(R.string.general_label_error), getString(R.string.general_msg_error), getString(R.string.btn_ok));
    				}
    				// 定期更新再開
			        taskBoot();
    			}
    		});

        	return null;
        }

        @Override
        protected void onPostExecute(String[] result) {

        	// プログレスダイアログ処理
	        if(Dialog != null){
				if(Dialog.isShowing()){
					Dialog.dismiss();
				}
			}


            super.onPostExecute(result);


        }

    }
}
