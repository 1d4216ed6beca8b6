/*
 * Registers the member. The entered name is posted with the member fields and the stored
 * introduction code. On success, RegistTask writes the member, and any option, type or segment
 * data, through XmlManager. It then sets the reload_member flag to "1" and closes the screen. At
 * creation, when introduction is in use and no code is stored yet, IntroduceDialogFragment is
 * shown and shares this screen's progress dialog.
 */
package k.k.maruichi.Maruichi.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import k.k.maruichi.Maruichi.BaseActivity;
import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.SendServer;
import k.k.maruichi.Maruichi.TopActivity;
import k.k.maruichi.Maruichi.XmlManager;
import k.k.maruichi.Maruichi.xmlclass.Items;
import k.k.maruichi.Maruichi.xmlclass.MyMakeApp;

/**
 * 会員登録。名前と、紹介コード (introduce_data) を送り、返った会員を保存して、
 * トップ画面に会員の読み直しを頼む (reload_member)。紹介コードがまだなければ入力ダイアログを出す
 */
public class MemberActivity extends BaseActivity implements View.OnClickListener {

	private Items item;
	private FileManager filemanager;
	private EditText editName;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member);

		item = (Items) getIntent().getSerializableExtra("items");
		filemanager = new FileManager(this);
		// One progress dialog serves both RegistTask and the introduction dialog.
		progressDialog = new ProgressDialog(this);

		LinearLayout titleBar = (LinearLayout) findViewById(R.id.title_bar);
		titleBar.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(item.getName());
		title.setTextColor(Color.parseColor(item.getTitle_color()));

		editName = (EditText) findViewById(R.id.edit_name);
		Button regist = (Button) findViewById(R.id.btn_regist);
		regist.setOnClickListener(this);

		// 紹介コードの入力 (introduce_data にコードがなければ)
		if (useIntroduction && introducedCode().equals("")) {
			// useIntroduction and introduceMode come from BaseActivity; the dialog's fields are
			// set directly before show.
			IntroduceDialogFragment introduceDialog = new IntroduceDialogFragment();
			introduceDialog.context = this;
			introduceDialog.item = item;
			introduceDialog.member_introduction = TopActivity.mymakeapp.getMember_introduction();
			introduceDialog.progressDialog = progressDialog;
			introduceDialog.introduceMode = introduceMode;
			introduceDialog.introduceDialog = introduceDialog;
			introduceDialog.show(getSupportFragmentManager(), "introduce");
		}
	}

	/**
	 * introduce_data ("モード@コード") に保存された紹介コード。なければ ""
	 */
	private String introducedCode() {
		ArrayList<String> introduce = filemanager.getStringToText(getString(R.string.introduce_data));
		// Splits at the first "@" only: "1@AB12" gives "AB12" and "1@A@B" gives "A@B". A value
		// without "@", or a null list, gives "".
		return introduce == null || !introduce.get(0).contains("@") ? "" : introduce.get(0).split("@", 2)[1];
	}

	@Override
	public void onClick(View v) {
		// Trimmed, so a name of only spaces counts as empty and shows the name-required alert.
		final String name = editName.getText().toString().trim();
		if (name.equals("")) {
			new AlertDialog.Builder(this)
					.setTitle(getText(R.string.member_title_regist))
					.setMessage(getText(R.string.member_err_name_must))
					.setPositiveButton(getText(R.string.btn_ok), null)
					.show();
			return;
		}
		new RegistTask().execute(name);
	}

	/**
	 * 会員登録を送り、返った会員を保存する
	 */
	private class RegistTask extends AsyncTask<String, Void, MyMakeApp> {

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Now Loading");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected MyMakeApp doInBackground(String... name) {
			HashMap<String, String> postData = new HashMap<String, String>();
			postData.put("a", getString(R.string.a));
			postData.put("b", getString(R.string.b));
			ArrayList<String> cd = filemanager.getStringToText(getString(R.string.c));
			postData.put("c", cd == null ? "" : cd.get(0));
			postData.put("d", name[0]);
			// The code is read at send time, so a code stored by the introduction dialog after
			// creation is included.
			postData.put("e", introducedCode());
			MyMakeApp reply = new SendServer(MemberActivity.this, getString(R.string.xml_send_member), postData).getGenericXml();
			// No reply, a result other than "1", or no member data all end in the error alert with
			// nothing saved.
			if (reply == null || !"1".equals(reply.getResult()) || reply.getMember() == null) {
				return null;
			}
			try {
				new XmlManager("Members").serializeMembers(reply.getMember());
				if (reply.getMember_option() != null) {
					new XmlManager("MemberOption").serializeMemberOption(reply.getMember_option());
				}
				if (reply.getMember_type() != null) {
					new XmlManager("MemberType").serializeMemberType(reply.getMember_type());
				}
				if (reply.getMember_parse_segment() != null) {
					new XmlManager("MemberParseSegment").serializeMemberParseSegment(reply.getMember_parse_segment());
				}
				// Any exception while saving returns null, so the flag below is set only when
				// every write succeeded.
				new XmlManager("c.txt").setCtxt(reply.getMember());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			filemanager.setStringToText("1", getString(R.string.reload_member));
			return reply;
		}

		@Override
		protected void onPostExecute(MyMakeApp reply) {
			// The dialog is dismissed for both outcomes; the guard skips a dialog that is not
			// showing.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (reply == null) {
				new AlertDialog.Builder(MemberActivity.this)
						.setTitle(getText(R.string.general_label_error))
						.setMessage(getText(R.string.general_msg_error))
						.setPositiveButton(getText(R.string.btn_ok), null)
						.show();
				return;
			}
			// Success closes the screen; failure keeps it open for another try.
			finish();
		}
	}
}
