/*
 * Shows the outcome of a coupon lottery as a full-screen dialog that cannot be cancelled. The
 * caller must set the public fields (item, context, mymakeapp_sub, soundPool, soundId and
 * optionally lotteryDialog) before showing it, because onCreateDialog reads item and onStart reads
 * the rest. onStart closes lotteryDialog and then picks one of three outcomes from mymakeapp_sub.
 * Result "1" with coupon_cd "0" is a miss, result "1" with another code shows the matching coupon
 * from item's coupon list, and any other result is a failure. Each outcome plays either the "miss"
 * or the "get" sound.
 */
package k.k.maruichi.Maruichi.screens;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.HashMap;

import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.xmlclass.Coupon;
import k.k.maruichi.Maruichi.xmlclass.Items;
import k.k.maruichi.Maruichi.xmlclass.MyMakeApp;

public class CouponDialogFragment extends DialogFragment {

	public ProgressDialog Dialog;
	public Context context=null;
	
	public Items item=null;
	public DialogFragment lotteryDialog=null;

	//効果音用
	public boolean silentMode=false;
	
	//サブの設定情報インスタンス 
	public MyMakeApp mymakeapp_sub=null;
	
	//効果音用
	public HashMap<String,Integer> soundId=null;
	/**
	 * soundId must contain the keys "miss" and "get" for this pool, because a missing key unboxes
	 * null and throws a NullPointerException.
	 */
	public SoundPool soundPool=null;
	
	/**
	 * Built in onStart from context, so display sizes are only available from then on.
	 */
	private FileManager filemanager=null;

	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The public fields are kept when the activity is recreated, e.g. on rotation.
		setRetainInstance(true);
		
		Dialog dialog=new Dialog(getActivity());
		// Without a title bar, the content layout fills the whole window.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		// Back and outside touches do not close the dialog; only btn_check dismisses it. The
		// fragment's own flag is set too, because it is applied to the dialog when shown.
		setCancelable(false);
		dialog.setCancelable(false);	
		dialog.setContentView(R.layout.dialog_lottery_confirm);
		// item must already be set here, and parseColor throws on a bg_color string it cannot
		// parse.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(item.getBg_color())));
		// FILL_PARENT has the same value as MATCH_PARENT, so the dialog window covers the full
		// screen.
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		return dialog;
	}

	@Override
	public void onStart() {
		
		super.onStart();
		// A new FileManager is built on every onStart, for example each time the dialog becomes
		// visible again.
		filemanager=new FileManager(context);
		//lotteryDialogを閉じる
		if(lotteryDialog!=null && lotteryDialog.getShowsDialog()){
			// Only a lotteryDialog that is currently showing as a dialog is closed.
			lotteryDialog.onDismiss(lotteryDialog.getDialog());
		}

		ImageView iv=(ImageView)getDialog().findViewById(R.id.lottery_coupon);//クーポン画像
		TextView title=(TextView)getDialog().findViewById(R.id.lottery_title);//タイトル
		ScrollView scl = (ScrollView) getDialog().findViewById(R.id.scl_detail);//クーポン説明用スクロールビュー
		
		LinearLayout l_detail=(LinearLayout)getDialog().findViewById(R.id.lne_detail);
		TextView detail=(TextView)getDialog().findViewById(R.id.lottery_detail);//クーポン説明

		TextView miss=(TextView)getDialog().findViewById(R.id.lottery_miss);//ミスの際に表示
		LinearLayout box_buttons=(LinearLayout)getDialog().findViewById(R.id.box_buttons);//ボタンエリア
		TextView btn_check=(TextView)getDialog().findViewById(R.id.btn_check);//確認する
		// The miss text is colored first; it stays visible on a miss and on a failure and is
		// hidden only on a win.
		miss.setTextColor(Color.parseColor(item.getColor()));
		
		//ダイアログ  layoutsize
		int displayWidth=filemanager.getDisplayWidth();
		int displayHeight=filemanager.getDisplayHeight();

		// pms.height (7% of display height) is reused as the image's bottom margin and the title's
		// height.
		RelativeLayout.LayoutParams pms=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)(displayHeight*0.07));
		// Example: a display height of 1920 gives a 134 px button bar pinned to the bottom.
		pms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		box_buttons.setLayoutParams(pms);//ボタン部分
		box_buttons.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));
		btn_check.setTextColor(Color.parseColor(item.getTitle_color()));
		btn_check.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This button is the only way to close the dialog, because cancelling is disabled
				// in onCreateDialog.
				CouponDialogFragment.this.dismiss();
				
			}
		});//ボタンに処理追加
		
		//クーポン取得が成功した場合
		//mymakeapp_subの変化をはかる
		
		if(mymakeapp_sub.getResult()!=null && mymakeapp_sub.getResult().equals("1")){//クーポン獲得の場合
			
			//ミスの場合
			if(mymakeapp_sub.getCoupon_cd().equals("0")){
				
				//効果音を鳴らす
				soundPool.play(soundId.get("miss"), 1.0f, 1.0f, 0, 0, 1.0f);
				
				//表示切替
				iv.setVisibility(View.GONE);
				title.setVisibility(View.GONE);
				detail.setVisibility(View.GONE);
				// Returning here skips the "get" sound and leaves the miss text visible.
				return ;
			}
			
			//当たりの場合
			else {
				//クーポン一覧からcoupon_cdが合致するクーポンの情報を表示する。
				for(int i=0;i<item.getCoupon_list().getCouponSize();i++){
					
					// Coupons without a code are skipped, and the break below makes the first
					// match the only one used.
					if(item.getCoupon_list().getCoupon().get(i).getCoupon_cd()!=null && mymakeapp_sub.getCoupon_cd().equals(item.getCoupon_list().getCoupon().get(i).getCoupon_cd())){
						
						int imageWidth=filemanager.getDisplayWidth();
						// imageHeight stays -1 when the coupon has no image URL; the detail height
						// below then becomes (int)(-1*0.7), which is 0.
						int imageHeight=-1;
						
						//クーポン画像
						if(item.getCoupon_list().getCoupon().get(i).getImg_url()!=null){
							
							String img_url=item.getCoupon_list().getCoupon().get(i).getImg_url();//URL
							String fileNm=filemanager.getImageFileName(img_url);//保存される画像名
							
							Bitmap bitmap=filemanager.getBitmapToPng(fileNm);//bitmap取得
							// Example: a width of 1080 px gives 1026 px, and getImageHeight
							// derives the matching height from bitmap at that width.
							int couponImageWidth=(int)(filemanager.getDisplayWidth()*0.95);//画像の長さは適当に決め打ち
							imageHeight=filemanager.getImageHeight(bitmap, couponImageWidth);
							
							//座標、大きさ等設定する
							RelativeLayout.LayoutParams lp5=new RelativeLayout.LayoutParams( couponImageWidth, imageHeight);
							lp5.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
							lp5.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
							int top=(int)(displayHeight*0.01);//適当のマージン幅
							// The bottom margin equals the button bar height, for example 134 px.
							lp5.setMargins(0, top, 0, pms.height);
							
							iv.setVisibility(View.VISIBLE);
							iv.setLayoutParams(lp5);
							iv.setImageBitmap(bitmap);
							
						}
						
						//クーポンタイトル
						if(item.getCoupon_list().getCoupon().get(i).getTitle()!=null){
							
							//座標、大きさ等設定する
							RelativeLayout.LayoutParams lp4=new RelativeLayout.LayoutParams((int)(displayWidth*0.9),pms.height);
							lp4.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
							lp4.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
							// The side margins are 2% of the full width, for example 21 px at
							// 1080.
							int margin=(int)(imageWidth*0.02);
							int top=(int)(displayHeight*0.025);
							
							lp4.setMargins(margin,top,margin,0);
							title.setVisibility(View.VISIBLE);
							title.setText(item.getCoupon_list().getCoupon().get(i).getTitle());
							title.setTextColor(Color.parseColor(item.getColor()));
							// At a display height of 1920 the title is 57 px, set in raw pixels.
							int sizeLarge=(int)(displayHeight*0.03);//画像に対し適当な文字サイズを決め打ち。相対値はわからない。
							title.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLarge);
							title.setTypeface(Typeface.DEFAULT_BOLD);
							title.setLayoutParams(lp4);
						}
						
						//クーポンの説明文
						if(item.getCoupon_list().getCoupon().get(i).getDetail()!=null){
							
							//座標、大きさ等設定する
							RelativeLayout.LayoutParams lp3=new RelativeLayout.LayoutParams((int)(displayWidth*0.9),(int)(imageHeight*0.7));
							// The detail scroll view sits below the title by id and is 70% of the
							// image height tall; for example, 900 gives 630.
							lp3.addRule(RelativeLayout.BELOW,R.id.lottery_title);//TitleのID
							lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
							int top=(int)(displayHeight*0.025);
							int bottom=(int)(displayHeight*0.05);
							lp3.setMargins(0, top, 0, bottom);		
	
							// fillViewport lets l_detail stretch to the scroll view's height when
							// the text is short.
							scl.setFillViewport(true);
							scl.setLayoutParams(lp3);
							
							//テキストを入れるための入れ物をつくる
							FrameLayout.LayoutParams lp5_=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);//親用
							l_detail.setLayoutParams(lp5_);
							
							//テキストエリア
							LinearLayout.LayoutParams lp5_d=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							int margin=(int)(imageWidth*0.02);
							top=(int)(displayHeight*0.02);
							lp5_d.setMargins(margin, top, margin, top);
							
							detail.setVisibility(View.VISIBLE);
							detail.setText(filemanager.removeCR(item.getCoupon_list().getCoupon().get(i).getDetail()));
							detail.setTextColor(Color.parseColor(item.getColor()));
							// Text size is 2.5% and line spacing 4% of the display height; at 1920
							// that is 48 px text on 76.8 px lines.
							detail.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(displayHeight*0.025));
							float lineSpace=(float)(displayHeight*0.04);	
							// With a multiplier of 0, each line is exactly lineSpace tall,
							// whatever the font height.
							detail.setLineSpacing(lineSpace, 0);//lineSpacing
							detail.setLayoutParams(lp5_d);
						}
						
						break;//当選は１つだけ
					}
				}
				//効果音を鳴らす
				soundPool.play(soundId.get("get"), 1.0f, 1.0f, 0, 0, 1.0f);
				miss.setVisibility(View.GONE);
				
			}
			
			
		}
		//クーポン取得失敗
		else{
			//効果音を鳴らす
			soundPool.play(soundId.get("miss"), 1.0f, 1.0f, 0, 0, 1.0f);
			// Only the image is hidden on failure; the title and detail keep whatever visibility
			// the layout gives them.
			iv.setVisibility(View.GONE);
		}

	}
}
