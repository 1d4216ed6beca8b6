/*
 * Logs package install, update and removal broadcasts. When this app's own package is fully
 * removed, it schedules its files directory for deletion.
 */
package k.k.maruichi.Maruichi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PackageReceiver extends BroadcastReceiver {
    private static final String TAG = "PackageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        //パッケージをインストールした場合
        if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())){
            // EXTRA_REPLACING false marks a fresh install rather than an update.
            if(!intent.getExtras().getBoolean(Intent.EXTRA_REPLACING)){
                Log.d(TAG, "インストール");
            }
        }

        //パッケージを更新・削除する場合
        if(Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())){

            //データを削除して置き換える場合
            if(intent.getExtras().getBoolean(Intent.EXTRA_DATA_REMOVED) && intent.getExtras().getBoolean(Intent.EXTRA_REPLACING)){
                // Replacing with data removed versus kept separates these two REMOVED cases.
                Log.d(TAG, "アップデートのアンインストール");
            }
            //データを残して置き換える場合（＝更新）
            if(!intent.getExtras().getBoolean(Intent.EXTRA_DATA_REMOVED) && intent.getExtras().getBoolean(Intent.EXTRA_REPLACING)) {
                Log.d(TAG, "更新");
            }
        }

        //パッケージをアンインストールした場合
        if(Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction()) && intent.getData() != null
                && context.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
            Log.d(TAG, "アンインストール");
            // deleteOnExit only schedules deletion for normal VM exit, so nothing is deleted
            // before the check below runs.
            context.getFilesDir().deleteOnExit();
            if(!context.getFilesDir().getParentFile().exists()){
                Log.d(TAG, "アプリフォルダ 削除完了");
            }
        }
    }

}
