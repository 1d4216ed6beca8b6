/*
 * Shows a screen of coupons taken from the Items passed in the intent under "items". setView
 * builds one card per coupon (spinner, hidden image, title and scrolling detail text) and fills
 * view arrays indexed by coupon position. onCreate then asks UpdateImages for a mode per coupon.
 * Coupons with mode -2 are drawn at once from their stored file, and the rest go to downloadList,
 * which run fetches on a worker thread and posts back through handler. Because of that,
 * setImageView always runs on the main thread, and setView must run first so the arrays exist.
 */
package k.k.maruichi.Maruichi.screens;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import k.k.maruichi.Maruichi.CustomScrollView;
import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.OnCustomScrollListener;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.SendServer;
import k.k.maruichi.Maruichi.UpdateImages;
import k.k.maruichi.Maruichi.xmlclass.Coupons;
import k.k.maruichi.Maruichi.xmlclass.Items;

public class CouponActivity extends Activity implements   Runnable , OnCustomScrollListener{

	/**変数**/
	private final int COUPONMARGIN=50;					//クーポン画像左右の外側マージン
	/**
	 * Coupons whose image still needs fetching; filled in onCreate before the worker thread starts
	 * and afterwards only read by run.
	 */
	private ArrayList<ImageParameter> downloadList=new ArrayList<ImageParameter>();
	/**
	 * Coupons whose stored image can be shown immediately, that is, those with mode -2.
	 */
	private ArrayList<ImageParameter> setList=new ArrayList<ImageParameter>();

	private SendServer send;//クラス
	private UpdateImages ui;//クラス
	private FileManager fileManager;

	private Items item;//xmlより取得したitem情報クラス
	
	private LinearLayout wrap;//外側ラッパー

	private LinearLayout title_bar;//タイトルバー

	/**
	 * These four arrays are indexed by coupon position (ImageParameter.idx) and are only allocated
	 * in setView when the item has coupons.
	 */
	private LinearLayout[] linear_coupon_list;

	private CustomScrollView[] scroll_list;
	private ImageView[] iv;
	private ProgressBar[]loading;//ロード


	/**
	 * コンストラクタ
	 */
	public CouponActivity(){
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon);

		//onCreateでの初期化処理


        //クーポンデータをインテントオブジェクトから受け取り
        item=(Items)getIntent().getSerializableExtra("items");

		//ライブラリ類クラスの初期化
		send=new SendServer();
		// UpdateImages shares this SendServer instance; chkUpd_date and getImage are the two calls
		// made on it here.
		ui=new UpdateImages(CouponActivity.this,send);
		fileManager=new FileManager(CouponActivity.this);


		//ビュー生成処理
		setView();


		//画像の生成
		if(item.getCoupons()!=null){

			// Each coupon goes into exactly one of the two lists and keeps its position in idx, so
			// its result can find its own views later.
			for (int i = 0; i < item.getCoupons().size(); i++) {

				String img_url=item.getCoupons().get(i).getImg_url();//紐づくURL
				String fileNm=fileManager.getImageFileName(img_url);//保存される画像名
				String upd_date=item.getCoupons().get(i).getUpd_date();//画像の更新日付
				
				// The mode comes from comparing the coupon's upd_date with the stored file fileNm;
				// run later passes it to getImage both as a string and as an int.
				int mode=ui.chkUpd_date(upd_date, fileNm);//更新を要するか否かのチェック
				
				ImageParameter p=new ImageParameter();
				p.idx=i;
				p.fileNm=fileNm;
				p.url=img_url;
				p.upd_date=upd_date;
				p.mode=mode;
				
				//-2は更新不要
				if(mode!=-2){
					downloadList.add(p);//画像の取得更新処理が必要な時はまとめて処理する
				}
				if(mode==-2){
					//新しい画像が存在する場合はそのまま結果を整理して保持
					setList.add(p);
				}
			}

			//メイン処理
			//更新日付以外
			if(setList.size()!=0){
	 			for (int i = 0; i < setList.size(); i++) {
					// This runs on the UI thread inside onCreate, so stored images are shown
					// before the worker thread is started.
					setImageView(setList.get(i));//更新の必要がないものは開き次第表示
				}
			}
			if(downloadList.size()!=0){
				// A single worker thread handles the whole downloadList in order, with the
				// activity itself as the Runnable.
				Thread thread=new Thread(CouponActivity.this);
				thread.start();
			}
		}
	}

	/**
	 * 起動時
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 非表示時
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}


	/**
	 * クーポン画像の取得処理
	 */
	@Override
	public void run() {
		// Without a connection those coupons show their stored file or the default image.
		boolean connect = fileManager.isConnect();
		// Every entry sends one message even when there is no connection, so each spinner is
		// replaced by either the stored file or the fallback drawable.
		for (int i = 0; i < downloadList.size(); i++) {
			if(connect){
				ui.getImage(String.valueOf(downloadList.get(i).mode), downloadList.get(i).fileNm, downloadList.get(i).url, downloadList.get(i).upd_date, downloadList.get(i).mode);
			}
			// Message.obtain takes a message from the pool, and the handler delivers the messages
			// to the main thread in the order they were sent.
			Message m=Message.obtain();
			m.obj=downloadList.get(i);
			handler.sendMessage(m);
		}

	}

	/**
	 * 画像データのインナークラス
	 * 画像変換を同期処理で再現する為実装
	 *
	 */
	private class ImageParameter{
		/**
		 * Position of the coupon, used as the index into loading, iv, linear_coupon_list and
		 * scroll_list.
		 */
		private int idx;
		private String url;
		private String fileNm;
		private String upd_date;
		/**
		 * Value from chkUpd_date; -2 sends the coupon to setList and any other value sends it to
		 * downloadList.
		 */
		private int mode;
	}
	
	/**
	 * 画像データを利用してbitmapを生成して表示
	 * @param ip:ImageParameter
	 */
	private void setImageView(ImageParameter ip){
		loading[ip.idx].setVisibility(View.GONE);
		Bitmap bitmap=fileManager.getBitmapToPng(ip.fileNm);
		// A null bitmap from getBitmapToPng is replaced by the bundled R.drawable.coupon, so the
		// card still gets an image.
		if(bitmap==null){
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.coupon);//コンテンツが存在しない場合は画像自体を代替画像に差し替え
		}

		// Example: a display 1080 px wide gives an imageWidth of 1030.
		int imageWidth=fileManager.getDisplayWidth()-COUPONMARGIN;	
		// imageHeight keeps the source aspect ratio at that width and only sizes the scroll area
		// below; the bitmap itself is forced into a 2:1 box.
		int imageHeight=fileManager.getImageHeight(bitmap,imageWidth);
		
		//2.0で割る
		int scaledHeight=(int)Math.floor(imageWidth/2);
		// Integer division means 1030 gives 515 and 1031 also gives 515; the image is stretched to
		// exactly imageWidth by scaledHeight without filtering.
		bitmap=Bitmap.createScaledBitmap(bitmap, imageWidth, scaledHeight, false);//幅・高さを変更した画像を再生成
		
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(imageWidth,scaledHeight);
		lp.setMargins(0, 20, 0, 20);
		// The card is resized to the image box, which replaces the WRAP_CONTENT height and the
		// bottom margin of 50 set in setView.
		linear_coupon_list[ip.idx].setLayoutParams(lp);

		RelativeLayout.LayoutParams lp2=new RelativeLayout.LayoutParams(imageWidth, scaledHeight);
		loading[ip.idx].setVisibility(View.GONE);

		iv[ip.idx].setVisibility(View.VISIBLE);
		iv[ip.idx].setLayoutParams(lp2);
		iv[ip.idx].setImageBitmap(bitmap);

		//クーポンタイトル部分座標設定
		
		RelativeLayout.LayoutParams lp3=new RelativeLayout.LayoutParams(imageWidth-100, imageHeight-130);
		// 1 is the id given to each coupon title in setView, so the detail scroll view sits below
		// the title.
		lp3.addRule(RelativeLayout.BELOW,1);
		lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp3.setMargins(0, 20, 0, 0);
		// The scroll area is 100 px narrower than the image and 130 px shorter than imageHeight;
		// for example, 800 becomes 670.
		scroll_list[ip.idx].setLayoutParams(lp3);
		
		//Loading部分設定
		RelativeLayout.LayoutParams lp5=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
}

	/**
	 * ビューの設定を行うメソッド
	 * 結果をマージ ループ文
	 */
	private void setView(){
		//背景色の設定
		wrap=(LinearLayout)findViewById(R.id.wrap);
		// Color.parseColor throws IllegalArgumentException on a string it cannot parse, so every
		// color field of item must hold a valid color such as #RRGGBB.
		wrap.setBackgroundColor(Color.parseColor(item.getBg_color()));
		 
		//TitleBarの設定
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)((fileManager.getDisplayHeight()*0.07)));
		// The title bar height is 7% of the display height; for example, 1920 gives 134 px after
		// truncation.
		title_bar=(LinearLayout)findViewById(R.id.title_bar);
		title_bar.setLayoutParams(lp);
		title_bar.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));

		//タイトルテキストの設定
		TextView title=(TextView)findViewById(R.id.title);
		title.setText(item.getName());//詳細データよりタイトル設定
		title.setTextColor(Color.parseColor(item.getTitle_color()));
		title.setMaxLines(1);

		//クーポンエリアを取得
		LinearLayout coupon_area=(LinearLayout)findViewById(R.id.coupon_area);

		//詳細データよりクーポンリストの生成
		LayoutInflater inflate = null;
		inflate  = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);


		//変数
		int couponSize=0;
		// With no coupons, the arrays stay null and couponSize stays 0, so the loop below adds
		// nothing.
		if(item.getCoupons()!=null){
			couponSize=item.getCoupons().size();
			loading=new ProgressBar[couponSize];
			iv=new ImageView[couponSize];
			linear_coupon_list=new LinearLayout[couponSize];
			scroll_list=new CustomScrollView[couponSize];
		}

		int imageWidth=fileManager.getDisplayWidth()-COUPONMARGIN;


		//クーポン群設定ループ
		for (int i = 0; i < couponSize; i++) {

			//クーポンリストとそこに含まれる各要素の生成
			//クーポン全体の設定
			LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(imageWidth,LayoutParams.WRAP_CONTENT);
			// This WRAP_CONTENT size only lasts until setImageView resizes the card to the image
			// box.
			lp2.setMargins(0, 20, 0, 50);

			//リストオブジェクトを生成
			LinearLayout linear_coupon=new LinearLayout(CouponActivity.this);
			linear_coupon.setOrientation(LinearLayout.VERTICAL);
			linear_coupon.setLayoutParams(lp2);
			linear_coupon_list[i]=linear_coupon;

			//クーポン画像の設定(レイアウトへの追加は結果データ表示時)
			RelativeLayout.LayoutParams lp5=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			RelativeLayout relative_circle = new RelativeLayout(this);
			relative_circle.setLayoutParams(lp5);
			// relative_circle stacks the spinner, image, title and scroll view in one
			// RelativeLayout, so the title and detail are drawn over the image.
			linear_coupon.addView(relative_circle);
			
			RelativeLayout.LayoutParams lp6=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp6.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Inflating with a null root drops the XML root's layout params, which is why the
			// centering rule in lp6 is set in code.
			loading[i]=(ProgressBar) inflate.inflate(R.layout.loading, null);
			loading[i].setLayoutParams(lp6);
			relative_circle.addView(loading[i]);

			iv[i]=new ImageView(CouponActivity.this);
			//表示は画像設定時
			iv[i].setVisibility(View.GONE);
			relative_circle.addView(iv[i]);
			
			RelativeLayout.LayoutParams lp3=new RelativeLayout.LayoutParams((imageWidth-100),LayoutParams.WRAP_CONTENT);
			lp3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp3.setMargins(0, 25, 0, 0);
			TextView title_list=new TextView(CouponActivity.this);
			// The same id 1 is reused in every card; RelativeLayout resolves BELOW only among
			// siblings in the same parent, so each card finds its own title.
			title_list.setId(1);//TextViewにID付け
			//詳細データを取得し設定
			title_list.setTextColor(Color.parseColor(item.getColor()));
			title_list.setText(item.getCoupons().get(i).getTitle());//詳細データを取得
			title_list.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_large));	
			title_list.setLayoutParams(lp3);
			relative_circle.addView(title_list);
			
			//クーポンタイトル部分座標設定
			RelativeLayout.LayoutParams lp4=new RelativeLayout.LayoutParams((imageWidth-100), 100);
			lp4.addRule(RelativeLayout.BELOW,1);//TitleのID
			lp4.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp4.setMargins(0, 25, 0, 0);
	
			CustomScrollView csv=new CustomScrollView(CouponActivity.this);
			// The tag holds the coupon position as a string.
			csv.setTag(String.valueOf(i));
			csv.setLayoutParams(lp4);
			csv.setPadding(0, 0,0, 25);
			scroll_list[i]=csv;
			relative_circle.addView(csv);


			RelativeLayout.LayoutParams lp5_=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			TextView tv=new TextView(CouponActivity.this);
			//テキストの色を設定
			tv.setTextColor(Color.parseColor(item.getColor()));
			tv.setText(fileManager.removeCR(item.getCoupons().get(i).getDetail()));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_small));
			tv.setLayoutParams(lp5_);
			// A ScrollView takes only one direct child, so the detail text is its single child.
			scroll_list[i].addView((tv));			
			
			coupon_area.addView(linear_coupon_list[i]);//最後にクーポンリストをクーポン群に追加

		}
	}
	
	/**
	 * スクロールは許可しない
	 * 
	 * @param index
	 * @return 常にfalse
	 */
	@Override
	public boolean canScroll(int index) {
		// Returns false for every index; the argument is not read.
		return false; 
	}

	/**
	 * The handler is created when the activity is instantiated on the main thread, so it is bound
	 * to the main looper and handleMessage runs there, which setImageView needs because it changes
	 * views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) { 
			setImageView((ImageParameter)msg.obj);
		}
	};

}
