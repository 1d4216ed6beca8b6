/*
 * Runs app-wide setup when the process starts. It creates the notification channel that
 * GeofenceReceiver posts to, if that channel is absent. It also turns cookie acceptance on, stores
 * the application context for getContext, and calls DBHelper.dropXML. Failures in the database
 * step are logged and do not stop startup.
 */
package k.k.maruichi.Maruichi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.multidex.MultiDexApplication;

public class RepeatAppApplication extends MultiDexApplication {

    //システム全体で使えるコンテキスト
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        //NotificationChannel生成
        final String channelId = getString(R.string.default_notification_channel_id);
        final String channelName = getString(R.string.default_notification_channel_name);
        final NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // The channel is created only when missing, so an existing channel is left as it is.
        if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
            final NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Notification Channel for " + channelName);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        //Cookieを有効化
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager.getInstance().setAcceptCookie(true);

        //システム全体で使えるコンテキスト
        context = getApplicationContext();

        try{
            //XMLマスターの初期化
            DBHelper dbh = new DBHelper(context);
            // Any exception from this step is only logged.
            dbh.dropXML();
            dbh.close();
        }catch(Exception e){
            Log.d("app startup", e.toString());
        }

    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

}
