/*
 * Registers geofences from the in-memory list ActivityRecognitionService.geoList, with hits
 * delivered to ReceiveLocationIntentService through a service PendingIntent. onCreate checks
 * Google Play services once per service instance. onStartCommand registers only when those
 * services were available and no registration has been made yet. The inProgress flag makes
 * repeated start commands no-ops until onDestroy resets it, so stopping and starting the service
 * registers the fences again.
 */
package k.k.maruichi.Maruichi.services;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.format.DateUtils;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import k.k.maruichi.Maruichi.RepeatAppApplication;
import k.k.maruichi.Maruichi.xmlclass.GeofencingData;
import k.k.maruichi.Maruichi.xmlclass.GeofencingList;

public class LocationInformationService extends Service {
    /**
     * Reassigned in onCreate; used for the geofencing client while the service itself is used for
     * the PendingIntent and permission checks.
     */
    private Context context = RepeatAppApplication.getContext();

    // Geofence Request定義
    private GeofencingRequest geoFencingRequest = null;

    //GooglePlayが利用できるか　?立ち上がっているか
    private Boolean servicesAvailable = false;
    /**
     * Set once the first registration attempt has been made.
     */
    private Boolean inProgress = false;

    //ジオフェンス
    private ArrayList<Geofence> geofences = null;

    //---------------------------------------------------------------------------------
    // サービスが起動した時
    //---------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        context = RepeatAppApplication.getContext();

        inProgress = false;
        // Checked only here; if Play services become available later, nothing is registered until
        // the service is recreated.
        servicesAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
    }

    //---------------------------------------------------------------------------------
    // サービスが停止した時
    //---------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        inProgress = false;
        super.onDestroy();
    }

    //---------------------------------------------------------------------------------
    // サービスが開始したとき
    //---------------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Geofence設定
        if (servicesAvailable && !inProgress ) {

            //位置連動権限ない場合は何もできん。
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // inProgress stays false, so a later start command after the permission is granted
                // tries again.
                return Service.START_STICKY_COMPATIBILITY;
            }

            addGeofence();
            // Set even when the list was empty and nothing was registered, so later start commands
            // won't retry until the service is destroyed.
            inProgress = true;

        }

        // START_STICKY lets the system recreate the service after it is killed; onCreate then runs
        // again and resets inProgress.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service only works through start commands and refuses binding.
        return null;
    }

    //Geofenceをセットする
    private void addGeofence() {
        if (servicesAvailable) {
            // Request code 0 and FLAG_UPDATE_CURRENT give an equal PendingIntent on every call, so
            // the removal below clears fences from earlier registrations.
            PendingIntent intent = PendingIntent.getService(this, 0,
                    new Intent(this, ReceiveLocationIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);

            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
            geofencingClient.removeGeofences(intent);

            // The list is shared static state from ActivityRecognitionService; if it is null or
            // empty, the fences were just removed and nothing replaces them.
            GeofencingList geoList = ActivityRecognitionService.geoList;

            if (geoList != null && geoList.size() > 0) {
                geofences = new ArrayList<>();

                //受け取ったデータの分だけFenceを作成する
                for (GeofencingData geofence : geoList.getGeofencing_data()) {

                    // Entries with a blank latitude, longitude or radius are skipped; non-numeric
                    // text would make the parse calls throw.
                    if (geofence != null && !geofence.getGeo_latitude().trim().equals("")
                            && !geofence.getGeo_longitude().trim().equals("") && !geofence.getGeo_radius().trim().equals("")) {

                        final double lat = Double.parseDouble(geofence.getGeo_latitude());
                        final double lng = Double.parseDouble(geofence.getGeo_longitude());
                        final float radius = Float.parseFloat(geofence.getGeo_radius());
                        final Geofence.Builder geoFence = new Geofence.Builder();

                        geoFence.setRequestId(geofence.getGeo_key())
                                .setCircularRegion(lat, lng, radius)
                                .setExpirationDuration(GEOFENCE_EXPIRATION_IN_MILLISECONDS)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);

                        geofences.add(geoFence.build());
                    }
                }

                //GeofenceのRequest確認
                if (geofences != null && geofences.size() > 0) {
                    final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                    // ENTER | EXIT as initial triggers makes each fence report immediately on
                    // registration, as an enter if the device is inside and an exit if it is
                    // outside.
                    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
                    builder.addGeofences(geofences);
                    geoFencingRequest = builder.build();

                    //権限
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    geofencingClient = LocationServices.getGeofencingClient(context);
                    geofencingClient.addGeofences(geoFencingRequest, intent);
                }
            }
        }
    }

    private static final long GEOFENCE_EXPIRATION_IN_HOURS = 24;
    /**
     * 24 × 3,600,000 ms = 86,400,000 ms.
     */
    private static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS = GEOFENCE_EXPIRATION_IN_HOURS * DateUtils.HOUR_IN_MILLIS;

    private final float DISPLACEMENT = 25;           //最小移動距離(m) これ以上の移動があった場合に更新
}
