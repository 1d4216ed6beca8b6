/*
 * Starts activity-recognition updates from Google Play services every 30 seconds, delivered to
 * ReceiveActivityIntentService, and publishes the saved geofence list and a low-battery flag
 * through public static fields. onStartCommand does this setup at most once while a client is
 * active, guarded by servicesAvailable, activityClient and inProgress. onDestroy undoes the setup,
 * so a later start can set it up again.
 */
package k.k.maruichi.Maruichi.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;

import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.RepeatAppApplication;
import k.k.maruichi.Maruichi.xmlclass.GeofencingData;
import k.k.maruichi.Maruichi.xmlclass.GeofencingList;

public class ActivityRecognitionService extends Service {
	/**
	 * Static fields shared with other components; movingCount and stayCount are not changed in
	 * this class.
	 */
	public static GeofencingList geoList;
	public static Boolean okayBattery = true;
	public static int movingCount = 0;
	public static int stayCount = 0;
	
	private Context context = RepeatAppApplication.getContext();
	private ActivityRecognitionClient activityClient = null;

	private PendingIntent callbackIntent = null;
	private Boolean servicesAvailable = false;
	private Boolean inProgress = false;
	private FileManager filemanager = null;
	private final long DETECTION_INTERVAL = 30000;

	@Override
	public void onCreate() {
		super.onCreate();
		context = RepeatAppApplication.getContext();
		inProgress = false;
		// Play services availability is checked once per service instance; if it is unavailable,
		// onStartCommand does no setup.
		servicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) ==
                ConnectionResult.SUCCESS;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		context = RepeatAppApplication.getContext();
		if(this.servicesAvailable && this.activityClient == null && !inProgress){
			if(filemanager == null){
				filemanager = new FileManager(context);
			}
			
			if(filemanager.fileExists(context.getString(R.string.geo_list))){
				// Only the file's first line is read. It holds comma-separated records
				// "key/latitude/longitude/radius", so "A/35.1/139.2/100,B/35.2/139.3/50" yields
				// two entries. A record with fewer than four parts throws and is skipped by the
				// catch. If the line is empty, the previous geoList is kept.
				String gl = filemanager.getStringToText(context.getString(R.string.geo_list)).get(0);
				
				if(gl != null && !gl.equals("")){
					geoList =  new GeofencingList();
					for(String s: gl.split(",")){
						try{
							GeofencingData data =  new GeofencingData();
							String[] geo_data = s.split("/");
							data.setGeo_key(geo_data[0]);
							data.setGeo_latitude(geo_data[1]);
							data.setGeo_longitude(geo_data[2]);
							data.setGeo_radius(geo_data[3]);
							geoList.setGeofencing_data(data);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
			
			if (this.activityClient == null){
			   	Intent intent1 = new Intent(context, ReceiveActivityIntentService.class);
			   	// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching existing
			   	// PendingIntent and replaces its extras.
			   	this.callbackIntent = PendingIntent.getService(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
				this.activityClient = ActivityRecognition.getClient(context);
				this.activityClient.requestActivityUpdates(this.DETECTION_INTERVAL, this.callbackIntent);
			}
			
			inProgress = true;
			
			//バッテリー残量を管理する
        	IntentFilter intentFilter = new IntentFilter();
        	intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        	intentFilter.addAction(Intent.ACTION_BATTERY_LOW);

            // Registered inside the guarded block, so it happens once per setup, matching the
            // single unregister in onDestroy.
            registerReceiver(BatteryReceiver, intentFilter);
		}
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onStartCommand again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		this.inProgress = false;
		if (this.servicesAvailable && this.activityClient != null) {
            try {
	            //行動認識の更新を止める
	            this.activityClient.removeActivityUpdates(this.callbackIntent);
	            //バッテリー残量を管理する
            	unregisterReceiver(this.BatteryReceiver);
			}catch(Exception e){
            	e.printStackTrace();
			}finally{
                // Cleared in finally so that, even if stopping updates or unregistering fails, the
                // next onStartCommand sees no client and sets up again.
                this.callbackIntent = null;
                this.activityClient = null;
            }
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private BroadcastReceiver BatteryReceiver = new BroadcastReceiver(){
		@Override
        public void onReceive(Context context, Intent intent) {
        	if(intent != null){
        		String action =  intent.getAction();
        		if(action != null){
        			// okayBattery becomes false on ACTION_BATTERY_LOW and true on
        			// ACTION_BATTERY_OKAY; it starts true.
        			okayBattery = !action.equals(Intent.ACTION_BATTERY_LOW);
        		}
        	}
        }
	};
}
