/*
 * Handles a broadcast whose "com.parse.Data" extra holds a JSON payload. It posts a status-bar
 * notification from the "msg", "alert" and "sound" fields. Then, depending on the "popup" value
 * that DBHelper.selectPopup returns, it starts AlertDisplay with colors and alert text taken from
 * the same payload. The parsed fields are kept in public static fields that each broadcast
 * overwrites. The notification ID is saved through FileManager under the geo_notify_id name, so
 * numbering carries on across process restarts. If the JSON cannot be parsed, neither the
 * notification nor the dialog is produced.
 */
package k.k.maruichi.Maruichi;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceReceiver extends BroadcastReceiver {
    private static final String TAG = "GeofenceReceiver";

    //デフォルトの着信音
    private static Uri url_default = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    //通知ID
    private static int notificationId = 0;

    /**
     * Overwritten on every onReceive from the latest payload, so all three reflect only the most
     * recent broadcast.
     */
    public static String parseMsg = null;               //プッシュメッセージ
    public static String parseAlert = null;             //アラート
    public static String parseSnd = null;               //着音

    /**
     * Created lazily on the first broadcast that reaches the notification step, using the
     * receiving context.
     */
    private FileManager filemanager = null;             //ファイル管理

    public GeofenceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            //通知が有効になっていなければ処理を行わない
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context.getApplicationContext());
            // Returning here skips both the notification and the popup dialog.
            if(!notificationManagerCompat.areNotificationsEnabled()) {
                return;
            }

            // JSONパース
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            parseMsg = !json.isNull("msg") ? json.getString("msg"):null;
            // "alert" defaults to an empty string so the notification text is never null, while
            // "msg" and "sound" default to null.
            parseAlert = !json.isNull("alert") ? json.getString("alert"):"";
            parseSnd = !json.isNull("sound") ? json.getString("sound"):null;

            try {
                // 通知領域にメッセージを表示

                //デフォルト着信音
                Uri defaultUrl = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Uri url;

                //通知の着信音を変更
                try {
                    //URLのnullチェック
                    String parseSnd = GeofenceReceiver.parseSnd;

                    if (parseSnd != null && !parseSnd.equals("")) {
                        //パッケージ内のリソースを参照する
                        url = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/raw/" + GeofenceReceiver.parseSnd.replace(".mp3", ""));
                    } else {
                        url = null;
                    }

                } catch (Exception e) {
                    url = null;
                }

                //通知タップ時に表示するアクティビティ
                Intent _intent = new Intent(context, SplashActivity.class);
                _intent.putExtra("msg", parseMsg);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so every
                // posted notification opens SplashActivity with the latest "msg".
                PendingIntent cintent = PendingIntent.getActivity(context, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT);

                //通知生成
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id));
                builder.setContentTitle(context.getText(R.string.app_name));    //標準
                builder.setContentText(parseAlert);                             //標準
                builder.setTicker(context.getText(R.string.app_name));
                // サイレントでなければ着信をならす
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Sound plays only in normal ringer mode, with the device default used when the
                // payload names no sound; silent and vibrate modes get no sound.
                if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    builder.setSound((url != null) ? url : defaultUrl);                   //プッシュ情報の着信音
                } else {
                    builder.setSound(null);
                }
                builder.setContentIntent(cintent);                              //標準
                builder.setSmallIcon(R.drawable.push);
                builder.setAutoCancel(true);                                    //標準
                builder.setWhen(System.currentTimeMillis());                    //標準

                //通知IDの取得
                if(filemanager == null) filemanager = new FileManager(context);
                if (filemanager.fileExists(context.getString(R.string.geo_notify_id))) {
                    ArrayList tasks = filemanager.getStringToText(context.getString(R.string.geo_notify_id));
                    // The first stored line is the ID; a value that is not a number throws here
                    // and the inner catch skips posting, but the dialog step still runs.
                    String _notificationId = (String) tasks.get(0);
                    if(_notificationId != null) {
                        notificationId = Integer.parseInt(_notificationId);
                    }else{
                        notificationId = 0;
                    }
                }

                // Example: a saved "41" posts ID 42 and saves "42"; on reaching Integer.MAX_VALUE
                // the count restarts at 1.
                notificationId++;
                if (notificationId == Integer.MAX_VALUE) notificationId = 1;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, builder.build());

                //通知IDの保存
                filemanager.setStringToText(String.valueOf(notificationId), context.getString(R.string.geo_notify_id));


            } catch (Exception e) {
                // Any failure while building or posting the notification is only printed, so the
                // dialog check below still runs.
                e.printStackTrace();
            }

            //---------------------------------------
            // アラート表示のデータベースアクセス
            //---------------------------------------
            DBHelper dbh = new DBHelper(context);
            ArrayList<HashMap<String, String>> alertList = dbh.selectPopup("1");
            dbh.close();

            // The first row's "popup" value decides: an empty string or 1 shows the dialog, and
            // any other number suppresses it.
            if(alertList.get(0).get("popup").equals("") || Integer.parseInt(alertList.get(0).get("popup")) == 1) {
                //表示色を指定
                String[] colors = { "#FF8C00", "#ffffff" };
                if(!json.isNull("colors")){
                    String col = json.getString("colors");
                    // "colors" holds background and text color separated by "%", e.g.
                    // "#000000%#FFFFFF". Fewer than two parts keeps the default colors.
                    String[] parts = col.split("%");
                    if (parts.length > 1) {
                        colors = parts;
                    }
                }
                //アラート表示処理
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("title_bg_color", colors[0]);
                values.put("title_color", colors[1]);
                // Unlike parseAlert, this throws JSONException when "alert" is absent, which ends
                // the method before the dialog is started.
                values.put("alert", json.getString("alert"));

                //独自のダイアログを表示(下記2行が必須)
                intent.setClass(context, AlertDisplay.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("values", values);
                // Passes the ID just posted, or the previous value if the notification step
                // failed.
                intent.putExtra("notificationId", notificationId);
                context.startActivity(intent);
            }

        } catch (JSONException e2) {
            // JSON 形式の解析に失敗した場合
            Log.d(TAG, "JSONException: " + e2.getMessage());
        }

    }

}
