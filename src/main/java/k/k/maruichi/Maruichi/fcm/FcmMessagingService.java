/*
 * Registers this device's Firebase push token with the app server and turns incoming data messages
 * into notifications and optional popups. When a new token arrives, onNewToken records the
 * registration status as "NG" and reads the token last saved to file. A background task then posts
 * both tokens to the server. Only a "0" result saves the new token and records "OK". For a data
 * message, onMessageReceived copies the fields into static strings and drops messages that arrive
 * within 10 seconds of the last accepted one; the time of that message is kept in a file. It then
 * posts a notification that opens SplashActivity and, if the popup setting allows it, starts
 * AlertDisplay.
 */
package k.k.maruichi.Maruichi.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import k.k.maruichi.Maruichi.AlertDisplay;
import k.k.maruichi.Maruichi.DBHelper;
import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.SendServer;
import k.k.maruichi.Maruichi.SplashActivity;
import k.k.maruichi.Maruichi.TopActivity;
import k.k.maruichi.Maruichi.xmlclass.MyMakeApp;

public class FcmMessagingService extends FirebaseMessagingService {

    /**
     * These public statics are overwritten by every message that gets past the
     * enabled-notifications check. A key missing from the data becomes "" rather than null.
     */
    public static String parseMsg;
    public static String parseAlert;
    public static String parseSnd;
    /**
     * The body text, used both as the notification text and as the "alert" value sent to
     * AlertDisplay.
     */
    private static String message;

    /**
     * Set only in onNewToken. setRegistStatus builds its FileManager from this field, so it relies
     * on onNewToken having run earlier in the same process.
     */
    private static Context context;
    /**
     * registrationId holds the token just received. preRegistrationId holds the last token the
     * server accepted, which is sent as "f" beside it.
     */
    private static String registrationId = "";
    private static String preRegistrationId = "";
    /**
     * Used as the notification id and passed to AlertDisplay. Messages without the wakelockid key
     * all use 1, so each one replaces the previous notification.
     */
    private static int wakelockId = 1;
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Filled by sendRegistrationIdToAppServer on the calling thread, then read by SendServer
     * inside the background task.
     */
    private HashMap<String, String> postData = new HashMap<String, String>();

    @Override
    public void onNewToken(String newToken) {

        context = getApplicationContext();
        // The status is written as "NG" first, so it only becomes "OK" once the server has
        // confirmed this token.
        setRegistStatus(false);
        registrationId = newToken;

        // For a null or empty token nothing is sent and the status stays "NG".
        if (registrationId != null && !registrationId.equals("")) {
            // Read before anything is sent. The file only changes after a successful registration,
            // so it still holds the previously accepted token.
            preRegistrationId = getRegistrationId();
            sendRegistrationIdToAppServer();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        NotificationManager manager;

        NotificationManagerCompat notification = NotificationManagerCompat.from(getApplicationContext());
        // With notifications disabled the message is ignored completely: no timestamp is written
        // and no popup is shown.
        if(!notification.areNotificationsEnabled()){
            return;
        }

        if (remoteMessage != null) {
            ///取得したプッシュデータからdataの取得
            Map<String,String> pushDataMap = remoteMessage.getData();

            if ( pushDataMap != null ) {
                try {

                    if ( pushDataMap.get("msg") != null ) {
                        parseMsg = pushDataMap.get("msg").toString();
                    } else {
                        parseMsg = "";
                    }

                    if ( pushDataMap.get("alert") != null ) {
                        parseAlert = pushDataMap.get("alert").toString();
                    } else {
                        parseAlert = "";
                    }

                    if ( pushDataMap.get("sound") != null ) {
                        parseSnd = pushDataMap.get("sound").toString();
                    } else {
                        parseSnd = "";
                    }

                    if ( pushDataMap.get("message") != null ) {
                        message = pushDataMap.get("message").toString();
                    } else {
                        message = "";
                    }

                    // A value that is not a number makes parseInt throw. The catch below then ends
                    // processing, so no notification is shown.
                    if ( pushDataMap.get("android.support.content.wakelockid") != null ) {
                        wakelockId = Integer.parseInt(pushDataMap.get("android.support.content.wakelockid").toString());
                    } else {
                        wakelockId = 1;
                    }


                    FileManager fm = new FileManager(getApplicationContext());
                    String oldTime = "";

                    // The first line of this file holds the epoch milliseconds of the last
                    // accepted push.
                    if ( fm.fileExists(getString(R.string.save_pushed_msg)) ) {
                        oldTime = fm.getStringToText(getString(R.string.save_pushed_msg)).get(0);
                    }

                    long newTime = System.currentTimeMillis();

                    // 10秒間隔内のプッシュはキャンセルする。
                    if ( !oldTime.equals("") ) {
                        long oldTimeLong = Long.parseLong(oldTime);

                        // Example: oldTime 1000000 and newTime 1012000 give 12, which is over 10,
                        // so the push is shown and the file is rewritten. At 1008000 the result is
                        // 8 and the method returns. Exactly 10 seconds also returns. Because
                        // rejected pushes don't update the file, the window always counts from the
                        // last accepted push.
                        int difference = (int)( ( newTime - oldTimeLong ) / 1000 );
                        if ( difference > 10 ) {
                            fm.fileDelete(getString(R.string.save_pushed_msg));
                            fm.setStringToText(String.valueOf(newTime), getString(R.string.save_pushed_msg));
                        } else {
                            return;
                        }

                    } else {
                        // With no stored time, the first push is always accepted.
                        fm.setStringToText(String.valueOf(newTime), getString(R.string.save_pushed_msg));
                    }


                    Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Uri alarmSoundUri = null;

                    try {
                        if (parseSnd != null  && !parseSnd.equals("") ) {
                            alarmSoundUri = Uri.parse("android.resource://" +
                                    getApplicationContext().getPackageName() + "/raw/" + parseSnd.replace(".mp3", ""));
                        }
                    } catch (Exception e) {
                        alarmSoundUri = null;
                    }

                    manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    Intent notificationIntent = new Intent(this, SplashActivity.class);

                    // Tapping the notification opens SplashActivity. Android 12 and later require
                    // a mutability flag such as FLAG_IMMUTABLE here.
                    PendingIntent contentIntent = PendingIntent.getActivity(
                                    this, 0, notificationIntent,
                            PendingIntent.FLAG_IMMUTABLE
                    );

                    //NotificationBuilderクラスのオブジェクトを生成
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id));


                    //通知エリア1行目の表示指定
                    mBuilder.setContentTitle(getString(R.string.app_name));
                    mBuilder.setSmallIcon(R.drawable.push);

                    NotificationCompat.BigTextStyle mBigStyle = new NotificationCompat.BigTextStyle();
                    // The big-text style lets a long message expand to its full length, while
                    // setContentText supplies the collapsed single line.
                    mBigStyle.bigText(message);
                    mBuilder.setStyle(mBigStyle);

                    mBuilder.setContentText(message);
                    //通知領域へ表示する通知時間の設定
                    mBuilder.setWhen(System.currentTimeMillis());

                    AudioManager am = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                    int mRingerMode = am.getRingerMode();

                    // A sound is attached only in normal ringer mode. In silent or vibrate mode it
                    // is explicitly set to null.
                    if ( mRingerMode == AudioManager.RINGER_MODE_NORMAL ) {
                        // 通知音の設定
                        if (alarmSoundUri != null) {
                            mBuilder.setSound(alarmSoundUri);
                        } else {
                            mBuilder.setSound(defaultSoundUri);
                        }

                    } else {
                        // 通知音の設定
                        mBuilder.setSound(null);
                    }
                    mBuilder.setAutoCancel(true);
                    mBuilder.setContentIntent(contentIntent);

                    //通知領域へ表示する通知の作成
                    Notification notification1 = mBuilder.build();
                    //設定した通知の予約
                    manager.notify(wakelockId, notification1);


                    // ポップアップ表示設定の確認
                    DBHelper dbh = new DBHelper(getApplicationContext());
                    // Only the "popup" column of the first row is read. An empty value or 1 shows
                    // the popup; any other number suppresses it.
                    ArrayList<HashMap<String, String>> pop_array = dbh.selectPopup("1");
                    dbh.close();

                    if ( pop_array.get(0).get("popup").equals("") ||
                            Integer.parseInt(pop_array.get(0).get("popup")) == 1 ) {

                        String titlecolor = "#FF8C00";
                        String titletext = "#ffffff";

                        if (pushDataMap.get("colors") != null) {
                            String colorstr = pushDataMap.get("colors").toString();
                            // Expected format is "background%text", for example "#000000%#ffffff".
                            // Without the key, or without both parts, an orange title with white
                            // text is used.
                            String colors[] = colorstr.split("%");
                            if (colors.length > 1) {
                                titlecolor = colors[0];
                                titletext = colors[1];
                            }
                        }

                        //表示ActivityにintentでTITLEカラー、表示文字列を渡す
                        HashMap<String, String> intent_values = new HashMap<String, String>();
                        intent_values.put("title_bg_color", titlecolor);
                        intent_values.put("title_color", titletext);
                        intent_values.put("alert", message);

                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), AlertDisplay.class);
                        // NEW_TASK is needed because the activity is started from the application
                        // context, not from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        intent.putExtra("values", intent_values);
                        // AlertDisplay receives the same id used for the notification above.
                        intent.putExtra("notificationId", wakelockId);
                        getApplicationContext().startActivity(intent);

                    }

                } catch( Exception e ) {
                    // Any exception ends the remaining steps. For example, a failure before notify
                    // means no notification and no popup.
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Returns the first line of the saved registration file. If the file is absent or empty, it
     * returns "".
     */
    protected String getRegistrationId() {

        ArrayList<String> registrd_id_array = new ArrayList<String>();

        FileManager fm = new FileManager(getApplicationContext());

        if( fm.fileExists( getApplicationContext().getString(R.string.save_registration_id) ) ) {

            registrd_id_array = fm.getStringToText( getApplicationContext().getString(R.string.save_registration_id) );

            if( registrd_id_array != null ) {
                if( registrd_id_array.size() > 0 ) {
                    return registrd_id_array.get(0);
                }
            }
        }

        return "";
    }



    /**
     * Writes the current token to the registration file; a null token leaves the file untouched.
     */
    private void setRegistrationId() {

        FileManager fm = new FileManager(getApplicationContext());

        if( registrationId != null ) {
            fm.setStringToText( registrationId, getApplicationContext().getString(R.string.save_registration_id) );
        }
    }



    /**
     * Collects the post fields: "c" is the fixed value "a", "e" is the new token and "f" is the
     * previous one. "g" is added only when reading that file returns a non-null list. The network
     * call then runs on RegistIDTask.
     */
    public void sendRegistrationIdToAppServer() {

        postData.put("a", getString(R.string.a));
        postData.put("b", getString(R.string.b));
        postData.put("c", "a");
        postData.put("d", getString(R.string.push_regist_type));
        postData.put("e", registrationId);
        postData.put("f", preRegistrationId);

        FileManager fm = new FileManager(getApplicationContext());
        if ( fm.getStringToText( getString(R.string.c) ) != null ) {
            postData.put("g", fm.getStringToText( getString(R.string.c) ).get(0));
        }

        RegistIDTask task = new RegistIDTask();
        task.execute();
    }


    /**
     * Runs on the background thread. knowAccessPoint is called before the connection check so that
     * SendServer has an access point to use.
     */
    private void registRegistrationID() {

        FileManager fm = new FileManager(getApplicationContext());
        //アクセスポイント未取得の場合は取得する
        SendServer.knowAccessPoint(getApplicationContext());

        if ( fm.isConnect() ) {

            String sendurl = getString(R.string.xml_send_push);
            SendServer sv = new SendServer(getApplicationContext(), sendurl, postData);
            MyMakeApp myAppObject = null;
            myAppObject = sv.getGenericXml();

            if (myAppObject != null) {
                if (myAppObject.getResult() != null) {
                    // "0" is the only result treated as success. Any other value, a null result, a
                    // null response or no connection records "NG".
                    if (myAppObject.getResult().equals("0")) {
                        //登録成功時、登録IDを保存してフラグをセット。
                        setRegistrationId();
                        // After this, the next registration sends the token just accepted as the
                        // previous one.
                        preRegistrationId = registrationId;
                        setRegistStatus(true);
                    } else {
                        //FCM登録失敗時、登録失敗フラグをセット。
                        setRegistStatus(false);
                    }
                } else {
                    //FCM登録失敗時、登録失敗フラグをセット。
                    setRegistStatus(false);
                }
            } else {
                //FCM登録失敗時、登録失敗フラグをセット。
                setRegistStatus(false);
            }
        } else {
            //FCM登録失敗時、登録失敗フラグをセット。
            setRegistStatus(false);
        }

    }

    /**
     * Writes "OK" or "NG" as the recorded registration outcome.
     */
    private void setRegistStatus(boolean ok) {
        FileManager fm = new FileManager(context);
        fm.setStringToText( (ok) ? "OK" : "NG"
                , getString(R.string.save_registration_success) );
    }

    /**
     * Moves registRegistrationID off the main thread, because SendServer makes a network request.
     */
    private class RegistIDTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            registRegistrationID();

            return null;
        }
    }

}
