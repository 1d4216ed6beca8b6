/*
 * Builds list rows from ListItem entries, with the layout chosen by the item's type string. "-1"
 * keeps the layout's defaults; "0" is a single wrapped title line; "1" centers the title. "2" and
 * "4" add a thumbnail, "3" and "4" add a release date, and "4" is the tallest row. Sizes scale
 * with FileManager's display height. Thumbnails are cached as "thumb"-prefixed PNG files and
 * downloaded through ImageLoader when missing. setActivity must be called first, because row
 * clicks and the download-failure fallback both go through that activity.
 */
package k.k.maruichi.Maruichi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import k.k.maruichi.Maruichi.screens.ListViewActivity;

/**
 * リスト表示アダプタ
 */
public class ListViewAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater = null;
    private ArrayList<ListItem> listItems;
    private Context context;
    /**
     * Receives row clicks and supplies resources in the download-failure callback; null until
     * setActivity is called.
     */
    private ListViewActivity activity;
    private FileManager fm;

    public ListViewAdapter(Context context) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fm = new FileManager(this.context);
        listItems = new ArrayList<ListItem>();
    }

    public ListViewActivity getActivity() {
        return activity;
    }

    public void setActivity(ListViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // ListViewの最大行数を返す。
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        // データを返す。
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDを返す。
        return position;
    }

    /**
     * Thumbnail width in pixels before the height cap below is applied.
     */
    private static final int IMGWIDTH = 200;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 行ごとに毎回レイアウトを生成する
        final ListItem lItem = listItems.get(position);

        //レイアウト作成
        View view = layoutInflater.inflate(R.layout.list_item, parent, false);

        //背景色
        if(!lItem.getListItemType().equals("-1")){
            // The color string must be something Color.parseColor accepts, such as "#RRGGBB"; "-1"
            // rows keep the layout's background.
            view.setBackgroundColor(Color.parseColor(lItem.getBgColor()));
        }

        LinearLayout wholeBlock = (LinearLayout) view.findViewById(R.id.wholeBlock);
        wholeBlock.setPadding(20, 5, 20, 5);

        // Base for all text sizes. Example: a 1920 px display gives 134.4, and text at 0.35 of
        // that is (int)47.04 = 47 px.
        final double fontSize = this.fm.getDisplayHeight() * 0.07;

        // Example: 1920 × 0.08 gives a 153 px row height, which types 0, 2, 3 and 4 later replace.
        final int titleBlockHeight = (int) (this.fm.getDisplayHeight() * 0.08);

        AbsListView.LayoutParams params1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        //タイトル表示
        final TextView itemTitle = (TextView) view.findViewById(R.id.itemTitle);
        if(!lItem.getListItemType().equals("-1")) {
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, titleBlockHeight));
            params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            itemTitle.setLayoutParams(params2);
            itemTitle.setPadding(15, 0, 0, 0);
            itemTitle.setText(lItem.getTitle());
            itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (fontSize * 0.35));
            itemTitle.setTextColor(Color.parseColor(lItem.getTextColor()));
            // Types 1, 0 and 3 keep this one-line limit; image types raise it to four below.
            itemTitle.setMaxLines(1);
        }

        //タイプ1: タイトルを縦中央に表示
        if(lItem.getListItemType().equals("1")) {
            // A title that fills the row, with vertical centering, puts type 1 text in the middle
            // of the 153 px-style fixed height.
            params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params2.addRule(RelativeLayout.CENTER_VERTICAL);
            itemTitle.setLayoutParams(params2);
            itemTitle.setPadding(20, 0, 0, 0);
            itemTitle.setGravity(Gravity.CENTER_VERTICAL);
            itemTitle.setText(lItem.getTitle());
            itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (fontSize * 0.35));
            itemTitle.setTextColor(Color.parseColor(lItem.getTextColor()));
        }

        //タイプ0: タイトルのみ表示
        if(lItem.getListItemType().equals("0")) {
            // Type 0 rows take the title's height instead of the fixed title block height.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            view.setPadding(0, 2, 0, 2);
            params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params2.addRule(RelativeLayout.CENTER_VERTICAL);
            itemTitle.setLayoutParams(params2);
            itemTitle.setPadding(15, 5, 0, 5);
            itemTitle.setText(lItem.getTitle());
            itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (fontSize * 0.35));
            itemTitle.setTextColor(Color.parseColor(lItem.getTextColor()));
            itemTitle.setMaxLines(1);
        }

        //タイプ2・4: タイトル＆画像表示
        if(lItem.getListItemType().equals("2") || lItem.getListItemType().equals("4")) {
            if(lItem.getListItemType().equals("2")) {
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            } else if(lItem.getListItemType().equals("4")) {
                // Example: 1920 × 0.18 gives a 345 px row.
                int greatBlockHeight = (int) (this.fm.getDisplayHeight() * 0.18);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, greatBlockHeight));
            }
            view.setPadding(0, 5, 0, 5);

            //image
            final ProgressBar itemLoading = (ProgressBar) view.findViewById(R.id.itemLoading);
            final ImageView itemImage = (ImageView) view.findViewById(R.id.itemImage);

            //画像がすでにあるかのチェック
            final String fileName = "thumb" + this.fm.getImageFileName(lItem.getImageUrl());
            if (!this.fm.fileExists(fileName + ".png")) {

                //プログレスバー表示
                params3 = new LinearLayout.LayoutParams(40, 40);
                params3.gravity = Gravity.CENTER_VERTICAL;
                params3.setMargins(40, 0, 40, 0);
                itemLoading.setLayoutParams(params3);
                itemLoading.setVisibility(View.VISIBLE);

                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.loading)
                        .showImageOnFail(R.drawable.gallary_thumbnail)
                        .build();
                // Loading is asynchronous; the callbacks update the views captured above, which
                // belong only to this row because getView inflates a new view each time.
                ImageLoader.getInstance().loadImage(lItem.getImageUrl(), options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        itemLoading.setVisibility(View.GONE);

                        //エラー発生時に表示する画像を設定
                        Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.gallary_thumbnail);

                        //表示画像の大きさを設定
                        int w = IMGWIDTH;
                        int h = fm.getImageHeight(bmp, IMGWIDTH);
                        final int max = (int) (fm.getDisplayHeight() * 0.16);      //画像の最大高さ
                        // Example: on a 1920 px display the cap is 307; a height above it
                        // re-derives the width from getImageWidth at 297 and pins the height to
                        // 307.
                        if (h > max) {
                            w = fm.getImageWidth(bmp, (max - 10));
                            h = max;
                        }

                        //画像を貼り付け
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
                        params.gravity = Gravity.CENTER_VERTICAL;
                        itemImage.setLayoutParams(params);
                        itemImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        itemImage.setAdjustViewBounds(true);
                        itemImage.setImageBitmap(bmp);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bmp) {
                        itemLoading.setVisibility(View.GONE);
                        // Saved only if no other row stored it meanwhile, and then read back, so
                        // the row shows the stored copy.
                        if (!fm.fileExists(fileName + ".png")) {
                            fm.setBitmapToPng(bmp, fileName);
                        }
                        bmp = fm.getBitmapToPng(fileName);    //オリジナル画像の参照を取得
                        if(bmp == null) {
                            //エラー発生時に表示する画像を設定
                            bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.gallary_thumbnail);
                        }

                        //表示画像の大きさを設定
                        int w = IMGWIDTH;
                        int h = fm.getImageHeight(bmp, IMGWIDTH);
                        final int max = (int) (fm.getDisplayHeight() * 0.16);      //画像の最大高さ
                        if (h > max) {
                            w = fm.getImageWidth(bmp, (max - 10));
                            h = max;
                        }

                        //画像を貼り付け
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
                        params.gravity = Gravity.CENTER_VERTICAL;
                        itemImage.setLayoutParams(params);
                        itemImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        itemImage.setAdjustViewBounds(true);
                        itemImage.setImageBitmap(bmp);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });

            } else {

                //プログレスバーを消す
                itemLoading.setVisibility(View.GONE);

                // Cached path: the thumbnail is read synchronously and the progress bar is never
                // shown.
                Bitmap bmp = this.fm.getBitmapToPng(fileName);      //オリジナル画像の参照を取得
                if(bmp == null) {
                    //エラー発生時に表示する画像を設定
                    bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.gallary_thumbnail);
                }

                int w = IMGWIDTH;

                int h = this.fm.getImageHeight(bmp, IMGWIDTH);

                //表示画像の大きさを設定
                final int max = (int) (this.fm.getDisplayHeight() * 0.16);      //画像の最大高さ
                if (h > max) {
                    w = this.fm.getImageWidth(bmp, (max - 10));
                    h = max;
                }

                //画像を貼り付け
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
                params.gravity = Gravity.CENTER_VERTICAL;
                itemImage.setLayoutParams(params);
                itemImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                itemImage.setAdjustViewBounds(true);
                itemImage.setImageBitmap(bmp);

            }

            // Image rows allow four title lines, replacing the one-line limit set earlier.
            itemTitle.setMaxLines(4);

        }

        // Text that overflows the line limit ends with an ellipsis on every row type.
        itemTitle.setEllipsize(TextUtils.TruncateAt.END);
        itemTitle.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        //リリース日付
        if (lItem.getListItemType().equals("3") || lItem.getListItemType().equals("4")) {
            if (lItem.getListItemType().equals("3")) {
                // Example: 1920 × 0.1 gives a 192 px row for type 3.
                int smallBlockHeight = (int) (this.fm.getDisplayHeight() * 0.1);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, smallBlockHeight));
            } else if (lItem.getListItemType().equals("4")) {
                int greatBlockHeight = (int) (this.fm.getDisplayHeight() * 0.18);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, greatBlockHeight));
            }
            params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Type 4 also gets a 60 px top margin on the date.
            if(lItem.getListItemType().equals("4")) params2.setMargins(0, 60, 0, 0);
            final TextView itemDate = (TextView) view.findViewById(R.id.itemDate);
            itemDate.setLayoutParams(params2);
            itemDate.setText(lItem.getReleasedAt());
            itemDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (fontSize * 0.35));
            itemDate.setTextColor(Color.parseColor(lItem.getTextColor()));
        }

        //クリック処理
        if(!lItem.getListItemType().equals("0")) {
            // Every type except "0", including "-1", becomes clickable; the activity's onClick
            // receives this row view with the item's tag set.
            view.setTag(lItem.getTag());
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //アクティビティにクリックを通知
                    activity.onClick(v);
                }
            });
        }

        return view;
    }

    // データを追加する
    public boolean add(ListItem lItem) {
        // Null is rejected with false; the adapter does not call notifyDataSetChanged, so an
        // attached list shows new items only after that is called.
        if (lItem != null && listItems.add(lItem)) {
            return true;
        }
        return false;
    }

}
