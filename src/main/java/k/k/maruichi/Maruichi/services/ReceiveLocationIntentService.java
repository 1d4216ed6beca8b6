/*
 * Reacts to geofence transitions as an IntentService started by the PendingIntent that
 * LocationInformationService registers. The constructor prepares the shared postData map with
 * fixed entries and a member code read from a file. onHandleIntent reads the GeofencingEvent and,
 * for each fence in an ENTER or EXIT transition, posts that fence's key to the server through
 * SendServer. When a response has result "0" and is_notification "1", it broadcasts a JSON payload
 * to GeofenceReceiver.
 */
package k.k.maruichi.Maruichi.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.HashMap;
import java.util.List;

import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.GeofenceReceiver;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.RepeatAppApplication;
import k.k.maruichi.Maruichi.SendServer;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveLocationIntentService extends IntentService {
    //コンテキスト
    private Context context = RepeatAppApplication.getContext();

    //送信パラメータ
    private HashMap<String, String> postData = null;

    private static final String PACKAGE_NAME = "com.google.android.gms.location.sample.locationaddress";
    private static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    private static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    private static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    private static final int SUCCESS_RESULT = 0;
    private static final int FAILURE_RESULT = 1;

    //サーバ（更新用）
    private SendServer sendServer = null;

    private FileManager filemanager = null;

    public ReceiveLocationIntentService() {
        super("ReceiveLocationIntentService");
        context = RepeatAppApplication.getContext();
        filemanager = new FileManager(context);

        //サーバー送信用のデータ作成
        postData = new HashMap<String, String>();
        postData.put("a", context.getString(R.string.a));
        postData.put("b", context.getString(R.string.b));

        if (filemanager.fileExists(context.getString(R.string.geo_member_code))) {
            // Only the first line of the file is used; when the file is missing or that line is
            // null, "d" is left out of every request.
            String geoMemberCode = filemanager.getStringToText(context.getString(R.string.geo_member_code)).get(0);
            if (geoMemberCode != null) {
                postData.put("d", geoMemberCode);
            }
        }

        postData.put("e", "b");
        postData.put("f", "a");
    }

    /**
     * ロケーション変動があった場合にシステムセットしているPENDING　INTENTで発動する
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        context = RepeatAppApplication.getContext();
        SendServer.knowAccessPoint(context);

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        // Events that report an error are dropped without any server request.
        if (event != null && !event.hasError()) {
            int transition = event.getGeofenceTransition();
            // Any other transition type, such as dwell, is ignored.
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                final List<Geofence> triggeringGeofences = event.getTriggeringGeofences();

                //複数のジオフェンスを同時に登録しているから複数出会った場合にも考慮しなくてはならない。
                for (Geofence geofence : triggeringGeofences) {
                    String geo_key = geofence.getRequestId();

                    postData.put("c", geo_key);

                    sendServer = new SendServer( context, context.getString(R.string.xml_geofence_push), postData);
                    HashMap<String, String> responseMap = sendServer.getGeofenceResult();

                    //通知などの画面処理
                    if (responseMap.size() > 0) {
                        String result = responseMap.get("result");
                        String message = responseMap.get("msg");
                        String geo_index = responseMap.get("geo_index");
                        String colors = responseMap.get("color");
                        String is_notification = responseMap.get("is_notification");

                        // Both conditions are required: result "0" with is_notification "0" sends
                        // no broadcast.
                        if (result != null && result.equals("0") && is_notification != null && is_notification.equals("1")) {    //成功の場合
                            Intent geoIntent = new Intent(context, GeofenceReceiver.class);
                            try {
                                JSONObject jsonData = new JSONObject();
                                // "colors" and "msg" are added only when non-empty, and "msg"
                                // carries the server's geo_index, not its msg field.
                                jsonData.put("action", "UPDATE_STATUS");

                                //JSON設定
                                if (colors != null && !colors.equals("")) {
                                    jsonData.put("colors", colors);
                                }

                                if (geo_index != null && !geo_index.equals("")) {
                                    jsonData.put("msg", geo_index);
                                }

                                // If the server sent no "msg", a null value here leaves no "alert"
                                // key in the JSON.
                                jsonData.put("alert", message);
                                jsonData.put("sound", "ra.mp3");

                                Log.v("jsonData.toString()", jsonData.toString());

                                geoIntent.putExtra("com.parse.Data", jsonData.toString());

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }

                            // If building the JSON threw, the broadcast is still sent, but without
                            // the extra.
                            sendBroadcast(geoIntent);
                        }
                    }


                }
            }
        }
    }
}
