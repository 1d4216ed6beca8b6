/*
 * Shows the privacy policy text from the Items passed as the "items" extra, sizing the title bar,
 * footer, text and three buttons from the display size and colouring them from the item. The
 * static TopActivity.member decides the mode. Without a member ID, agree and disagree are offered,
 * and agreeing opens MemberActivity with the same item. With an ID, close is shown instead.
 * setView must run after setContentView, since it looks up and resizes the views that layout
 * supplies.
 */
package k.k.maruichi.Maruichi.screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.TopActivity;
import k.k.maruichi.Maruichi.xmlclass.Items;

/**
 * 個人情報保護方針画面のアクティビティクラス
 *
 */
public class PrivacyPolicyActivity extends Activity  implements View.OnClickListener  {

    /** 共通機能クラス**/
    private FileManager filemanager;

    /** アプリ情報**/
    private Items item;

    // リストマージン
    final private int LISTMARGIN = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //--- ビューの各種生成と設定 ---//
        //ソフトキーボード自動表示防止
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_privacy_policy);

        // Items must arrive under "items"; setView reads its colours, privacy title and detail
        // without null checks.
        item = (Items) this.getIntent().getSerializableExtra("items");
        filemanager = new FileManager(this);

        // 画面設定
        setView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_consent: //同意する
                // Agreeing acts only while no member ID exists: it hands the same Items to
                // MemberActivity and finishes this screen so Back does not return to it.
                if(TopActivity.member == null || TopActivity.member.getId() == null){
                    Intent tMember = new Intent(this, MemberActivity.class);
                    tMember.putExtra("items", item);
                    this.startActivity(tMember);
                    finish();
                    break;
                }else{
                    break;
                }
            case R.id.btn_disagree: //同意しない
                // Declining closes the screen only in that same no-member state; with a member ID
                // set, setView has already hidden both buttons.
                if(TopActivity.member == null || TopActivity.member.getId() == null){
                    finish();
                    break;
                }else{
                    break;
                }
            case R.id.btn_close:
                // Close finishes in every member state.
                finish();
                break;
        }
    }



    /**
     * 画面設定
     *
     */
    private void setView(){

        //---レイアウト定義---//
        RelativeLayout.LayoutParams rl = null;

        RelativeLayout wrap = (RelativeLayout) this.findViewById(R.id.wrap);
        wrap.setBackgroundColor(Color.parseColor(item.getBg_color()));

        // タイトルバー表示
        double display_width = filemanager.getDisplayWidth();
        double display_height = filemanager.getDisplayHeight();
        // All sizes are raw pixels from the display; on a 1080x1920 display the bars are 134 px
        // high (1920 x 0.07 = 134.4, truncated).
        double title_bar_height = display_height * 0.07;
        int tb_height = (int)title_bar_height;
        rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT ,tb_height);
        rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        RelativeLayout title_bar = (RelativeLayout) this.findViewById(R.id.title_bar);
        title_bar.setLayoutParams(rl);
        title_bar.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,
                tb_height);

        LinearLayout footer_bar = (LinearLayout) this.findViewById(R.id.footer_bar);
        footer_bar.setLayoutParams(ll);
        footer_bar.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));

        TextView txt_title = (TextView) this.findViewById(R.id.title);
        txt_title.setTextColor(Color.parseColor(item.getTitle_color()));
        txt_title.setMaxLines(1);

        // タイトル
        rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT ,RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.BELOW, R.id.title_bar);
        rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The policy title gets 30% of the bar height above and below it, so 40 px for a 134.4 px
        // bar.
        int title_margin = (int)(title_bar_height * 0.3);
        rl.setMargins(0, title_margin, 0, title_margin);
        TextView txt_privacy_policy_title = (TextView) this.findViewById(R.id.txt_privacy_policy_title);
        txt_privacy_policy_title.setText(item.getPrivacy_title());
        txt_privacy_policy_title.setTextColor(Color.parseColor(item.getColor()));
        // Text size is 5% of the display width in pixels, 54 px on a 1080 px wide screen.
        txt_privacy_policy_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(display_width * 0.05));
        txt_privacy_policy_title.setLayoutParams(rl);

        // スクロールビュー設定
        rl = new RelativeLayout.LayoutParams((int)(display_width * 0.93),
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The scroll view spans 93% of the width and fills the space between the policy title and
        // the footer view. It keeps 35% of the bar height free below it, 47 px for a 134.4 px bar.
        rl.addRule(RelativeLayout.BELOW, R.id.txt_privacy_policy_title);
        rl.addRule(RelativeLayout.ABOVE, R.id.footer);
        rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int svHeight = (int)(title_bar_height * 0.35);
        rl.setMargins(0, 0, 0, svHeight);
        ScrollView sv = (ScrollView) this.findViewById(R.id.scrollView);
        sv.setLayoutParams(rl);

        TextView txt = (TextView) this.findViewById(R.id.txt_privacy_policy_detail);
        txt.setText(filemanager.removeCR(item.getPrivacy_detail()));
        txt.setTextColor(Color.parseColor(item.getColor()));
        // The detail text is 4% of the width, 43 px on a 1080 px screen after truncation.
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(display_width * 0.04));

        // ボタン表示
        int btnWidth = (int)(display_width / 2 - LISTMARGIN);
        // Each button is half the display width less LISTMARGIN, so 1080 px gives 540 - 100 = 440
        // px.
        ll = new LinearLayout.LayoutParams(btnWidth,LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setMargins(10, 0, 0, 0);
        LinearLayout btn = (LinearLayout) this.findViewById(R.id.btn_consent);
        btn.setLayoutParams(ll);
        btn.setOnClickListener(this);

        txt = (TextView) this.findViewById(R.id.txt_consent);
        txt.setTextColor(Color.parseColor(item.getColor()));
        filemanager.setGradation(9, txt, 5, item.getTitle_bg_color(),
                getResources().getInteger(R.integer.btn_gradation_area),
                getResources().getInteger(R.integer.btn_gradation_value));


        ll = new LinearLayout.LayoutParams(btnWidth,LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setMargins(0, 0, 10, 0);
        btn = (LinearLayout) this.findViewById(R.id.btn_disagree);
        btn.setLayoutParams(ll);
        btn.setOnClickListener(this);

        txt = (TextView) this.findViewById(R.id.txt_disagree);
        txt.setTextColor(Color.parseColor(item.getColor()));
        filemanager.setGradation(9, txt, 5, item.getTitle_bg_color(),
                getResources().getInteger(R.integer.btn_gradation_area),
                getResources().getInteger(R.integer.btn_gradation_value));


        ll = new LinearLayout.LayoutParams(btnWidth,LinearLayout.LayoutParams.WRAP_CONTENT);
        btn = (LinearLayout) this.findViewById(R.id.btn_close);
        btn.setLayoutParams(ll);
        btn.setOnClickListener(this);

        txt = (TextView) this.findViewById(R.id.txt_close);
        txt.setTextColor(Color.parseColor(item.getColor()));
        filemanager.setGradation(9, txt, 5, item.getTitle_bg_color(),
                getResources().getInteger(R.integer.btn_gradation_area),
                getResources().getInteger(R.integer.btn_gradation_value));

        // Uses the same member test as onClick: with a member ID both choice buttons are removed
        // and close is made visible; otherwise close keeps the visibility set in the layout.
        if(TopActivity.member != null && TopActivity.member.getId() != null){
            btn = (LinearLayout) this.findViewById(R.id.btn_consent);
            btn.setVisibility(View.GONE);
            btn = (LinearLayout) this.findViewById(R.id.btn_disagree);
            btn.setVisibility(View.GONE);
            btn = (LinearLayout) this.findViewById(R.id.btn_close);
            btn.setVisibility(View.VISIBLE);

        }
    }

}
