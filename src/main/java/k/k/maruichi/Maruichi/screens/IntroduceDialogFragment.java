/*
 * Shows a modal dialog that asks for an introducer code and records the choice in a local text
 * file as "mode@code". Before it is shown, the caller sets context, member_introduction and
 * progressDialog, plus introduceDialog for the success path. onCreateDialog sizes the window, and
 * onStart colours, lays out and wires the buttons differently for a TopActivity or a
 * MemberActivity host. A numeric code goes to CheckIntroducerCodeTask, which posts it to the
 * server and saves it only when the result is "1"; other results raise alerts through the Handler.
 * Buttons that skip validation save an empty code directly.
 */
package k.k.maruichi.Maruichi.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.HashMap;
import java.util.regex.Pattern;

import k.k.maruichi.Maruichi.BaseActivity;
import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.SendServer;
import k.k.maruichi.Maruichi.TopActivity;
import k.k.maruichi.Maruichi.xmlclass.Items;
import k.k.maruichi.Maruichi.xmlclass.MemberIntroduction;
import k.k.maruichi.Maruichi.xmlclass.MyMakeApp;

/**
 * One fragment serves two hosts. The branches throughout compare context's exact class, so a
 * subclass of either activity, or any other host, gets neither branch: no colours, no layout
 * changes and no click listeners.
 */
public class IntroduceDialogFragment extends DialogFragment {
    /**
     * Must be set before the dialog is created, because onCreateDialog builds the Dialog with it
     * and every branch tests its class.
     */
    public Context context = null;
    public Items item = null;
    public MemberIntroduction member_introduction = null;

    /**
     * The fragment the background task closes after a successful check; if it is left null, the
     * dialog stays open after validation.
     */
    public DialogFragment introduceDialog = null;
    /**
     * Set by the caller before the dialog is shown: the button handlers and onPostExecute call
     * isShowing on it without a null check, while only onPreExecute checks for null.
     */
    public ProgressDialog progressDialog = null;

    private HashMap<String, String> postData = new HashMap<String, String>();
    private HashMap<String, String> xmlTag = new HashMap<String, String>();
    /**
     * Request parameters for the validation call, reused by every task run; each run overwrites
     * the same three keys.
     */
    private HashMap<String, String> postItem = new HashMap<String, String>();


    /**
     * Mode values are written as the part before "@" in the saved text, so "1@" means register
     * later and "2@" means do not ask again.
     */
    protected static final int INTRODUCE_MODE_INIT = 0;
    protected static final int INTRODUCE_MODE_AFTER = 1;
    protected static final int INTRODUCE_MODE_USED = 2;

    private FileManager filemanager = null;
    private MyMakeApp xmlTags;
    /**
     * Starts at 0, the INIT value; MemberActivity paths save whatever mode the caller left here.
     */
    public int introduceMode = 0;
    public String introduceCode = "";

    /**
     * Bound to the looper of the thread that constructs the fragment, so the task's alerts and
     * dismissals run there instead of on the AsyncTask worker thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds a title-less dialog that neither back presses nor outside touches can cancel, so it
     * can only be closed through its buttons or the task.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_introduce);
        // Window の背景の色を白に変更
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffffff")));
        // On TopActivity the dialog covers the whole screen; on MemberActivity it spans the width
        // and wraps its content's height.
        if (context.getClass() == TopActivity.class) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            dialog.onBackPressed();
        } else if (context.getClass() == MemberActivity.class) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }

    /**
     * Runs each time the dialog starts, so views are restyled and listeners rebound on every
     * start. The layout, colours and texts are picked per host class, and the Top and Member hosts
     * use different button sets.
     */
    @Override
    public void onStart() {
        super.onStart();
        filemanager = new FileManager(context);
        LinearLayout contentsLayout = (LinearLayout)getDialog().findViewById(R.id.contents);
        TextView introduceTitle = (TextView)getDialog().findViewById(R.id.introduce_title);
        ScrollView introduceDetailBox = (ScrollView)getDialog().findViewById(R.id.box_detail);
        TextView introduceDetail = (TextView)getDialog().findViewById(R.id.introduce_detail);
        TextView introduceLabel = (TextView)getDialog().findViewById(R.id.introduce_label);
        TextView introduceMessage = (TextView)getDialog().findViewById(R.id.introduce_message);

        LinearLayout twoBtnBox = (LinearLayout)getDialog().findViewById(R.id.box_2buttons);
        LinearLayout btnSetOkWrap = (LinearLayout)getDialog().findViewById(R.id.btn_set_ok_wrap);
        TextView btnSetOk = (TextView)getDialog().findViewById(R.id.btn_set_ok);
        LinearLayout btnSetNoWrap = (LinearLayout)getDialog().findViewById(R.id.btn_set_no_wrap);
        TextView btnSetNo = (TextView)getDialog().findViewById(R.id.btn_set_no);

        LinearLayout threeBtnBox = (LinearLayout)getDialog().findViewById(R.id.box_3buttons);
        TextView btnRegistNow = (TextView)getDialog().findViewById(R.id.btn_regist_now);
        TextView btnRegistAfter = (TextView)getDialog().findViewById(R.id.btn_regist_after);
        TextView btnRegistNoMore = (TextView)getDialog().findViewById(R.id.btn_regist_nomore);

        // Both hosts take two colours from their own data object: the title background colour
        // fills the panel and buttons, and the title colour is used for text and the button
        // wrappers that frame the buttons.
        if (context.getClass() == TopActivity.class) {
            contentsLayout.setBackgroundColor(Color.parseColor(member_introduction.getTitle_bg_color()));
            threeBtnBox.setBackgroundColor(Color.WHITE);
            btnSetOkWrap.setBackgroundColor(Color.parseColor(member_introduction.getTitle_color()));
            btnSetOk.setBackgroundColor(Color.parseColor(member_introduction.getTitle_bg_color()));
            btnSetNoWrap.setBackgroundColor(Color.parseColor(member_introduction.getTitle_color()));
            btnSetNo.setBackgroundColor(Color.parseColor(member_introduction.getTitle_bg_color()));
            btnRegistNow.setBackgroundColor(Color.parseColor(member_introduction.getTitle_bg_color()));
            // Replacing "#" with "#bb" adds an alpha byte: "#336699" becomes "#bb336699", the same
            // colour at 0xbb/0xff, about 73% opaque. parseColor accepts that only if the source
            // colour is six-digit #RRGGBB.
            btnRegistAfter.setBackgroundColor(Color.parseColor(member_introduction.getTitle_bg_color().replace("#", "#bb")));

            introduceTitle.setTextColor(Color.parseColor(member_introduction.getTitle_color()));
            introduceDetail.setTextColor(Color.parseColor(member_introduction.getTitle_color()));
            introduceLabel.setTextColor(Color.parseColor(member_introduction.getTitle_color()));
            introduceMessage.setTextColor(Color.parseColor(member_introduction.getTitle_color()));
            btnSetOk.setTextColor(Color.parseColor(member_introduction.getTitle_color()));
            btnSetNo.setTextColor(Color.parseColor(member_introduction.getTitle_color()));
            btnRegistNow.setTextColor(Color.parseColor(member_introduction.getTitle_color()));
            btnRegistAfter.setTextColor(Color.parseColor(member_introduction.getTitle_color()));

        } else if (context.getClass() == MemberActivity.class) {
            contentsLayout.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));
            threeBtnBox.setBackgroundColor(Color.WHITE);
            btnSetOkWrap.setBackgroundColor(Color.parseColor(item.getTitle_color()));
            btnSetOk.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));
            btnSetNoWrap.setBackgroundColor(Color.parseColor(item.getTitle_color()));
            btnSetNo.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));
            btnRegistNow.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));
            btnRegistAfter.setBackgroundColor(Color.parseColor(item.getTitle_bg_color().replace("#", "#bb")));

            introduceTitle.setTextColor(Color.parseColor(item.getTitle_color()));
            introduceDetail.setTextColor(Color.parseColor(item.getTitle_color()));
            introduceLabel.setTextColor(Color.parseColor(item.getTitle_color()));
            introduceMessage.setTextColor(Color.parseColor(item.getTitle_color()));
            btnSetOk.setTextColor(Color.parseColor(item.getTitle_color()));
            btnSetNo.setTextColor(Color.parseColor(item.getTitle_color()));
            btnRegistNow.setTextColor(Color.parseColor(item.getTitle_color()));
            btnRegistAfter.setTextColor(Color.parseColor(item.getTitle_color()));
        }

        // TopActivity keeps the title, detail and three-button row and hides the two-button row.
        // MemberActivity shows only the code field, message and OK/No pair, centred in the parent.
        if (context.getClass() == TopActivity.class) {
            twoBtnBox.setVisibility(View.GONE);
        } else if (context.getClass() == MemberActivity.class) {
            introduceTitle.setVisibility(View.GONE);
            introduceDetailBox.setVisibility(View.GONE);
            threeBtnBox.setVisibility(View.GONE);
            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            relParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            contentsLayout.setLayoutParams(relParams);
        }

        if (context.getClass() == TopActivity.class) {
            introduceTitle.setText(member_introduction.getIntroduction_title());
            introduceDetail.setText(filemanager.removeCR(member_introduction.getIntroduction_detail()));
            introduceLabel.setText(getText(R.string.introduce_label_introducer_code));
            // Both hosts read the guest point from member_introduction, so it must be non-null
            // even when the host is MemberActivity.
            introduceMessage.setText(String.format(getString(R.string.introduce_label_your_point), member_introduction.getGuest_point()));
        } else if (context.getClass() == MemberActivity.class) {
            introduceLabel.setText(getText(R.string.introduce_label_introducer_code));
            introduceMessage.setText(String.format(getString(R.string.introduce_label_your_point), member_introduction.getGuest_point()));
        }

        // Button height is 8% of the display height. For example, 2000 px gives 160 px per button,
        // and the Top detail box below gets 25%, or 500 px.
        int displayHeight = filemanager.getDisplayHeight();
        int height = (int) (displayHeight * 0.08);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height
        );
        if (context.getClass() == TopActivity.class) {
            lp.setMargins(20, 10, 20, 10);
            btnRegistNow.setLayoutParams(lp);
            btnRegistAfter.setLayoutParams(lp);
            btnRegistNoMore.setLayoutParams(lp);
            LinearLayout.LayoutParams tpLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (displayHeight * 0.25)
            );
            tpLP.setMargins(0, 20, 0, 20);
            introduceDetailBox.setLayoutParams(tpLP);
        } else if (context.getClass() == MemberActivity.class) {
            // Equal weights and mirrored 5 px inner margins split the OK/No row evenly, leaving a
            // 10 px gap between the two buttons.
            lp.setMargins(0, 0, 5, 0);
            lp.weight = 1;
            btnSetOkWrap.setLayoutParams(lp);
            // A fresh params object is needed here because the first one stays attached to
            // btnSetOkWrap. Changing its margins would also move that button.
            lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    height
            );
            lp.setMargins(5, 0, 0, 0);
            lp.weight = 1;
            btnSetNoWrap.setLayoutParams(lp);
        }

        if (context.getClass() == TopActivity.class) {
            // On TopActivity, a blank code means register without an introducer and goes straight
            // to the member screen. A numeric code is checked with the server first, which opens
            // the member screen only if the code is valid.
            btnRegistNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText introduceCodeInput = (EditText) getDialog().findViewById(R.id.introduce_code);
                    String inputText = introduceCodeInput.getText().toString();
                    if (inputText.equals("")) {
                        introduceMode = INTRODUCE_MODE_AFTER;
                        introduceCode = "";
                        BaseActivity.fromTopActivity = true;
                        // Saves mode 1 with an empty code, so the text written is "1@".
                        filemanager.setStringToText(introduceMode + "@" + introduceCode, getString(R.string.introduce_data));
                        dismiss();
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Intent intent = new Intent(context, MemberActivity.class);
                        // Passes the items of type "10" from the first section of the shared app
                        // data as the new screen's extra.
                        intent.putExtra("items", TopActivity.mymakeapp.getItems().getSections().get(0).getItemsByType("10"));
                        startActivity(intent);
                    } else if (!Pattern.compile("^[0-9]*$").matcher(inputText).find()) {
                        new AlertDialog.Builder(context)
                                .setTitle(getText(R.string.introduce_label_introduce_code))
                                .setMessage(getText(R.string.introduce_error_introducer_code_not_exist))
                                .setPositiveButton(getText(R.string.btn_ok), null)
                                .show();
                    } else {
                        introduceCode = inputText;
                        CheckIntroducerCodeTask checkIntroducerCodeTask = new CheckIntroducerCodeTask();
                        checkIntroducerCodeTask.context = context;
                        checkIntroducerCodeTask.execute();
                    }
                }
            });

            // Defers registration: saves "1@" and closes without starting MemberActivity.
            btnRegistAfter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    introduceMode = INTRODUCE_MODE_AFTER;
                    introduceCode = "";
                    filemanager.setStringToText(introduceMode + "@" + introduceCode, getString(R.string.introduce_data));
                    dismiss();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });

            // Saves "2@", the USED mode, which records that no introducer code will be entered.
            btnRegistNoMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    introduceMode = INTRODUCE_MODE_USED;
                    introduceCode = "";
                    filemanager.setStringToText(introduceMode + "@" + introduceCode, getString(R.string.introduce_data));
                    dismiss();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        } else if (context.getClass() == MemberActivity.class) {
            // On MemberActivity, unlike TopActivity, a blank code is an input error rather than a
            // way to skip.
            btnSetOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText introduceCodeInput = (EditText) getDialog().findViewById(R.id.introduce_code);
                    String inputText = introduceCodeInput.getText().toString();
                    if (inputText.equals("")) {
                        new AlertDialog.Builder(context)
                                .setTitle(getText(R.string.introduce_label_introduce_code))
                                .setMessage(getText(R.string.introduce_error_input_introducer_code))
                                .setPositiveButton(getText(R.string.btn_ok), null)
                                .show();
                    } else if (!Pattern.compile("^[0-9]*$").matcher(inputText).find()) {
                        new AlertDialog.Builder(context)
                                .setTitle(getText(R.string.introduce_label_introduce_code))
                                .setMessage(getText(R.string.introduce_error_introducer_code_not_exist))
                                .setPositiveButton(getText(R.string.btn_ok), null)
                                .show();
                    } else {
                        introduceCode = inputText;
                        // The code is saved only once the server has validated it, on the
                        // success path, with whatever introduceMode the caller set.
                        CheckIntroducerCodeTask checkIntroducerCodeTask = new CheckIntroducerCodeTask();
                        checkIntroducerCodeTask.context = context;
                        checkIntroducerCodeTask.execute();
                    }
                }
            });

            // Declining keeps the caller's introduceMode but clears the code, so a mode of 1 saves
            // "1@".
            btnSetNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    introduceCode = "";
                    filemanager.setStringToText(introduceMode + "@" + introduceCode, getString(R.string.introduce_data));
                    dismiss();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Validates introduceCode with the server off the main thread. Alerts and dialog closes go
     * through the fragment's Handler; file saving and, for TopActivity, starting MemberActivity
     * run on the worker thread.
     */
    private class CheckIntroducerCodeTask extends AsyncTask<Void, Void, Void> {
        public Context context = null;

        @Override
        protected void onPreExecute() {
            // The progress dialog is re-shown with a fixed message that cannot be cancelled, so
            // the user cannot act again until onPostExecute hides it.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog.setMessage("Now Loading");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... param) {
            // Cleared first so a response left from an earlier run cannot be mistaken for this
            // one.
            xmlTags = null;
            // Parameter "c" carries the digits the user entered; "a" and "b" come from string
            // resources.
            postItem.put("a", getString(R.string.a));
            postItem.put("b", getString(R.string.b));
            postItem.put("c", introduceCode);

            // With an empty accessPoint no request is made, xmlTags stays null, and the task ends
            // silently without an alert or save.
            if (!TopActivity.accessPoint.equals("")) {
                SendServer sendServer = new SendServer(context, getString(R.string.xml_send_validation_member), postItem);
                xmlTags = sendServer.getGenericXml();
            }

            // A null response or missing result also ends silently. Only "-1" (general error), "0"
            // (unknown code) and "1" (valid) are acted on.
            if (xmlTags != null && xmlTags.getResult() != null) {
                if (xmlTags.getResult().equals("-1")) {
                    // The alert is posted to the Handler rather than shown here, because
                    // doInBackground runs on a worker thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(context)
                                    .setTitle(getText(R.string.general_label_error))
                                    .setMessage(getText(R.string.general_msg_error))
                                    .setPositiveButton(getText(R.string.btn_ok), null)
                                    .show();
                        }
                    });
                } else if (xmlTags.getResult().equals("0")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(context)
                                    .setTitle(getText(R.string.introduce_label_introduce_code))
                                    .setMessage(getText(R.string.introduce_error_introducer_code_not_exist))
                                    .setPositiveButton(getText(R.string.btn_ok), null)
                                    .show();
                        }
                    });
                } else if (xmlTags.getResult().equals("1")) {
                    // On TopActivity a valid code opens the member screen and saves mode 1 with
                    // the code, for example "1@12345".
                    if (context.getClass() == TopActivity.class) {
                        introduceMode = INTRODUCE_MODE_AFTER;
                        BaseActivity.fromTopActivity = true;
                        Intent intent = new Intent(context, MemberActivity.class);
                        intent.putExtra("items", TopActivity.mymakeapp.getItems().getSections().get(0).getItemsByType("10"));
                        startActivity(intent);
                        filemanager.setStringToText(introduceMode + "@" + introduceCode, getString(R.string.introduce_data));
                        if (introduceDialog != null && introduceDialog.getShowsDialog()) {
                            // Closed on the handler's (UI) thread, not this background one.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    introduceDialog.onDismiss(introduceDialog.getDialog());
                                }
                            });
                        }
                    } else if (context.getClass() == MemberActivity.class) {
                        // On MemberActivity a valid code is saved with the mode the caller set,
                        // then introduceDialog is closed.
                        filemanager.setStringToText(introduceMode + "@" + introduceCode, getString(R.string.introduce_data));
                        if (introduceDialog != null && introduceDialog.getShowsDialog()) {
                            // Closed on the handler's (UI) thread, not this background one.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    introduceDialog.onDismiss(introduceDialog.getDialog());
                                }
                            });
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground returns, hiding the loading dialog whatever
         * the server result was.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            super.onPostExecute(result);
        }
    }
}
