/*
 * Re-registers geofences from a locally stored list as a WorkManager job. doWork checks Google
 * Play services and fine-location permission, asking WorkManager to retry when either is missing,
 * then calls addGeofence. addGeofence clears the fences attached to the shared broadcast
 * PendingIntent and parses the stored text into GeofencingData entries. It builds one circular
 * enter/exit fence per usable entry with a 24-hour expiry and registers them all in one request
 * against that same PendingIntent, which targets GeofencingBroadcastReceiver. The static
 * getPendingIntent and removeGeofences need no worker instance, so other code can call them to
 * clear the registration.
 */
package k.k.maruichi.Maruichi.services;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.RepeatAppApplication;
import k.k.maruichi.Maruichi.xmlclass.GeofencingData;
import k.k.maruichi.Maruichi.xmlclass.GeofencingList;

public class GeofencingSettingJobService extends Worker {
    public static final String TAG = "repeatapp_geofencing_setting_job_Service_tag";
    /**
     * Always the application context, not the one passed to the constructor.
     */
    private final Context context = RepeatAppApplication.getContext();

    // Geofence Request定義
    private GeofencingRequest geoFencingRequest = null;

    //GooglePlayが利用できるか
    private Boolean servicesAvailable = false;

    //ジオフェンス
    private ArrayList<Geofence> geofences = null;

    public GeofencingSettingJobService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        // Kept in a field because addGeofence tests it again before doing anything.
        servicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;

        // Retry rather than failure, so WorkManager runs the job again later instead of dropping
        // it.
        if (!servicesAvailable) {
            //GooglePlayが利用できないのでRETRYにする
            return Result.retry();
        }

        //権限確認　//一応権限あるか確認する
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Result.retry();
        }

        // Success is returned once addGeofences has been issued; the Task it returns is not
        // awaited, so a registration that fails later is not reflected in this result.
        addGeofence();

        return Result.success();
    }

    //Geofenceをセットする
    private void addGeofence() {
        FileManager filemanager = new FileManager(context);
        if (servicesAvailable) {
            PendingIntent pendingIntent = getPendingIntent();

            // Both calls use the same PendingIntent (request code 0, same receiver), so fences
            // from earlier runs are cleared before the new set is added.
            removeGeofences(pendingIntent);

            GeofencingList geoList = null;

            if (filemanager.fileExists(context.getString(R.string.geo_list))) {
                // Only the first line is read; it holds comma-separated entries of
                // key/latitude/longitude/radius, e.g. "k1/35.68/139.76/100" gives key k1, latitude
                // 35.68, longitude 139.76 and radius 100 m.
                String geoString = filemanager.getStringToText(context.getString(R.string.geo_list)).get(0);
                if (geoString != null && !geoString.equals("")) {
                    geoList = new GeofencingList();
                    String[] splitGeoArray = geoString.split(",");
                    for (String splitGeoString : splitGeoArray) {
                        GeofencingData geofencingData = new GeofencingData();
                        String[] splitGeoData = splitGeoString.split("/");
                        // Entries that don't split into exactly four parts, such as
                        // "k1/35.68/139.76", are skipped silently.
                        if (splitGeoData.length == 4) {
                            geofencingData.setGeo_key(splitGeoData[0]);
                            geofencingData.setGeo_latitude(splitGeoData[1]);
                            geofencingData.setGeo_longitude(splitGeoData[2]);
                            geofencingData.setGeo_radius(splitGeoData[3]);
                            geoList.setGeofencing_data(geofencingData);
                        }
                    }
                }
            }

            // When the file is missing or its line is empty, geoList stays null and nothing is
            // added, but the removal above has already run, so no fences remain.
            if (geoList != null && geoList.size() > 0) {
                geofences = new ArrayList<>();

                //受け取ったデータの分だけFenceを作成する
                for (GeofencingData geofence : geoList.getGeofencing_data()) {

                    // Blank latitude, longitude or radius skips the entry; non-numeric text is not
                    // caught, so the parse calls throw out of doWork.
                    if (geofence != null && !geofence.getGeo_latitude().trim().isEmpty()
                            && !geofence.getGeo_longitude().trim().isEmpty()
                            && !geofence.getGeo_radius().trim().isEmpty()) {

                        final double lat = Double.parseDouble(geofence.getGeo_latitude());
                        final double lng = Double.parseDouble(geofence.getGeo_longitude());
                        final float radius = Float.parseFloat(geofence.getGeo_radius());
                        final Geofence.Builder geoFence = new Geofence.Builder();

                        // The key becomes the request id, which is what the receiver later gets
                        // back from getRequestId to tell the fences apart.
                        geoFence.setRequestId(geofence.getGeo_key())
                                .setCircularRegion(lat, lng, radius)
                                .setExpirationDuration(GEOFENCE_EXPIRATION_IN_MILLISECONDS)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);

                        geofences.add(geoFence.build());
                    }
                }

                //GeofenceのRequest確認
                if (geofences != null && !geofences.isEmpty()) {
                    final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                    // With DWELL as the initial trigger, a device already inside a fence at
                    // registration is not reported as entering it.
                    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
                    builder.addGeofences(geofences);
                    geoFencingRequest = builder.build();

                    //権限
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
                    geofencingClient.addGeofences(geoFencingRequest, pendingIntent);
                }
            }
        }
    }

    /**
     * 登録されている場所をすべて削除
     */
    public static void removeGeofences(PendingIntent pendingIntent) {
        // Fences are matched by the PendingIntent from getPendingIntent, so this clears whatever
        // addGeofence registered in any earlier run.
        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(RepeatAppApplication.getContext());
        geofencingClient.removeGeofences(getPendingIntent());
    }

    public static PendingIntent getPendingIntent() {
        Context context = RepeatAppApplication.getContext();
        Intent intent = new Intent(context, GeofencingBroadcastReceiver.class);
        // The same component, request code and FLAG_UPDATE_CURRENT give an equal PendingIntent on
        // every call, which is what lets removal match fences added earlier.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static final long GEOFENCE_EXPIRATION_IN_HOURS = 24;
    /**
     * 24 × 3,600,000 ms = 86,400,000 ms.
     */
    private static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS = GEOFENCE_EXPIRATION_IN_HOURS * DateUtils.HOUR_IN_MILLIS;
}
