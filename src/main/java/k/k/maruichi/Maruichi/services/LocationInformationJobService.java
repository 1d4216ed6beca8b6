/*
 * Starts continuous fused location updates as a WorkManager job. doWork checks Google Play
 * services and fine-location permission (retrying otherwise) and builds a high-accuracy request.
 * It then hands the requestLocationUpdates call to the main thread through a Handler and returns
 * success without waiting. The LocationCallback is static and shared across worker runs, so the
 * static removeLocationUpdates can stop the updates later by passing the same callback.
 */
package k.k.maruichi.Maruichi.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import k.k.maruichi.Maruichi.RepeatAppApplication;

public class LocationInformationJobService extends Worker {
    public static final String TAG = "repeatapp_location_information_job_service_tag";
    private final Context context;

    //GooglePlayが利用できるか
    private Boolean servicesAvailable = false;

    //locationリクエスト
    private FusedLocationProviderClient locationClient = null;

    //ジオロケーションリスナーのパラメータ
    private LocationRequest locationRequest = null;
    private final float DISPLACEMENT = 25;              //最小移動距離(m) これ以上の移動があった場合に更新
    private final long FAST_INTERVAL = 10000;        //最速更新間隔(ミリ秒)
    private final long INTERVAL = 60 * 3 * 1000;        //更新間隔(ミリ秒)  3min

    /**
     * 位置情報の更新要求を投げるためのハンドラ
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 登録した位置情報の更新コールバック (停止のときに同じものを渡す)
     */
    private static LocationCallback locationCallback = null;

    public LocationInformationJobService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // The constructor's context argument is not kept; the application context is used instead.
        this.context = RepeatAppApplication.getContext();
        servicesAvailable = false;
        locationClient = null;
        locationRequest = null;
    }

    @NonNull
    @Override
    public Result doWork() {

        servicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;

        if (!servicesAvailable) {
            //GooglePlayが利用できないのでRETRYにする
            return Result.retry();
        }

        //権限確認　//一応権限あるか確認する
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Result.retry();
        }

        //LOCATION行うrequestの設定
        if (locationRequest == null) {
            locationRequest = LocationRequest.create()
                    .setInterval(INTERVAL)           // 3分
                    .setFastestInterval(FAST_INTERVAL)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setSmallestDisplacement(DISPLACEMENT); // 25m
        }

        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
        }

        // The thread only posts to the main Handler, so doWork returns at once and the request
        // itself happens afterwards on the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //ハンドラ経由で実行する
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //権限確認　//一応権限あるか確認する
                            if (ActivityCompat.checkSelfPermission(context,
                                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                // A missing permission at this later point ends the attempt
                                // silently; doWork has already reported success.
                                return;
                            }
                            // 登録するコールバックは一つ (同じものの要求は前の要求に代わる)
                            if (locationCallback == null) {
                                locationCallback = new LocationCallback() {
                                    @Override
                                    public void onLocationResult(LocationResult locationResult) {
                                        super.onLocationResult(locationResult);

                                        locationResult.getLastLocation();
                                    }
                                };
                            }
                            // With a null Looper the callbacks arrive on the calling thread's
                            // looper, here the main thread.
                            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                        } catch (Exception e) {
                            // Failures are only logged; WorkManager has already been told the job
                            // succeeded.
                            Log.e("LocationInfomationJob", "requestLocationUpdates failed.");
                        }
                    }
                });
            }
        });
        thread.start();

        // Returned before the location request is actually made.
        return Result.success();
    }

    /**
     * 位置情報の更新停止を要求する
     */
    public static void removeLocationUpdates() {

        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(RepeatAppApplication.getContext());

        // The null check makes repeated calls harmless, and clearing the field lets the next
        // doWork create a fresh callback.
        if (locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
    }
}
