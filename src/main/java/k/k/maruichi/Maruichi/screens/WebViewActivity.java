package k.k.maruichi.Maruichi.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;

import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.xmlclass.Items;

public class WebViewActivity extends Activity implements View.OnClickListener {
	/**
	 * Tag values stored on btn_light: ON_LIGHT marks full brightness as active (set by
	 * setLightOn), and OFF_LIGHT marks it as inactive (set by setLightOff).
	 */
	private static final String ON_LIGHT = "0";
	private static final String OFF_LIGHT = "1";
	private static final int HONEYCOMB = 11;
	
	private ImageButton btn_light;
	private Items item;
	private WebView webview;
	private FileManager filemanager;
	private ViewClient client;
	/**
	 * Window brightness captured by onBrightness just before it forces the maximum, and written
	 * back by offBrightness; it stays 0 until the first onBrightness call.
	 */
	private float beforeBrightness = 0;
	
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		// The Items extra is used right away, so the launching intent must carry it under "items".
		// Its color strings must be values Color.parseColor accepts, such as "#RRGGBB", or parsing
		// throws.
		item = (Items)getIntent().getSerializableExtra("items");
		String Member_cd = getIntent().getStringExtra("member_cd");
		filemanager = new FileManager(this);
		webview = (WebView)findViewById(R.id.webview);

		// The title bar height is 7% of the display height, truncated to int; for a display height
		// of 1920 this gives 134.4, so 134 px.
		double title_height = filemanager.getDisplayHeight() * 0.07;
		
		LinearLayout.LayoutParams title_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) title_height);
		RelativeLayout title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		title_bar.setLayoutParams(title_lp);
		title_bar.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(item.getName());
		title.setTextColor(Color.parseColor(item.getTitle_color()));
		title.setMaxLines(1);
		
		((TextView)findViewById(R.id.txt_btn_close)).setTextColor(Color.parseColor(item.getTitle_color()));

		LinearLayout backbtn = (LinearLayout)findViewById(R.id.btn_close);
		
		filemanager.setGradation(9,backbtn,5,item.getTitle_bg_color(),this.getResources().getInteger(R.integer.title_gradation_area),this.getResources().getInteger(R.integer.title_gradation_value));
		
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				WebViewActivity.this.finish();
			}
		});
		
		btn_light = (ImageButton)findViewById(R.id.btn_light);
		
		// Light-up is opt-in: only when the flag is "1" is the button shown and given a listener,
		// and it starts in the off state (tag "1"). Otherwise the tag stays null, which lets
		// onResume and onPause skip brightness handling.
		if(item.getIs_lightup() != null && item.getIs_lightup().equals("1")){
			setLightOff();
			btn_light.setVisibility(View.VISIBLE);
			btn_light.setOnClickListener(this);
		}
		
		// With no web URL, no clients are installed and nothing is loaded, so no loading dialog
		// appears either.
		if(item.getWeb_url() != null){
			// Constructing ViewClient shows the loading dialog at once; keeping it in client lets
			// onDestroy dismiss the dialog if no page ever finished.
			webview.setWebViewClient(client = new ViewClient());
			// jsを実行する
			webview.setWebChromeClient(new Onjavascript());
			webview.getSettings().setJavaScriptEnabled(true);
			webview.setVerticalScrollbarOverlay( true );
			webview.getSettings().setBuiltInZoomControls(true); // 画面のスケーリング(倍率変更)をサポート
			webview.getSettings().setSupportZoom(true);  // 画面のズームを有効にするか。(上記のsetBuiltInZoomControls()が有効であること)
			
			webview.getSettings().setDomStorageEnabled(true);  // DOM ストレージを使用可能にする
			webview.getSettings().setLoadWithOverviewMode(true); 
			webview.getSettings().setUseWideViewPort(true); 
			
			// The member code is POSTed only for items flagged as external systems, and only when
			// it is non-empty. The form body is built from two string resources plus the member
			// code and sent as bytes in the platform default charset. Every other case is a plain
			// GET.
			if((item.getExternal_system() != null && item.getExternal_system().equals("1")) && (Member_cd != null && !Member_cd.equals(""))){
				
				String postdata = "a=" + getString(R.string.a) + "&b=" + getString(R.string.b) + "&c=" + Member_cd; 
				webview.postUrl(item.getWeb_url(), postdata.getBytes());

			}else{
			
				webview.loadUrl(item.getWeb_url());
			}
		}
	 }

	@Override
	protected void onResume() {
		super.onResume();
		//WebViewのリジューム処理
		try { 
			// WebView.onResume is called by reflection, and any failure, including the method not
			// being found, is caught so the activity still resumes.
			WebView.class.getMethod("onResume").invoke(this.webview); 
		} catch(InvocationTargetException ex) {
			ex.getStackTrace();
			ex.getCause().getStackTrace();
		} catch(Exception ex) {
			ex.getStackTrace();
		}
		// Re-applies full brightness only if the user had switched it on, because onPause put the
		// old value back.
		if(btn_light.getTag() != null){
			if(btn_light.getTag().toString().equals(ON_LIGHT)){
				onBrightness();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		//WebViewのポーズ処理
		try { 
			WebView.class.getMethod("onPause").invoke(this.webview); 
		} catch(InvocationTargetException ex) {
			ex.getStackTrace();
			ex.getCause().getStackTrace();
		} catch(Exception ex) {
			ex.getStackTrace();
		}
		// Restores the saved brightness on leaving, so the raised level applies only while this
		// screen is visible.
		if(btn_light.getTag() != null){
			if(btn_light.getTag().toString().equals(ON_LIGHT)){
				offBrightness();
			}
		}
	}
	
	/**
	 * Replaces the page's JavaScript alert and confirm with dialogs that can't be dismissed by
	 * tapping outside. Returning true tells the WebView the app handles the dialog. Each button
	 * settles the JsResult once (confirm for OK, cancel for Cancel), so page script waiting on it
	 * can go on.
	 */
	private class Onjavascript extends WebChromeClient{
		@Override
		public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			builder.setCancelable(false);
			builder.setTitle(null);
			builder.setMessage(message);
			builder.setNegativeButton(getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			builder.setPositiveButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			builder.show();
			
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			builder.setCancelable(false);
			builder.setTitle(null);
			builder.setMessage(message);
			builder.setPositiveButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			builder.show();
			
			return true;
		}
	}
	private class ViewClient extends WebViewClient {
		
		/**
		 * Loading dialog shown from construction; it is dismissed and set to null at the first
		 * onPageFinished, so later navigations show no dialog.
		 */
		private ProgressDialog dialog;
		
		// AlertDialogでメッセージを表示
        private void showAlert(String titleMessageStringId, String messageStringId) {
            new AlertDialog.Builder(WebViewActivity.this)
                .setTitle(titleMessageStringId)
                .setMessage(messageStringId)
                .setPositiveButton(getText(R.string.btn_ok), null)
                .show();
        }
        
		public ViewClient(){
			dialog = new ProgressDialog(WebViewActivity.this);
			dialog.setMessage("Now Loading");
			dialog.show();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Matching is a substring search on the lower-cased URL, so "tel:" anywhere in it
			// counts, not only as its scheme. Returning true in each handled branch stops the
			// WebView from loading the link itself.
			if(url.toLowerCase().indexOf("tel:") > -1){
				
				try {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					showAlert(getString(R.string.send_note_title),getString(R.string.send_note_message_not_installed));
				}
				
				return true;
				
			}else if(url.toLowerCase().lastIndexOf(".pdf") > -1){
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				// The type is first set to application/pdf. If no app handles that, the retry
				// calls setData, which clears the type, so any viewer for the bare URI can be
				// picked.
				intent.setDataAndType(uri, "application/pdf");
				
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				    e.printStackTrace();
				    try{
				    	intent.setData(uri);
						startActivity(intent);
					}catch(ActivityNotFoundException e2) {
					    e2.printStackTrace();
					    showAlert(getString(R.string.send_note_title),getString(R.string.pdf_app_not_installed));
					}
				} catch (Exception e) {
				    e.printStackTrace();
				    showAlert(getString(R.string.send_note_title),getString(R.string.pdf_app_not_installed));
				}
				return true;
				
			}else if(url.toLowerCase().indexOf("intent://") > -1){
				String[] val = url.split(";");
				for(String value : val)
				{
					if(value.toLowerCase().indexOf("package") == 0){
						String[] package_val = value.split("=");
						
						if(package_val[1] != null && !package_val[1].trim().equals("")){
							try{
								// If the package has no launch intent or is not installed,
								// starting fails and the alert is shown; in both cases the
								// activity then finishes.
								Intent intent = getPackageManager().getLaunchIntentForPackage(package_val[1]);
					            startActivity(intent);
							}catch(Exception e2) {
							    showAlert(getString(R.string.send_note_title),getString(R.string.send_note_message_not_installed));
							}
				            //終了
				            finish();
				            return true;
						}
					}
				}
			}
 
			// Intent links with no usable package part, and all other URLs, fall through to the
			// default handling, which lets the WebView load them.
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
			//キャッシュをクリアする
			if(view != null){
				// Clears the WebView cache, disk files included, after every finished page, so
				// each load is fetched again.
				view.clearCache(true);
			}
		}
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
        
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
           // Any certificate error cancels the load rather than going on, and then an
           // informational dialog is shown.
           handler.cancel();
           AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
           builder.setMessage(R.string.notification_error_ssl_cert_invalid);
           builder.setPositiveButton(getText(R.string.btn_ok), null);
           final AlertDialog dialog = builder.create();
           dialog.show();
        }
	}
	
	/**
	 * Only sets the tag to ON_LIGHT and swaps the icon; brightness itself is changed by
	 * onBrightness, which callers pair with this.
	 */
	protected void setLightOn(){
		btn_light.setImageDrawable(getDrawable(R.drawable.light_off));
		btn_light.setTag("0");
	}
	
	/**
	 * Sets the tag to OFF_LIGHT; onClick pairs it with offBrightness, while onCreate calls it
	 * alone, leaving brightness untouched.
	 */
	protected void setLightOff(){
		btn_light.setImageDrawable(getDrawable(R.drawable.light_on));
		btn_light.setTag("1");
	}	

	protected void onBrightness(){
		WindowManager.LayoutParams params = getWindow().getAttributes();
		beforeBrightness = params.screenBrightness;
		// screenBrightness runs from 0 to 1, so 1 is the maximum; a negative value means follow
		// the system setting.
		params.screenBrightness = 1;
		getWindow().setAttributes(params);
	}
	
	protected void offBrightness(){
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = beforeBrightness;
		getWindow().setAttributes(params);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first walks the WebView history; only when there is none does the default
                // handling run, which closes the activity.
                if (webview.canGoBack()) {
                	webview.goBack();
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**************************************************************
	 * ボタンクリック
	 **************************************************************/
	public void onClick(View v){
		if(v.getId() == R.id.btn_light){
			// The toggle reads the tag. If it is on, it switches off and restores the saved
			// brightness; otherwise it switches on, saves the current brightness and sets the
			// maximum.
			if(btn_light.getTag().toString().equals(ON_LIGHT)){
				setLightOff();
				offBrightness();
			}else{
				setLightOn();
				onBrightness();
			}
		}
	}
	
	@Override
    public void onDestroy() {
		// Dismisses the loading dialog if no page finished, so it is not left attached to a
		// destroyed window.
		if (client != null && client.dialog != null) {
			client.dialog.dismiss();
		}
		if (webview != null) {
			// Stops loading, then detaches the clients and the parent view before destroy, so no
			// callbacks reach the finishing activity and the WebView is released from the layout.
			webview.stopLoading();
			webview.setWebChromeClient(null);
			webview.setWebViewClient(null);
			if(webview.getParent() != null){
				((ViewGroup ) webview.getParent()).removeView(webview);
			}
	        webview.destroy();
	        webview = null;
		}
		super.onDestroy();
	}
}
