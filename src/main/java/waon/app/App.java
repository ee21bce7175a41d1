/*
 * Starts the app: binds the FeliCa and FSC services, then runs startup work on one background
 * worker thread. That work checks and rebuilds the local definition files, checks device support,
 * and routes to the member, service or top screen. Static fields hold state that other screens
 * share: the context, root layout, worker thread, bound services and the pending trade auth code.
 * Two exceptions steer the worker. StopThreadException ends it, and RetryException restarts it
 * from resetModules. The service getters wait up to 500 ms on a lock that the connection callbacks
 * notify.
 */
package waon.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.felicanetworks.mfc.FSC;
import com.felicanetworks.mfc.Felica;

import java.util.Hashtable;

import app.area.AppState;
import app.area.AreaFileStore;
import app.area.CardRequestService;
import app.area.DisplayScreen;
import app.area.InputChecker;
import app.area.LoadingView;
import app.area.LoginDialog;
import app.area.MessageDialog;
import app.area.SessionManager;
import app.area.CipherUtil;
import app.area.SplashView;
import app.area.VersionUpdate;
import app.area.ViewSettings;
import app.charge.MemberScreen;
import app.charge.ServiceScreen;
import app.charge.WaonHistoryScreen;

public class App extends Activity {

    private static FrameLayout rootLayout;                  // ルートレイアウトを格納する領域
    /**
     * exitApp and runStartupSequence cast this to Activity, so it must hold an Activity whenever
     * those run.
     */
    static Context appContext;                              // コンテキスト（App未起動時はウィジェットが設定）
    /**
     * Only one worker is kept: onCreate and onRestart call stopWorker(true) before replacing it,
     * and exitApp compares the current thread against it.
     */
    private static Thread workerThread;                     // 前面ワーカースレッド
    private static Felica felicaService;                    // FeliCa共通サービス
    private static FSC fscService;                          // FSC共通サービス
    public static String appVersion = "1000";
    /**
     * BrowserHook fills this from the returned URI. exitApp and retry clear it, and onCreate drops
     * it if checkOptionalAlnum25 rejects it. resetModules leaves it alone, so a value set before
     * onRestart survives into runStartupCheck.
     */
    public static String tradeAuthCode;                     /* 決済認証コード */
    /**
     * Set true in onPause and back to false by resetModules at the start of each worker run.
     */
    public static boolean paused;                           // アクティビティが前面でないか否か
    /**
     * While false, runStartupSequence requires the com.felicanetworks.mfc package to be installed.
     */
    public static final boolean debugBuild = false;         /* デバッグフラグ */

    /**
     * Guards felicaService: getFelicaService waits on it and the connection callback notifies it.
     */
    private static Object felicaLock = new Object();         // FeliCa排他制御用
    private static Object fscLock = new Object();            // FSC排他制御用
    private ServiceConnection felicaConnection;
    private ServiceConnection fscConnection;

    // スレッド停止の例外
    public static class StopThreadException extends RuntimeException {
    }

    // リトライの例外
    public static class RetryException extends RuntimeException {
    }

    /**
     * On the worker thread the thrown exception unwinds every caller up to the catch in the
     * worker's run method, so no code after an exitApp call runs there. On any other thread the
     * call returns after stopWorker(false).
     */
    public static void exitApp() {
        tradeAuthCode = null;
        ((Activity)appContext).finish();
        if (Thread.currentThread() == workerThread) {
            throw new StopThreadException();                // ルーチンから脱出
        } else {
            stopWorker(false);                              // 前面ワーカースレッドを終了
        }
    }

    /**
     * Only the loop in the worker started by onCreate catches this. It calls AppState.shutdown and
     * reruns everything from resetModules.
     */
    public static void retry() {
        tradeAuthCode = null;
        throw new RetryException();                         // 起動イベント処理の先頭へリトライ
    }

    /**
     * With waitFinish, first polls until the worker is WAITING or TERMINATED. Only a WAITING
     * worker is interrupted and joined. In every case the reference is cleared, so a worker in
     * another state is dropped without being stopped.
     */
    public static void stopWorker(boolean waitFinish) {
        if (workerThread != null) {
            if (waitFinish == true) {
                waitForWorker();                            // ワーカースレッドの停止を待機
            }
            if (workerThread.getState() == Thread.State.WAITING) {
                workerThread.interrupt();                   // スレッドを中断
                try {
                    workerThread.join();                    // スレッドの終了を待機
                } catch (InterruptedException e) {
                }
            }
            workerThread = null;
        }
    }

    /* スレッドの停止を待機 */
    private static void waitForWorker() {
        // Polls every 100 ms and ignores interrupts. A worker in TIMED_WAITING keeps this loop
        // going until it leaves that state.
        if (workerThread != null) {
            while (workerThread.getState() != Thread.State.WAITING
                    && workerThread.getState() != Thread.State.TERMINATED) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Makes a single timed wait of up to 500 ms for onServiceConnected, so the caller can still
     * get null if the bind hasn't finished by then. An interrupt shows the error dialog and calls
     * exitApp.
     */
    public static FSC getFscService() {
        synchronized (fscLock) {
            if (fscService == null) {
                try {
                    fscLock.wait(500);
                } catch (InterruptedException e) {
                    new MessageDialog(16, "予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)").execute();
                    exitApp();
                }
            }
        }
        return fscService;
    }

    public static ServiceConnection createFscConnection() {

        ServiceConnection serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                /* FSCと結合完了時の処理 */
                synchronized(fscLock) {
                    // Keeps only the first binder instance and wakes one thread waiting in
                    // getFscService.
                    if (fscService == null) {
                        fscService = ((FSC.LocalBinder) service).getInstance();
                        fscLock.notify();
                    }
                }
            }

            // A disconnect leaves fscService set, so later getters still return the old instance.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                /* FSCと切断完了時の処理 */
            }
        };

        return serviceConnection;
    }

    /**
     * Same wait-and-return rule as getFscService, on felicaLock and felicaService.
     */
    public static Felica getFelicaService() {
        synchronized(felicaLock) {
            if (felicaService == null) {
                try {
                    felicaLock.wait(500);
                } catch (InterruptedException e) {
                    new MessageDialog(16, "予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)").execute();
                    exitApp();
                }
            }
        }
        return felicaService;
    }

    public static ServiceConnection createFelicaConnection() {

        ServiceConnection serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                /* Felicaとの結合完了時の処理 */
                synchronized(felicaLock) {
                    // Stores only the first instance and wakes one thread waiting in
                    // getFelicaService.
                    if (felicaService == null) {
                        felicaService = ((Felica.LocalBinder) service).getInstance();
                        felicaLock.notify();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                /* Felicaとの切断完了時の処理 */
            }
        };
        return serviceConnection;
    }

    public static FrameLayout getRootLayout() {
        return rootLayout;
    }

    // ボタン（戻るボタン）のイベント処理
    @Override
    public void onBackPressed() {

        // Back is handled only while the worker is parked in WAITING or TIMED_WAITING; at any
        // other time the press is ignored.
        if(isWorkerWaiting() == true) {

            // ワーカースレッド待機中

            if (DisplayScreen.waitingScreen != null) {
                // On API 31 and above, the three named screens get the default back behaviour, and
                // every other screen handles back itself. Below 31 the waiting screen always
                // handles it.
                if (Build.VERSION.SDK_INT >= 31) {
                    if (!"KMGZ00".equals(DisplayScreen.waitingScreen.screenName) &&
                            !"VerUp".equals(DisplayScreen.waitingScreen.screenName) &&
                            !"KMGZ08".equals(DisplayScreen.waitingScreen.screenName)) {
                        DisplayScreen.waitingScreen.onBackPressed();
                    } else {
                        super.onBackPressed();
                    }
                } else {
                    DisplayScreen.waitingScreen.onBackPressed();
                }
            }

            // When the top screen is busy, API 31 and above use the default back behaviour and
            // older releases call exitApp. From the UI thread, exitApp finishes the activity and
            // stops the worker without waiting.
            if (TopScreen.isBusy()) {
                if (Build.VERSION.SDK_INT >= 31) {
                    super.onBackPressed();
                } else {
                    exitApp();
                }
            }
        }
    }

    /**
     * Unlike stopWorker, this also counts TIMED_WAITING as waiting.
     */
    private boolean isWorkerWaiting() {
        if (workerThread != null) {
            if (workerThread.getState() == Thread.State.WAITING ||
                workerThread.getState() == Thread.State.TIMED_WAITING) {
                return true;
            }
        }
        return false;
    }

    /* 起動時の初期処理 */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The context and root layout must be set before the worker starts, because
        // runStartupSequence and the screens read them.
        appContext = this;
        rootLayout = new FrameLayout(appContext);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);

        // On API 31 and above, the pre-draw listener returns false until a top or waiting screen
        // exists, which keeps the system splash visible. Widget launches skip this and show
        // SplashView from the worker instead.
        if (Build.VERSION.SDK_INT >= 31) {
            /* Android12以上の場合、スプラッシュスクリーン表示時間を制御する。 */
            final View content = findViewById(android.R.id.content);
            String extra = this.getIntent().getStringExtra("extra");

            if (!"widget".equals(extra)) {
                /* ウィジェット以外からの起動の場合は本処理を実行 */
                content.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // Check whether a screen is ready.
                                if (TopScreen.instance != null || DisplayScreen.waitingScreen != null) {
                                    // The content is ready. Start drawing.
                                    content.getViewTreeObserver().removeOnPreDrawListener(this);
                                    return true;
                                } else {
                                    // The content is not ready. Suspend.
                                    return false;
                                }
                            }
                        });
            }
        }

        try {
            // Milliseconds are cut to whole seconds, for example 12345 ms becomes "12".
            InputChecker.setServerTime(Long.toString(System.currentTimeMillis()/1000));  // 開始時刻を設定
            if (InputChecker.checkOptionalAlnum25(tradeAuthCode) == false) {      // 決済認証コードの有効性チェック
                tradeAuthCode = null;                               // 無効の場合は NULLを設定
            }

            /* Felicaサービスの初回のバインド処理を実行 */
            felicaService = null;
            felicaConnection = createFelicaConnection();
            Intent initIntent = new Intent(this, Felica.class);
            bindService(initIntent, felicaConnection, Context.BIND_AUTO_CREATE);

            /* FSCサービスの初回のバインド処理を実行 */
            fscService = null;
            fscConnection = createFscConnection();
            initIntent = new Intent(appContext, FSC.class);
            bindService(initIntent, fscConnection, Context.BIND_AUTO_CREATE);

            // Waits for any earlier worker to park or finish before a new one replaces it.
            stopWorker(true);       // ワーカースレッドの停止を待機
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A normal return or StopThreadException ends the loop. RetryException shuts
                    // down AppState and starts again from resetModules. Any other exception
                    // escapes and ends the thread.
                    while (true) {
                        try {
                            resetModules();
                            DisplayScreen.initMetrics();  // サイズ情報を取得

                            runStartupSequence();               /* ** 起動時チェック処理の実行 ** */
                            break;
                        } catch (StopThreadException e) {
                            break;
                        } catch (RetryException e) {
                            AppState.shutdown();
                            continue;
                        }
                    }
                }
            });
            workerThread.start();
        } catch (Exception e) {
            /* 例外発生時の処理 */
            new MessageDialog(16,"予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)").execute();
        }
    }

    /**
     * Clears the static state of each module so that a retry or a browser return starts from a
     * fresh state.
     */
    private static void resetModules() {
        // 各モジュールを初期化します。

        BrowserHook.clearWaitingFlag();             // ブラウザからの復帰待ちフラグをクリア
        CardRequestService.clearCaches();           // カード要求
        MessageDialog.reset();                      // メッセージダイアログ
        DisplayScreen.reset();                      // 画面コントロール
        InputChecker.clearSession();
        LoginDialog.reset();                        // ログイン
        AreaFileStore.clearCaches();                // 定義ファイルとその他ファイル
        TopScreen.reset();
        AppState.reset();
        SessionManager.reset();
        paused = false;
    }

    // アプリの起動時の初期処理
    private static void runStartupSequence() {
        int rc;

        AreaFileStore.ensureCapacity(appContext);    // 共通のディレクトリが存在しない場合に作成
        // File 0 and file 6 use their own reset methods; files 1 to 5 fall through to resetFile.
        for (int idx = 0; idx <= 6; idx++) {
            if (AreaFileStore.fileExists(appContext, idx) != true) {    // ファイルが無い場合
                if (idx == 0) {                        // システムファイルの場合
                    AreaFileStore.resetDefinitions(appContext);      // 既定ファイル展開
                    continue;
                } else if (idx == 6) {                 // 作業用ファイルの場合
                    AreaFileStore.resetFileFromAssets(appContext, idx);    // 作業用ファイルを新規作成
                    continue;
                }
            } else {                                        // ファイルがある場合
                // For files 1 to 6 an invalid file skips the version compare and drops to
                // resetFile. File 0 is never checked this way.
                if (idx != 0 && AreaFileStore.isFileValid(appContext, idx) != true) {   /* ファイル変更チェック */
                    /* 無効な場合は作り直す */
                } else {
                    String version1 = AreaFileStore.getDefinitionVersion(appContext, idx);
                    String version2 = AreaFileStore.readVersion(appContext, idx);
                    // The first character is dropped before parsing. For example, "30012" against
                    // "30015" gives 12 < 15, so the file is rebuilt; equal or higher values keep
                    // it.
                    int old = Integer.parseInt(version1.substring(1));
                    int nw = Integer.parseInt(version2.substring(1));
                    if (old >= nw) {                            // 展開済の定義ファイルバージョンが新しい場合
                        if (idx != 0) {                        // システムファイルでない場合
                            AreaFileStore.buildEntryIndex(appContext, idx);   // 項目インデックスを設定
                        }
                        continue;
                    } else {
                        if (idx == 0) {                        // システムファイルの場合
                            AreaFileStore.resetDefinitions(appContext);          // システムファイルを新規作成
                            continue;
                        } else if (idx == 6) {                 // 作業用ファイルの場合
                            AreaFileStore.resetFileFromAssets(appContext, idx);    // 作業用ファイルを新規作成
                            continue;
                        }
                    }
                }
            }
            // Reached for files 1 to 5 when missing, invalid or older, and for file 6 only when
            // invalid; file 0 always continues earlier.
            AreaFileStore.resetFile(appContext, idx);
        }

        // The mode comes from the definition defaults and is compared later against the card type
        // and in checkUpdates.
        InputChecker.mode = AreaFileStore.getItemDefault("EMM_FILE_TYPE");
        if (AreaFileStore.isBeforeCutoff(appContext, InputChecker.mode) ||
                AreaFileStore.isVersionCurrent(appContext, InputChecker.mode)) {
            AreaFileStore.resetDefinitions(appContext);
        }

        if (Build.VERSION.SDK_INT < 31) {
            /* Android12未満のときはLoadingViewを表示する。*/
            new LoadingView().show();
        } else {
            /* Android12以降の場合、ウィジェットからの起動の場合のみSplashViewを表示する。*/
            String extra = ((Activity)appContext).getIntent().getStringExtra("extra");
            if ("widget".equals(extra)) {
                new SplashView().show();
            }
        }

        // On the worker, exitApp throws, so a missing package ends startup here.
        if (debugBuild != true) {
            // MFCがインストールされているかどうかチェック
            try {
                getAppContext().getPackageManager().getPackageInfo("com.felicanetworks.mfc", 0);
            } catch (PackageManager.NameNotFoundException e) {
                MessageDialog message = new MessageDialog(16, AreaFileStore.getLabeledItem("MSG_KMMZ3G"));
                message.execute();  // メッセージを表示して処理完了を待機
                exitApp();
            }
        }

        // 端末必要機能・コンポーネントの有無チェック
        AppState.detectFeatures(appContext);

         // 端末の対応可否判定（端末非対応の場合エラーメッセージを表示し、アプリケーションを終了する。）
        rc = AppState.getSupportStatus();
        // A status of 2 or 3 has its own message and any other nonzero status shares one; all of
        // them end the app.
        if (rc != 0) {
          DisplayScreen screen;
          if (rc == 2) {
              screen = new MessageDialog(16, AreaFileStore.getLabeledItem("MSG_KMMZ3E"));
          } else if (rc == 3) {
              screen = new MessageDialog(16, AreaFileStore.getLabeledItem("MSG_KMMZ2O"));
          } else {
              screen = new MessageDialog(16, AreaFileStore.getLabeledItem("MSG_KMMZ32"));
          }
          screen.execute();
          exitApp();
        }

        runStartupCheck();
    }

    /* 起動時一連のチェック処理 */
    public static void runStartupCheck() {
        int appStatus;

        appStatus = AppState.refreshState(false);

        AppState.clearStatus();

        if (AppState.STATE_NO_AREA == appStatus) {

            restoreOnetimePassword();     // ワンタイムパスの復帰処理

        } else if (AppState.STATE_NOT_USABLE == appStatus) {

            exitApp();

        } else {

            // The return matters only for a caller off the worker thread, where exitApp doesn't
            // throw.
            if (!InputChecker.checkCardStatus()) {
                exitApp();
                return;
            }

            boolean isInit = InputChecker.checkStatusBit(1);
            boolean isStaff = InputChecker.checkStatusBit(2);
            String jmbNo = AppState.jmbNo;

            // The regular path needs status bits 1 and 2 clear and a member number other than all
            // zeros; anything else falls to checkUpdates(true, false).
            if (!isInit && !isStaff && !jmbNo.equals("0000000000000000")) {
                // Card type "01" expects mode "02" and any other type expects "03"; a mismatch
                // resets all files.
                String expectedType = AppState.cardType.equals("01") ? "02" : "03";
                if (!InputChecker.mode.equals(expectedType)) {
                    AreaFileStore.resetAllFiles(appContext);
                }

                /* 既定バージョンまたは種別の異なるファイルがある場合は更新確認を行う */
                boolean needsUpdate = false;
                // Files 0 to 5 are checked. For example, "30500" gives the type "05", which isn't
                // 02 or 03, so an update check runs. "30000" is the value checkUpdates substitutes
                // for a missing version.
                for (int i = 0; i <= 5; i++) {
                    String version = AreaFileStore.getDefinitionVersion(appContext, i);
                    if (version != null) {
                        String versionType = version.substring(1, 3);
                        if ("30000".equals(version) || !"02".equals(versionType) && !"03".equals(versionType)) {
                            needsUpdate = true;
                            break;
                        }
                    }
                }
                if (needsUpdate) {
                    // With flagStartup false, checkUpdates returns after updating instead of
                    // showing the service and top screens.
                    checkUpdates(false, false);
                }

                if (!InputChecker.checkRegistrationState()) {
                    new MemberScreen("LEAVE").execute();
                    return;
                }
                InputChecker.resetState();
                InputChecker.sendPointInquiry(false);

                /* 端末再設定からの復帰フラグをOFFにする */
                AreaFileStore.setWorkAreaItem(appContext, "KISHUHEN_ONETIMEPWD", "         ", 9);

                // The pending code is sent only when non-empty and while status bit 0 is clear.
                if (tradeAuthCode != null && tradeAuthCode.length() != 0 && !InputChecker.checkStatusBit(0)) {
                    InputChecker.sendTradeAuth(tradeAuthCode);
                }

                // TOP画面を表示
                new TopScreen().runLoop();
                return;
            }
            checkUpdates(true, false);     /* ＊＊ 初期更新確認処理 ＊＊ */
        }
    }

    /**
     * Sends the local file versions in request "21110", applies the returned definitions, app
     * update or images, and exits the app on any failure. With flagStartup it then shows the
     * service screen and the top screen.
     */
    public static void checkUpdates(boolean flagStartup, boolean flagForce) {

        if (flagStartup) {
            if (tradeAuthCode != null && tradeAuthCode.length() != 0) {
                InputChecker.showError("KMMZ57");
            }
        }

        boolean isAllUpToDate = true;
        final String DEFAULT_VERSION = "30000";

        /* 起動時更新処理 */
        /* 現在のバージョン取得 */
        String[] tekiyoVer = new String[7];
        // A missing version is sent as "30000".
        for (int i = 0; i < 7; i++) {
            String defver = AreaFileStore.getDefinitionVersion(appContext, i);
            if ( defver == null ) {
                defver = DEFAULT_VERSION;    // 取得できない場合は既定バージョン
            }
            tekiyoVer[i] = defver;
        }

        ViewSettings settings = new ViewSettings();
        settings.putValue("ini_ver", tekiyoVer[0]);
        settings.putValue("image_ver1", tekiyoVer[1]);
        settings.putValue("image_ver2", tekiyoVer[2]);
        settings.putValue("image_ver3", tekiyoVer[3]);
        settings.putValue("image_ver4", tekiyoVer[4]);
        settings.putValue("image_ver5", tekiyoVer[5]);
        settings.putValue("image_ver6", tekiyoVer[6]);

        settings.setPosition(0);
        settings.setActive(flagForce);
        settings.setVisible(false);

        String[] imgUrl = new String[5];

        // The body runs once; each inner break skips the remaining steps.
        do {
            int rc = CardRequestService.executeWithCheck("21110", settings);     // カード要求の実行
            if (rc == 0) {
                String softVerResult, iniFileInf;
                Hashtable<String, String> dataHash = CardRequestService.getLastResponse();
                softVerResult = dataHash.get("soft_ver_result");
                iniFileInf = dataHash.get("ini_file_inf");
                // Reads keys image1_dl_url to image5_dl_url; a missing key leaves null in that
                // slot.
                for (int i = 0; i < 5; i++) {
                    String key = "image" + (i + 1) + "_dl_url";
                    imgUrl[i] = dataHash.get(key);
                }

                // This failure doesn't break, but the loop still ends at the final break.
                if (softVerResult == null) {                     /* バージョン判定結果がない場合 */
                    new MessageDialog(10, AreaFileStore.getLabeledItem("MSG_KMMZ33")).execute();
                    isAllUpToDate = false;
                } else {
                    if (iniFileInf != null) {                  /* INIファイル情報がある場合は定義を更新する */
                        if (AreaFileStore.updateDefinitions(appContext, iniFileInf)) {
                            ; /* 処理継続 */
                        } else {
                            new MessageDialog(10, AreaFileStore.getLabeledItem("MSG_KMMZ33")).execute();
                            isAllUpToDate = false;
                            break;
                        }
                    }

                    // When the update flag is on, images are not applied in this pass.
                    if (VersionUpdate.isFlagOn(softVerResult)) {
                        /* アプリの更新処理を行う。*/
                        VersionUpdate.runUpdate();
                    } else {
                        /* イメージデータ更新 */
                        if (VersionUpdate.applyAll(imgUrl, flagForce) == false) {
                            isAllUpToDate = false;
                            break;
                        }
                    }
                }
            } else {
                isAllUpToDate = false;
                break;
            }
            break;
        } while (true);

        // On the worker, exitApp throws here, so the flag reset and screens below run only after a
        // fully successful update.
        if (isAllUpToDate == false){                        /* 正常系として処理が終了しない状態の時 */
            exitApp();                                      /* アプリを終了する */
        }

        AreaFileStore.setWorkAreaItem(appContext, "KISHUHEN_ONETIMEPWD", "         ", 9);            /* 端末再設定からの復帰フラグをOFFにする */
        if (flagStartup != true) {
            return;
        }

        // The service screen repeats until the mode is "02" or "03", with the cancel flag cleared
        // after each pass.
        do {
            new ServiceScreen("START").execute();       /* サービス画面の表示 */
            DisplayScreen.cancelled = false;
            if ("02".equals(InputChecker.mode)) {
                break;
            } else if ("03".equals(InputChecker.mode)) {
                break;
            }
        } while (true);

        new TopScreen().runLoop();
    }

    // ワンタイムパス復帰処理
    public static void restoreOnetimePassword() {
        // Nine spaces means no stored password. Any other value is decrypted with the AppState key
        // and IV, handed to CipherUtil, then cleared so it is used only once.
        String onetimePass = AreaFileStore.getWorkAreaItem(appContext, "KISHUHEN_ONETIMEPWD");   // ワンタイムパス読込

        if ("         ".equals(onetimePass) != true) {                                                                                  // ワンタイムパス読込のデータがスペースになっていない場合、処理を実行
            onetimePass = CipherUtil.decrypt(onetimePass, AppState.cipherKey, AppState.cipherIv); // ワンタイムパス復号化
            CipherUtil.setOnetimePassword(onetimePass);                                // ワンタイムパス設定
            AreaFileStore.setWorkAreaItem(appContext, "KISHUHEN_ONETIMEPWD", "         ", 9);                                    // ワンタイムパスクリア
        }
        // With a password now set, the member screen opens; without one, the initial update check
        // runs.
        if (CipherUtil.hasOnetimePassword() != true) {
            checkUpdates(true, false);      /* ＊＊ 初期更新確認処理 ＊＊ */

        } else {
            new MemberScreen("KMG412").execute();
        }
    }

    // 外部アプリ呼び出し処理
    public static void launchIntent(int intentType, String[] args) {
        Intent intent;

        switch(intentType) {
            case 1:                                         // ブラウザ起動
                String url = args[0];
                Uri webpage = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, webpage);

                // IntentでActivityを起動可能なアプリがあればIntentを発行する
                if (intent.resolveActivity(getAppContext().getPackageManager()) != null) {
                    getAppContext().startActivity(intent);
                } else {
                    new MessageDialog(11, AreaFileStore.getLabeledItem("MSG_KMMZ3R")).execute();
                }
                break;

            case 2:                                         // 更新メッセージ表示時：更新ブラウザ起動
                String googlePlayUrl;
                googlePlayUrl = AreaFileStore.getItemDefault("UPDATE_URL_ANDROID");
                Uri googlePlayUri = Uri.parse(googlePlayUrl);
                intent = new Intent(Intent.ACTION_VIEW, googlePlayUri);

                // IntentでActivityを起動可能なアプリがあればIntentを発行する
                if (intent.resolveActivity(getAppContext().getPackageManager()) != null) {
                    getAppContext().startActivity(intent);
                } else {
                    new MessageDialog(11, AreaFileStore.getLabeledItem("MSG_KMMZ3T")).execute();
                }

                break;

            case 3:                                         // 電話発信画面の起動
                Uri number = Uri.parse("tel:" + args[0]);
                intent = new Intent(Intent.ACTION_DIAL, number);

                // IntentでActivityを起動可能なアプリがあればIntentを発行する
                if (intent.resolveActivity(getAppContext().getPackageManager()) != null) {
                    getAppContext().startActivity(intent);
                } else {
                    new MessageDialog(11, AreaFileStore.getLabeledItem("MSG_KMMZ3S")).execute();
                }

                break;
        }
    }

    /* ブラウザから復帰するときも呼ばれる */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only a return through BrowserHook restarts startup. resetModules inside the new worker
        // clears the flag again.
        if (BrowserHook.waitingForAuth == true) {
            stopWorker(true);       // ワーカースレッドの停止を待機
            // Unlike the onCreate worker, this one runs the sequence once and has no retry loop.
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        resetModules();
                        DisplayScreen.initMetrics();        // サイズ情報を取得
                        runStartupSequence();
                    } catch (StopThreadException e) {
                        return;
                    }
                }
            });
            workerThread.start();
        }
    }

    @Override
    public void onDestroy() {
        /* 終了時のイベント処理 */
        AppState.shutdown();

        unbindService(fscConnection);       /* FSCサービスの切断処理 */
        fscService = null;
        unbindService(felicaConnection);   /* Felicaサービスの切断処理 */
        felicaService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The flag is set for every pause. A history screen also has its worker cancelled and the
        // session suspended.
        paused = true;
        if (DisplayScreen.waitingScreen instanceof WaonHistoryScreen) {
            WaonHistoryScreen screen;
            screen = (WaonHistoryScreen)DisplayScreen.waitingScreen;
            screen.cancelWorker();
            SessionManager.suspend();
        }
    }
}
