/*
 * Plays a list of YouTube videos. A local HTML page in a WebView hosts the player, and under it a
 * list built from item's Youtube entries shows a thumbnail, title and detail text for each entry.
 * Tapping a row passes its video ID, which is stored as the row tag, to InitVideo, and InitVideo
 * calls the page's loadVideo JavaScript function; the first video is loaded once the page
 * finishes. Entries for which ui.chkUpd_date does not return -2 are collected into list and
 * downloaded by run on a background thread. run then messages handler, so setImageViewAfter sets
 * those thumbnails on the UI thread, while setImageViewBefore reads the other thumbnails from
 * storage at once. setView must run before this, because it creates ListArea, the loading and iv
 * arrays and content_height.
 */
package k.k.maruichi.Maruichi.screens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;

import java.util.ArrayList;
import java.util.List;

import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.SendServer;
import k.k.maruichi.Maruichi.UpdateImages;
import k.k.maruichi.Maruichi.xmlclass.Items;
import k.k.maruichi.Maruichi.xmlclass.Youtube;

public class MovieActivity extends YouTubeBaseActivity implements View.OnClickListener, Runnable {
	protected LinearLayout ListArea;
	protected WebView WebViewYoutube;
    private String StreamingVideoId;

    private Items item;
    private UpdateImages ui;
    private FileManager filemanager;
    private SendServer send;
	/**
	 * Each entry's idx points back into item.getYoutube(). Positions in this list are not the same
	 * as positions in that list once entries are skipped.
	 */
	private final ArrayList<ImageParameter> list = new ArrayList<>();			// 処理対象画像情報
	/**
	 * Sized and filled by run on the background thread, and read by setImageViewAfter. Index j
	 * matches list, not the Youtube list.
	 */
	private boolean[] httpFlg;
	private LinearLayout wrap;
	private boolean youtubeErr;

	/**
	 * Both arrays are indexed by position in item.getYoutube() and sized in setView.
	 */
	private ProgressBar[] loading;
	private ImageView[] iv;
	private int content_height;

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_youtube);
		// An incoming "intent" URI may start the YouTube app or a browser before this screen
		// builds its views.
		handleIntent(this.getIntent());
		wrap = (LinearLayout)findViewById(R.id.wrap);
		wrap.setBackgroundColor(Color.BLACK);
		// The "items" extra is required, because setView reads its colours right away.
		item = (Items)this.getIntent().getSerializableExtra("items");
		send = new SendServer();
		ui = new UpdateImages(MovieActivity.this, send);
		filemanager = new FileManager(this);
		youtubeErr = false;

		// 表示設定
		setView();

		// The player, the click handling and the thumbnail downloads are set up only when the item
		// has a Youtube list.
		if (!youtubeErr && item.getYoutube() != null) {
			//WebView初期設定
			WebViewYoutube = (WebView) findViewById(R.id.webview_youtube);
			WebSettings webSettings = WebViewYoutube.getSettings();
			webSettings.setJavaScriptEnabled(true);

			WebViewYoutube.setWebChromeClient(new WebChromeClient() {
				private View mCustomView;
				private WebChromeClient.CustomViewCallback mCustomViewCallback;

				@Override
				public void onShowCustomView(View view, CustomViewCallback callback) {
					// While one fullscreen view is shown, a second request is refused by reporting
					// it hidden at once.
					if (mCustomView != null) {
						callback.onCustomViewHidden();
						return;
					}
					mCustomView = view;
					mCustomViewCallback = callback;
					FrameLayout decorView = ((FrameLayout) getWindow().getDecorView());
					FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					// Fullscreen video goes over the whole decor view, the page and the list are
					// hidden, and rotation follows the sensor.
					decorView.addView(mCustomView, fullscreenParams);
					WebViewYoutube.setVisibility(View.GONE);
					ListArea.setVisibility(View.GONE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}

				@Override
				public void onHideCustomView() {
					FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
					if (mCustomView != null) {
						decorView.removeView(mCustomView);
						mCustomView = null;
						// Telling the callback the view is hidden lets the WebView leave
						// fullscreen. Portrait mode, visibility and z-order are then restored.
						mCustomViewCallback.onCustomViewHidden();
					}
					WebViewYoutube.setVisibility(View.VISIBLE);
					ListArea.setVisibility(View.VISIBLE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					decorView.bringChildToFront(WebViewYoutube);
					decorView.bringChildToFront(ListArea);
					WebViewYoutube.requestLayout();
					WebViewYoutube.invalidate();
					ListArea.requestLayout();
					ListArea.invalidate();
				}
			});

			WebViewYoutube.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					// Each time a page finishes loading, the first video is loaded into the
					// player. An empty list leaves the player blank.
					List<Youtube> youtubeList = item.getYoutube();
					if (!youtubeList.isEmpty()) {
						InitVideo(youtubeList.get(0).getYoutube_id());
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("vnd.youtube:" + StreamingVideoId));
					intent.putExtra("VIDEO_ID", StreamingVideoId);
					startActivity(intent);
					return true;
				}
			});

			// InitVideo calls loadVideo, so this page must define that function before a video can
			// load.
			WebViewYoutube.loadUrl("file:///android_asset/youtubePlayerAPI.html");

			// 処理対象の画像情報をすべてリストに保持する
			for (int i = 0; i < item.getYoutube().size(); i++) {
				String url = item.getYoutube().get(i).getYoutube_id();
				// The thumbnail file name is "thumb" plus the video ID, so ID abc gives
				// "thumbabc". setImageViewBefore matches on the same name.
				String fileNm = "thumb" + url;
				String upd_date = item.getYoutube().get(i).getUpd_date();
				int mode = ui.chkUpd_date(upd_date, fileNm);
				// Entries with mode -2 are not downloaded. They are shown from storage by
				// setImageViewBefore.
				if (mode == -2) {
					continue;
				}
				ImageParameter ip = new ImageParameter();
				ip.idx = i;
				ip.fileNm = fileNm;
				ip.url = url;
				ip.upd_date = upd_date;
				ip.mode = mode;
				list.add(ip);
			}
			// The download thread starts only if at least one thumbnail is to be fetched.
			if (!list.isEmpty()) {
				Thread th = new Thread(this);
				th.start();
			}
			// 処理対象外の画像があればローカルの画像を表示する
			if (list.size() != item.getYoutube().size()) {
				setImageViewBefore();
			}
		}
    }

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Uri data = intent.getData();
        // Only URIs with the scheme "intent" that carry a "v" query parameter are handled. Any
        // other intent is ignored here.
        if (data != null && "intent".equals(data.getScheme())) {
            String videoId = data.getQueryParameter("v");
            if (videoId != null) {
            	// アプリがあれば優先的に開く
                Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoId));
                // resolveActivity returns null when no installed app handles the vnd.youtube URI,
                // and then the web URL is opened instead.
                if (youtubeIntent.resolveActivity(getPackageManager()) != null) {
                   	startActivity(youtubeIntent);
                } else {
                	// アプリがない場合（YouTubeアプリがインストールされていない場合）はブラウザで開く
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
                    startActivity(webIntent);
                }
            }
        }
    }

    //ビデオを読み込むメソッド
    //引数 = videoId
    public void InitVideo(String VideoID) {
        //動画IDグローバル変数に格納
        StreamingVideoId = VideoID;
        // JavaScript文字列リテラル用にエスケープする
        String escapedId = VideoID != null ? VideoID.replace("\\", "\\\\").replace("'", "\\'") : null;
        WebViewYoutube.evaluateJavascript("loadVideo('" + escapedId +"');", null);
    }

	//クリックされたリンクの動画IDを指定して動画を再生
	@Override
	public void onClick(View v) {
		// Only list rows use this listener, and setView sets each row's tag to its video ID.
		StreamingVideoId = v.getTag().toString();
		InitVideo(StreamingVideoId);
	}

	//画像ダウンロード処理
	@Override
	public void run() {
		// With no connection nothing is fetched and handler is never messaged, so the spinners of
		// listed entries stay visible.
		if (filemanager.isConnect()) {
			httpFlg = new boolean[list.size()];
			for (int j = 0;  j < list.size();  j++) {
				// Each result marks whether that entry's thumbnail was fetched. The mode is passed
				// both as text and as an int.
				httpFlg[j] = ui.getYoutubeImage(String.valueOf(list.get(j).mode), list.get(j).fileNm, list.get(j).url, list.get(j).upd_date, list.get(j).mode);
			}
			// Notifies the UI thread, because views must not be touched from this background
			// thread.
			handler.sendEmptyMessage(0);
		}
	}

	// 画面表示
	private void setView() {
		// 背景
		wrap.setBackgroundColor(Color.parseColor(item.getItem_bg_color()));

		// タイトルバー
		double display_height = filemanager.getDisplayHeight();
		// The title bar is 7% of the display height, for example 134 px on a 1920 px display.
		int btn_height = (int) (display_height * 0.07);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, btn_height);
		LinearLayout titleBar =(LinearLayout)findViewById(R.id.title_bar);
		titleBar.setLayoutParams(lp1);
        titleBar.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));

        // タイトル
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(item.getName());
        title.setTextColor(Color.parseColor(item.getTitle_color()));
        title.setMaxLines(1);

        if (!youtubeErr && item.getYoutube() != null) {
	        // 動画リスト部
	        ListArea = (LinearLayout) findViewById(R.id.list_area);
	        // 画像コンテンツ高さ
	        content_height = (int) (filemanager.getDisplayHeight() * 0.18);
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        loading = new ProgressBar[item.getYoutube().size()];		// クルクル
	        iv = new ImageView[item.getYoutube().size()];				// 画像
	        // リストレイアウト
	        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        int i = 0;
	        for (Youtube youtube: item.getYoutube()) {
				// 全体
				LinearLayout.LayoutParams lp_all = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				LinearLayout layout_all = new LinearLayout(this);
				layout_all.setTag(youtube.getYoutube_id());
				layout_all.setLayoutParams(lp_all);
				layout_all.setOrientation(LinearLayout.VERTICAL);
				layout_all.setBackgroundColor(Color.parseColor(item.getItem_bg_color()));
				// The selector resource replaces the plain colour set just above and gives the row
				// its pressed look.
				layout_all.setBackgroundResource(R.color.selector_list);
				layout_all.setOnClickListener(this);

	            // 画像エリア＋テキストエリア
				LinearLayout.LayoutParams lp_contents = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, content_height);
				LinearLayout contents = new LinearLayout(this);
				contents.setLayoutParams(lp_contents);
				contents.setOrientation(LinearLayout.HORIZONTAL);
				contents.setBackgroundColor(Color.parseColor(item.getItem_bg_color()));
				layout_all.addView(contents);

				// 画像エリア - loadingは画像が取れるまで
		        LinearLayout.LayoutParams lp_img = new LinearLayout.LayoutParams(250, ViewGroup.LayoutParams.MATCH_PARENT);
		        lp_img.setMargins(20,0,0,0);
		        RelativeLayout imgArea = new RelativeLayout(this);
		        imgArea.setLayoutParams(lp_img);
				contents.addView(imgArea);

				RelativeLayout.LayoutParams loading_rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				loading_rl.addRule(RelativeLayout.CENTER_IN_PARENT);
				// The view is inflated with no parent, so its layout params are set by hand. The
				// spinner shows until a thumbnail is set, and then iv[i] replaces it.
				loading[i] = (ProgressBar)inflater.inflate(R.layout.loading, null);
				loading[i].setLayoutParams(loading_rl);
				imgArea.addView(loading[i]);

				iv[i] = new ImageView(this);
				iv[i].setVisibility(View.GONE);
				imgArea.addView(iv[i]);

				// タイトル、詳細文エリア
				LinearLayout.LayoutParams lp_text = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				LinearLayout text_area = new LinearLayout(this);
				text_area.setLayoutParams(lp_text);
				text_area.setOrientation(LinearLayout.VERTICAL);
				contents.addView(text_area);

				// タイトルエリア
				LinearLayout.LayoutParams lp_title = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				LinearLayout title_area = new LinearLayout(this);
				title_area.setLayoutParams(lp_title);
				title_area.setOrientation(LinearLayout.VERTICAL);
				text_area.addView(title_area);

				// タイトル
				LinearLayout.LayoutParams lp_text_title = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp_text_title.setMargins(20,5,0,0);
				TextView text_title = new TextView(this);
				text_title.setLayoutParams(lp_text_title);
				text_title.setText(youtube.getYoutube_title());
				text_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
				text_title.setTextColor(Color.parseColor(item.getItem_color()));
				text_title.setMaxLines(1);
				title_area.addView(text_title);

				// 詳細文
				LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.activity_youtube_sub, null);
				TextView detail = (TextView)layout.findViewById(R.id.movie_detail);
				String detail_txt = youtube.getYoutube_detail() != null ? youtube.getYoutube_detail() : "";
				Log.v("totemo: detail", detail_txt);
				detail.setText(filemanager.removeCR(detail_txt));
				detail.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_small));
				detail.setTextColor(Color.parseColor(item.getItem_color()));
				text_area.addView(layout);

				// A 1 px white divider follows every row except the last.
				if (i != item.getYoutube().size() - 1) {
					LinearLayout.LayoutParams lp_line = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
					View line = new View(this);
					line.setLayoutParams(lp_line);
					line.setBackgroundColor(Color.WHITE);
					layout_all.addView(line);
				}

		        ListArea.addView(layout_all);
		        i++;
			}
        }
	}

	// 処理対象外の画像をローカルから表示
	private void setImageViewBefore() {
		// j is a position in the Youtube list, so it indexes loading and iv directly.
		for (int j = 0; j < item.getYoutube().size(); j++) {
			String fileNm = "thumb" + item.getYoutube().get(j).getYoutube_id();
			// 処理対象の画像はダウンロード後に表示する
			boolean inList = false;
			// Entries still being downloaded are found by file name and left for
			// setImageViewAfter.
			for (int k = 0; k < list.size(); k++) {
				if (fileNm.equals(list.get(k).fileNm)) {
					inList = true;
					break;
				}
			}
			if (inList) {
				continue;
			}
			Bitmap bmp;
			bmp = filemanager.getBitmapToPng(fileNm);
			int resize_w = 250;
			// The image is first sized 250 px wide, with its height taken from FileManager. If
			// that height is more than the row height, the height is clamped to the row height and
			// the width is recomputed for content_height - 10.
			int resize_h = filemanager.getImageHeight(bmp, 250);
			if (resize_h > content_height) {
				resize_h = content_height;
				resize_w = filemanager.getImageWidth(bmp, content_height - 10);
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(resize_w, resize_h);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			loading[j].setVisibility(View.GONE);
			iv[j].setVisibility(View.VISIBLE);
			iv[j].setLayoutParams(lp);
			iv[j].setImageBitmap(bmp);
		}
	}

	// 画像処理後
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setImageViewAfter();
		}
	};

	// 画像取得後、画像をセット
	private void setImageViewAfter() {
		int i;
		String error_message = null;
		for (i = 0; i < list.size(); i++) {
			// A failed download hides the spinner but leaves the image hidden. All failures share
			// one toast after the loop.
			if (httpFlg[i]) {
				Bitmap bmp;
				bmp = filemanager.getBitmapToPng(list.get(i).fileNm);
				int resize_w = 250;
				int resize_h = filemanager.getImageHeight(bmp, 250);
				if (resize_h > content_height) {
					resize_h = content_height;
					resize_w = filemanager.getImageWidth(bmp, content_height - 10);
				}
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(resize_w, resize_h);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				loading[list.get(i).idx].setVisibility(View.GONE);
				iv[list.get(i).idx].setVisibility(View.VISIBLE);
				iv[list.get(i).idx].setLayoutParams(lp);
				iv[list.get(i).idx].setImageBitmap(bmp);
			} else {
				loading[list.get(i).idx].setVisibility(View.GONE);
				if (error_message == null) {
					error_message = getString(R.string.http_response_err);
				}
			}
		}
		if (error_message != null) {
			Toast.makeText(getApplicationContext(), error_message, Toast.LENGTH_SHORT).show();
		}
	}

	// 処理対象画像情報ヘルパクラス
	private class ImageParameter {
		private int idx;
		private String fileNm;
		private String url;
		private String upd_date;
		private int mode;
	}
}
