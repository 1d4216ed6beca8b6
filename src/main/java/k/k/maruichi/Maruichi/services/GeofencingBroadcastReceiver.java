/*
 * Reports geofence enter and exit events to a server and, when the server asks for it, forwards a
 * notification to GeofenceReceiver. onReceive hands each intent to a background AsyncTask, which
 * builds the POST parameters and sends one request per triggering geofence. For each reply with
 * result "0" and is_notification "1", the task broadcasts a JSON payload. The context, file
 * manager, parameter map and SendServer are instance fields that each run overwrites.
 */
package k.k.maruichi.Maruichi.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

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

public class GeofencingBroadcastReceiver extends BroadcastReceiver {
private static final String TAG = "GeofencingBroadcastReceiver";
	
	private final Handler handler = new Handler();
	private Context cntxt;
	private HashMap<String, String> postData;

	// サーバーへの接続と送受信
	private SendServer sendServer = null;
	
	// ファイル操作クラス
	private FileManager filemanager = null;
	
	/**
	 * Broadcast Intentがレシーバから送信されるときに呼び出される
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// NullPointerExceptionを回避するためnullチェック
		if (intent != null) {
			// The work, network requests included, runs in doInBackground, off the main thread.
			new EnterAndExitToGeofencingTask().execute(intent);
		}
	}
	
	/**
	 * GeofencingBroadcastReceiver Intentを受信時、ジオフェンスの出入りをサーバーへ送信する
	 */
	private class EnterAndExitToGeofencingTask extends AsyncTask<Intent, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Intent... intents) {
			cntxt = RepeatAppApplication.getContext();
			
			filemanager = new FileManager(cntxt);
			SendServer.knowAccessPoint(cntxt);
			
			// サーバー送信パラメータ
			postData = new HashMap<String, String>();
			postData.put("a", cntxt.getString(R.string.a));
			postData.put("b", cntxt.getString(R.string.b));
			// The member code "d" is sent only if the member-code file exists, and only its first
			// line is used.
			if(filemanager.fileExists(cntxt.getString(R.string.geo_member_code))){
				String mCode = filemanager.getStringToText(cntxt.getString(R.string.geo_member_code)).get(0);
				if(mCode != null){
					postData.put("d", mCode);
				}
			}
			postData.put("e", "b");
			postData.put("f", "a");
			
			
			GeofencingEvent event = GeofencingEvent.fromIntent(intents[0]);
			
			// A missing or failed event produces no request. Only enter and exit transitions are
			// reported; other kinds, such as dwell, are ignored.
			if(event != null && !event.hasError()){
				
				// トリガー発生時の遷移状態(エリア内に入った/出た状態)を取得
			   int transiton = event.getGeofenceTransition();
			   
			   // エリアに入った場合、またはエリアから出た場合に処理
			   if (transiton == Geofence.GEOFENCE_TRANSITION_EXIT ||
					   transiton == Geofence.GEOFENCE_TRANSITION_ENTER) {
				   List<Geofence> list = event.getTriggeringGeofences();
				    
				    for(Geofence g:list)
				    {
				    	String geoIndex = g.getRequestId();
				    	// The same map is reused, so "c" is overwritten for each geofence and each
				    	// request carries exactly one request id.
				    	postData.put("c", geoIndex);
				    	
				    	sendServer = new SendServer(cntxt,cntxt.getString(R.string.xml_geofence_push),postData);
				    	HashMap<String, String> geo_info = sendServer.getGeofenceResult();
				    	
				    	// An empty result map means no notification for this geofence.
				    	if(geo_info.size() > 0){
				    		
			    			String result = geo_info.get("result");
			    			String msg = geo_info.get("msg");
			    			String geo_index = geo_info.get("geo_index");
			    			String color = geo_info.get("color");
			    			String is_notification = geo_info.get("is_notification");
			    			
			    			if(result != null && result.equals("0") && is_notification != null && is_notification.equals("1")){
				    			// Create an explicit Intent.
			    				Intent intent = new Intent(cntxt, GeofenceReceiver.class);
		           				try {
		    						// The payload goes under the "com.parse.Data" extra, with the
		    						// server's geo_index stored under "msg" and its msg under
		    						// "alert". If building the JSON fails, the broadcast is still
		    						// sent, without that extra.
		    						JSONObject json = new JSONObject();
		    						json.put("action", "UPDATE_STATUS");
		 		                    if(color != null && !color.equals("")){
		 		                    	json.put("colors", color);
		 		                    }
		 		                    if(geo_index != null && !geo_index.equals("")){
		 		                    	json.put("msg", geo_index);
		 		                    }
		 		                    json.put("alert", msg);
	    							json.put("sound", "ra.mp3");
		            				intent.putExtra("com.parse.Data", json.toString());
	    				        } catch (JSONException e) {
	    				            e.printStackTrace();
	    				        }
		            			cntxt.sendBroadcast(intent);
				    		}

				    	}
				    }
			   			
			   }
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void notUsed) {
			
		}
	}
}
