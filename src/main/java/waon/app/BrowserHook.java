/*
 * Receives the browser's return intent, copies the trade auth code from its data into App, and
 * marks that the app is waiting for auth. It then starts App for a result and finishes once App
 * returns. App.onRestart reads the flag to rerun startup.
 */
package waon.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BrowserHook extends Activity {

    private final String authParamName = "trade_auth_code=";
    public static boolean waitingForAuth = false;

    public static void clearWaitingFlag() {
        waitingForAuth = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 戻ってきたIntentの決済認証コードを取り込む
        Intent intent = getIntent();
        String uriStr = intent.getDataString();
        if (uriStr != null) {
            int idx = uriStr.indexOf(authParamName);
            // Needs the parameter after position 0, and takes everything to the end of the string.
            // For example, data ending in trade_auth_code=AB12 gives "AB12".
            if (idx > 0) {
                App.tradeAuthCode = uriStr.substring(idx + authParamName.length());
            }
        }

        // 再開後の戻り処理を制御するために、ブラウザから復帰した旨を示すフラグをtrue にしておく
        waitingForAuth = true;

        // アプリを再開する
        startActivityForResult(new Intent(this, App.class), 0 );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 本Activityを終了する
        finish();
    }
}
