/*
 * Handles activity-recognition results as an IntentService, on its background thread. Each intent
 * that carries a result starts or stops LocationInformationService according to the static flag
 * ActivityRecognitionService.okayBattery. DisplayToast is a Runnable meant to be posted to the
 * handler so a toast can be shown from that thread's looper.
 */
package k.k.maruichi.Maruichi.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import k.k.maruichi.Maruichi.RepeatAppApplication;

public class ReceiveActivityIntentService extends IntentService
{
    private String TAG = "ReceiveActivityIntentService";

    // コンテキスト
    private Context context = RepeatAppApplication.getContext();

    // ハンドラ
    private Handler handler = null;

    // トーストクラス
    private class DisplayToast implements Runnable {
        public String message = "";
        public DisplayToast(String msg) {
            message = msg;
        }
        @Override
        public void run() {
            Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
        }
    }

    public ReceiveActivityIntentService()
    {
        super("ReceiveActivityIntentService");
        context = RepeatAppApplication.getContext();
        // A no-argument Handler binds to the looper of the thread running this constructor.
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        context = RepeatAppApplication.getContext();

        // Intents without an activity-recognition result are ignored.
        if (ActivityRecognitionResult.hasResult(intent))
        {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();

            showStatus(mostProbableActivity.getConfidence(), mostProbableActivity.getType());

            //バッテリーに問題がなければ位置情報サービスを起動、そうでなければ停止
            if (ActivityRecognitionService.okayBattery) {
                // Repeated starts are harmless because the service's inProgress flag skips
                // re-registration; a stop runs its onDestroy, so the next start registers the
                // fences again.
                startService(new Intent(context, LocationInformationService.class));
            }else {
                stopService(new Intent(context, LocationInformationService.class));
            }
        }
    }

    private void showStatus(int confidence, int activityType)
    {
    }
}
