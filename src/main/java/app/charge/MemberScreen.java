/*
 * Builds and handles the member screens, one screen ID per instance. The constructor turns the
 * "START" and "LEAVE" aliases into screen IDs and calls the matching builder, which lays out
 * images, text, inputs and buttons. When a button is pressed, onSelect passes its ID to the
 * handler for the same screen ID. Handlers check input, send a numbered request through
 * CardRequestService and open a new MemberScreen for the next step. Each step is a new instance,
 * so values that must reach the next screen go through static fields, and the origin screen ID
 * travels through title and currentCode. onComplete is the Callback that stores the device-change
 * password which showMachineChange later decrypts.
 */
package app.charge;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import waon.app.App;
import waon.app.R;
import waon.app.TopScreen;

import app.area.AnimationScreen;
import app.area.AppState;
import app.area.AreaFileStore;
import app.area.Callback;
import app.area.CardRequestService;
import app.area.CipherUtil;
import app.area.DataRecord;
import app.area.DisplayScreen;
import app.area.InputChecker;
import app.area.LoginDialog;
import app.area.MessageDialog;
import app.area.ViewSettings;

/**
 * Implements Callback so onChangeClick can register the screen as the listener of its request;
 * onComplete is the only Callback method shown.
 */
public class MemberScreen extends DisplayScreen implements Callback
{
	//遷移元の画面ID
	public static String currentCode = "";
	/**
	 * Eight values read from input IDs 2 to 9 by onPersonalInfoInput. The static field carries
	 * them into the new KMGB11 instance, which shows them and then sends them with request 14110.
	 */
	private static String[] personalFields;
	/**
	 * Filled from the request 31110 response in onMainMenuClick: index 0 and 1 hold the limits
	 * before the change, 2 and 3 the limits after it. KMGL01 displays indexes 0, 2 and 3.
	 */
	private static String[] limitValues;
	/**
	 * Three strings from the request 16110 response: the value balance, then two point amounts.
	 * The KMG720 builder parses them with Integer.parseInt.
	 */
	private static String[] pointValues;
	/**
	 * Text downloaded from a configured URL by onMemberMenuClick or onReissueMenuClick. The "rule"
	 * screen then shows it as a label.
	 */
	private static String ruleText;
	/**
	 * Fixed six-slot array that onNameInputConfirm overwrites in place with input IDs 2 to 7. The
	 * KMG711 builder assigns this same array to cardFields rather than a copy.
	 */
	private static String[] cardInputs = new String[6];
	/**
	 * Birthday and phone number read by onBirthTelInput. They are passed to the KMGC01 or KMGC11
	 * builder, which stores them in birthTelValues for the password request.
	 */
	private static String[] birthTelFields;
	/**
	 * Set by showPasswordChange to the array it receives. onNewPasswordInput then sends it with
	 * request 19110, so it holds the birthday and phone number checked in the step before.
	 */
	private static String[] birthTelValues = new String[2];
	/**
	 * Filled by loadCampaignInfo on the KMGX00 instance. Button ID n on that screen opens the link
	 * of element n-1.
	 */
	List<DataRecord> campaigns = null;
	/**
	 * Assigned by showPersonalConfirm. On the same KMG711 instance, onOldCardConfirm sends its six
	 * entries as request 15110.
	 */
	private String[] cardFields = new String[6];
	/**
	 * Set by showPointLimit from pointValues and later passed to InputChecker.checkPointLimit by
	 * onBalanceConfirm on the same instance.
	 */
	private int[] pointCounts = new int[3];

	public MemberScreen(String code){
		// The superclass gets the raw code, before the alias mapping below.
		super(code);
		//画面IDの振り分け
		if(code == "START"){
			screenName = "KMGZ05";
		}else if(code == "LEAVE"){
			screenName = "KMGZ08";
		}else{
			screenName = code;
		}


		// Each test below compares against a different literal, so at most one builder runs for a
		// given screen ID. IDs with no test build nothing.
		if(screenName == "KMG100"){
			showWithdrawConfirm();
		}

		//完了ダイアログ
		if(screenName == "KMG101"){
			// Completion screens build no layout. They only run a MessageDialog of type 100 keyed
			// by the screen ID.
			new MessageDialog(100, screenName).execute();
		}

		if(screenName == "KMG102"){
			showRuleScreen();
		}

		//WAONパスワード変更
		if(screenName == "KMGB01"){
			showPasswordInput();
		}

		//WAONパスワード変更(完了画面)
		if(screenName == "KMGB02"){
			new MessageDialog(100, screenName).execute();
		}

		//ご本人さま情報変更
		if(screenName == "KMGB10"){
			showPersonalEdit();
		}

		//ご本人さま情報変更(確認画面)
		if(screenName == "KMGB11"){
			// The values come from the earlier KMGB10 instance through the static personalFields.
			showPersonalInfoConfirm(personalFields);
		}

		//ご本人さま情報変更(完了画面)
		if(screenName == "KMGB12"){
			new MessageDialog(100, screenName).execute();
		}

		//お客様メニュー
		if(screenName == "KMGZ05"){
			// The static MessageDialog message key is set before showMainMenu, which may open a
			// LoginDialog.
			MessageDialog.message = "KDFBZ4";
			showMainMenu();
		}

		if(screenName == "KMGZ08"){
			showLeaveScreen();
		}

		//会員メニュー
		if(screenName == "KMG410"){
			showMemberMenu();
		}

		//登録情報確認
		if(screenName == "KMG411"){
			showChangeCheck();
		}

		//機種変更反映用パスワード表示
		if(screenName == "KMG412"){
			showMachineChange();
		}

		//ご本人さま情報の確認
		if(screenName == "KMG413"){
			showPersonCheck();
		}

		//キャンペーン情報
		if(screenName == "KMGX00"){
			loadCampaignInfo();
		}

		//バージョン情報
		if(screenName == "KMGE00"){
			showVersionScreen();
		}


		//上限額変更
		if(screenName == "KMGL00"){
			showChangeRuleScreen();
		}

		//上限額変更(確認)
		if(screenName == "KMGL01"){
			showChangeLimitConfirm();
		}
		//上限額変更(完了画面)
		if(screenName == "KMGL02"){
			new MessageDialog(100, screenName).execute();
		}

		//カード再発行手続き
		if(screenName == "KMG700"){
			showReissueMenu();
		}

		//手続き前に氏名入力
		if(screenName == "KMG710"){
			showPersonalInput();
		}

		//再発行手続き(確認画面)
		if(screenName == "KMG711"){
			// cardInputs was filled by onNameInputConfirm on the KMG710 instance.
			showPersonalConfirm(cardInputs);
		}

		//再発行手続き(完了画面)
		if(screenName == "KMG712"){
			new MessageDialog(100, screenName).execute();
		}

		//残高確認
		if(screenName == "KMG720"){
			// pointValues was filled from the 16110 response in onReissueMenuClick.
			showPointLimit(pointValues);
		}

		//残高確認(完了画面)
		if(screenName == "KMG721"){
			new MessageDialog(100, screenName).execute();
		}


		//生年月日・電話番号入力
		if((screenName == "KMGC00") || (screenName == "KMGC10")){
			showBirthTelInput();
		}
		//WAONパスワード変更
		if((screenName == "KMGC01") || (screenName == "KMGC11")){
			// birthTelFields was filled on the KMGC00 or KMGC10 instance in the step before.
			showPasswordChange(birthTelFields);
		}
		//WAONパスワード変更完了
		if((screenName == "KMGC02") || (screenName == "KMGC12")){
			new MessageDialog(100, screenName).execute();
		}
		//ルール表示
		if(screenName == "rule"){
			// "rule" is opened by onMemberMenuClick and onReissueMenuClick after they have fetched
			// ruleText.
			showRuleText();
		}
	}

	//バージョン情報(KMGE00)
	private void showVersionScreen(){
		// Each add call returns the height it used, so adding it to margin places the next element
		// below. The same pattern is used in every builder.
		int margin = 0;
		// title holds the origin screen ID, which the caller set through setTitle before opening
		// this screen. KMGZ05 gets photo KDFBZ4, KMGZ10 gets KDFBZ6, and any other origin gets no
		// photo.
		currentCode = title;
		if(currentCode.equals("KMGZ05")){
			margin += addPhoto("KDFBZ4", 0, margin);
		}else if(currentCode.equals("KMGZ10")){
			margin += addPhoto("KDFBZ6", 0, margin);
		}
		margin += addImage("KDFSE0", 0, margin);
		margin += 25; // 間

		// For centering, the left offset is (content width - text width) / 2. For example, a width
		// of 320 and a text of 200 put the text at 120... rather at (320-200)/2 = 60.
		if("02".equals(InputChecker.mode)){//モバイルWAON
			int itemWidth = getContentWidthDp();
			String title = "\uff93\uff8a\uff9e\uff72\uff99WAON\uff8a\uff9e\uff70\uff7c\uff9e\uff6e\uff9d";
			int titleWidth = getTextWidth(title);
			margin += addText(title, (itemWidth-titleWidth)/2, margin);//中央に文字列を配置
		}else if("03".equals(InputChecker.mode)){//JMB WAON
			int itemWidth = getContentWidthDp();
			String title = "\uff93\uff8a\uff9e\uff72\uff99JMB WAON\uff8a\uff9e\uff70\uff7c\uff9e\uff6e\uff9d";
			int titleWidth = getTextWidth(title);
			margin += addText(title, (itemWidth-titleWidth)/2, margin);//中央に文字列を配置
		}else{
			//予期しないエラーのメッセージ表示後アプリケーションの利用を終了する
			InputChecker.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
		}
		{
			//バージョン文字列を表示する
			String verNum = "x02.26.02";
			int itemWidth = getContentWidthDp();
			int verWidth = getTextWidth(verNum);
			margin += addText(verNum, (itemWidth-verWidth)/2, margin);//中央にバージョン文字列を配置
		}
		// Menu button ID 0 is the only one onVersionResult handles; it cancels.
		addMenuButton(0, "KDFM00", "KDFM01", "");
		focusId = 0;
		setSoftKeyLabels("\uff92\uff86\uff6d\uff70","");
	}

	/**
	 * ＷＡＯＮ上限額変更ルール
	 *
	 */
	private void showChangeRuleScreen() {
		int margin = 0;
		margin += addPhoto("KDFBZ4", 0, margin);
		margin += addImage("KDFSL0", 0, margin);

		// The number of rule links comes from configuration as text. A value that is not numeric
		// makes Integer.parseInt throw NumberFormatException.
		int cntRule = Integer.parseInt(AreaFileStore.getItemDefault("WEB_BALANCE_MAX_CHNG_RULE_NUM"));
		for(int idx=0; idx<cntRule; idx++) {
			// Link IDs start at 3 because 0, 1 and 2 are taken by the menu and center buttons.
			// With a count of 2, rule 1 gets ID 3 and rule 2 gets ID 4, titled from keys ...TITLE1
			// and ...TITLE2. onChangeRuleLinkClick maps an ID back to its URL with selectId - 2.
			margin += addTextButton(3+idx, AreaFileStore.getItemDefault("WEB_BALANCE_MAX_CHNG_RULE_TITLE" + (idx+1)), 0, margin);
		}
		margin += 50; // 間

		// Center button ID 1 goes on to the KMGL01 confirmation. Center button ID 2 acts like the
		// back menu button ID 0.
		margin += addCenterButton(1, "KDFC06","KDFC07", "", getContentWidthDp()/2, margin);
		margin += 5; // 間
		margin += addCenterButton(2, "KDFC09","KDFC0A", "", getContentWidthDp()/2, margin);;
		addMenuButton(0, "KDFM0I", "KDFM0J", "");

		focusId = 1;
		setSoftKeyLabels("戻る", "");

	}

	/**
	 * WAON上限額変更(確認画面)
	 *
	 */
	private void showChangeLimitConfirm() {
		int margin = 0;
		margin += addPhoto("KDFBZ4", 0, margin);
		margin += addImage("KDFSL1", 0, margin);

		margin += 25; // 間

		margin += addText("現在WAON上限額", 0, margin);
		// The limits come from the static limitValues, which onMainMenuClick filled when this flow
		// started. formatThousands groups the digits before the yen suffix is added.
		margin += addText(InputChecker.formatThousands(limitValues[0]) + "円", 20, margin);

		margin += addText("変更後WAON上限額", 0, margin);
		margin += addText(InputChecker.formatThousands(limitValues[2]) + "円", 20, margin);

		margin += addText("変更後1回チャージ限度額", 0, margin);
		margin += addText(InputChecker.formatThousands(limitValues[3]) + "円", 20, margin);

		margin += 25; // 間

		margin += addCenterButton(1, "KDFCP0", "KDFCP1", "", getContentWidthDp()/2, margin);

		addMenuButton(0, "KDFM0I", "KDFM0J", "");

		focusId = 1;
		setSoftKeyLabels("戻る", "");
	}

	/* WAONキャンペーン Start */
	private void loadCampaignInfo() {
		// Remembering the origin lets the returned screen know where it was opened from.
		// onMainMenuClick sets title to KMGZ05 before opening this screen.
		currentCode = title;
		int margin = 0;
		margin += addPhoto("KDFBZ4", 0, margin);
		margin += addImage("KDFSX7", 0, margin);
		margin += 25; // 間

		campaigns = new ArrayList<DataRecord>();
		try {
			// The animation runs only while the RSS feed is downloaded and parsed, and stops
			// before any result is shown.
			AnimationScreen anime = new AnimationScreen();
			anime.show(0);

			// The feed URL and the maximum number of items both come from configuration.
			campaigns = CardRequestService.parseRssItems(AreaFileStore.getItemDefault("CAMPAIGN_INFO_URL"), AreaFileStore.getItemIntDefault("CAMPAIGN_INFO_DISP_LIMIT"));

			anime.stopTimer();

			// On a transport error, the top screen's telop is cleared and the return code is
			// turned into a message. A null message becomes "" before the dialog shows it. The
			// screen then finishes without building a list.
			if (CardRequestService.lastErrorCode != 0) {
				TopScreen.instance.setTelop(new ArrayList<DataRecord>());
				CardRequestService.errorMessage = null;
				CardRequestService.setErrorFromReturnCode(CardRequestService.lastErrorCode);
				if (CardRequestService.errorMessage == null) {
					CardRequestService.errorMessage = "";
				}
				new MessageDialog(10, CardRequestService.errorMessage).execute();
				finish();
				return;
			}
			// A nonzero feed status shows error KMMZ70 instead of a list.
			if (CardRequestService.rssStatus != 0) {
				TopScreen.instance.setTelop(new ArrayList<DataRecord>());
				InputChecker.showError("KMMZ70");
				finish();
				return;
			}
			// ニュースの一覧を表示する
			DateFormat rssFormat = CardRequestService.createDateFormat();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'年'M'月'd'日'", Locale.JAPAN);
			for (DataRecord record : campaigns) {
				// indexOf gives the item's zero-based position, so the first item's button gets ID
				// 1 and ID 0 stays with the back menu button. onCampaignClick reverses this with
				// selectId - 1.
				int index = campaigns.indexOf(record) + 1;
				String campaignTitle = record.getTitle();
				// DateFormat.parse throws ParseException on a date it cannot read. The catch below
				// handles that like any other failure.
				String date = dateFormat.format(rssFormat.parse(record.getDate()));
				String description = record.getDescription();
				margin += addWrappedText(date, 3, 0, margin);
				margin += addImage("KDFBZA", 0, margin);
				margin += addWrappedText(campaignTitle, 2, 0, margin);
				margin += addImage("KDFBZA", 0, margin);
				margin += addWrappedText(description, 3, 0, margin);
				margin += addCenterButton(index, "KDFCX7", "KDFCX7", "KDFCX7", 0, margin);
				// The two empty wrapped texts only add vertical space between items.
				margin += addWrappedText("", 3, 0, margin);
				margin += addWrappedText("", 3, 0, margin);
			}
			// On success, the same list also feeds the top screen's telop.
			TopScreen.instance.setTelop(campaigns);

		} catch (Exception e) {
			TopScreen.instance.setTelop(new ArrayList<DataRecord>());
			InputChecker.showError("KMMZ70");
			finish();
			return;
		}
		addMenuButton(0, "KDFM0I", "KDFM0J", "");

		focusId = 0;
		setSoftKeyLabels("戻る", "");
	}
	/* WAONキャンペーン End */

	/**
	 * お客様メニュー
	 *
	 */
	private void showMainMenu() {
		// If executeCharge returns true, the screen ends before the login dialog, and nothing is
		// built.
		if(InputChecker.executeCharge()){
			finish();
			return;
		}
		// The login dialog runs first, and its session result decides whether the menu is shown at
		// all.
		new LoginDialog("KMGZ05").execute();
		//セッションを取得できなかった場合
		if(!LoginDialog.hasSession()){
			finish();
			return;
		}

		addPhoto("KDFBZ4", 0, 0);
		// Menu IDs are handled in onMainMenuClick. ID 9 opens KMG102, and ID 0 cancels back to the
		// top.
		addMenuButton(7, "KDFMg1", "", "");	//キャンペーン情報
		addMenuButton(1, "KDFMg2", "", "");	//WAONパスワード変更
		addMenuButton(2, "KDFMg3", "", "");	//ご本人さま情報変更
		addMenuButton(3, "KDFMg4", "", "");	//会員メニュー
		addMenuButton(4, "KDFMg5", "", "");	//ご利用履歴
		addMenuButton(5, "KDFMg6", "", "");	//カード再発行手続き
		addMenuButton(6, "KDFMg7", "", "");	//上限額変更
		addMenuButton(8, "KDFMfU", "", "");	//バージョン情報
		addMenuButton(9, "KDFMfV", "", "");
		addMenuButton(0, "KDFM00", "", "");	//トップメニュー
		focusId = 1;
		setSoftKeyLabels("\uff92\uff86\uff6d\uff70","");
	}

	private void showLeaveScreen() {
		// currentCode is set to KMGZ08 here. onInquiryClick passes it on, so the KMG102 and KMG100
		// screens that follow pick their KMGZ08 header images.
		currentCode = screenName;

		addImage("KDFSZ8", 0, 0);
		addMenuButton(1, "KDFMi0", "KDFMi1", "");
		addMenuButton(0, "KDFMi3", "KDFMi4", "");
		focusId = 1;
		// Only the right soft key is labeled, with an end label; there is no back label.
		setSoftKeyLabels("","終了");
	}

	/**
	 * 取得したルール文の表示
	 *
	 */
	private void showRuleText() {
		// ruleText was set just before this screen was opened. It is shown as a single label in
		// style 3.
		addLabel(ruleText, 3, 0, 0);
		setSoftKeyLabels("戻る","");
	}

	/**
	 * 画面IDごとに選択されたボタンの処理を振り分ける
	 *
	 */
	@Override
	public void onSelect(int selectId) {

		// Selections go to the handler for the current screenName. Completion, rule and
		// KMG720-result screens have no handler, so their selections are ignored here.
		if(screenName == "KMG100"){
			onWithdrawConfirm(selectId);
		}

		if(screenName == "KMG102"){
			onStartResult(selectId);
		}

		//WAONパスワード変更
		if(screenName == "KMGB01"){
			onPasswordChangeResult(selectId);
		}

		//ご本人さま情報変更
		if(screenName == "KMGB10"){
			onPersonalInfoInput(selectId);
		}

		//ご本人さま情報変更(確認画面)
		if(screenName == "KMGB11"){
			onPersonalInfoConfirm(selectId);
		}

		//お客様メニュー
		if(screenName == "KMGZ05"){
			onMainMenuClick(selectId);
		}

		if(screenName == "KMGZ08"){
			onInquiryClick(selectId);
		}

		//会員メニュー
		if(screenName == "KMG410"){
			onMemberMenuClick(selectId);
		}

		//登録情報確認
		if(screenName == "KMG411"){
			onChangeClick(selectId);
		}

		//機種変更反映用パスワード表示
		if(screenName == "KMG412"){
			onLogoutClick(selectId);
		}

		//ご本人さま情報の確認
		if(screenName == "KMG413"){
			onRegisterClick(selectId);
		}

		//キャンペーン情報
		if(screenName == "KMGX00"){
			 onCampaignClick(selectId);
		}

		//バージョン情報
		if(screenName == "KMGE00") {
			onVersionResult(selectId);
		}

		//上限額変更ルール
		if(screenName == "KMGL00") {
			onChangeRuleLinkClick(selectId);
		}

		//上限額変更(確認)
		if(screenName == "KMGL01"){
			onLimitChangeConfirm(selectId);
		}

		//カード手続き
		if(screenName == "KMG700"){
			onReissueMenuClick(selectId);
		}
		//手続き前に氏名入力
		if(screenName == "KMG710"){
			onNameInputConfirm(selectId);
		}
		//再発行(確認画面)
		if(screenName == "KMG711"){
			onOldCardConfirm(selectId);
		}
		//残高確認(確認画面)
		if(screenName == "KMG720"){
			onBalanceConfirm(selectId);
		}


		//生年月日・電話番号入力
		if((screenName == "KMGC00") || (screenName == "KMGC10")){
			onBirthTelInput(selectId);
		}
		//WAONパスワード変更
		if((screenName == "KMGC01") || (screenName == "KMGC11")){
			onNewPasswordInput(selectId);
		}

	}


	/**
	 * KMG100のボタンの動作
	 *
	 * @param selectId Button or MenuButton ID
	 */
	private void onWithdrawConfirm(int selectId) {
		// Choosing ID 0 finishes the screen without returning, but ID 1 is tested separately, so
		// only one branch acts.
		if(selectId == 0 ){
			//見た目上は前の画面に戻る
			finish();
		}
		if(selectId == 1 ){
			//実処理START
			ViewSettings param = new ViewSettings();
			param.setPosition(0);
			param.setVisible(false);
			String mainNumber = null;

			// The withdrawal request number depends on the app mode: "02" sends 20110 and "03"
			// sends 20150. Any other mode ends the app.
			if("02".equals(InputChecker.mode)){
				mainNumber = "20110";
			}else if("03".equals(InputChecker.mode)){//(JMB WAON)
				mainNumber = "20150";
			}else{
				//予期しないエラーのメッセージ表示後アプリケーションの利用を終了する
				InputChecker.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			}

			// executeWithIcRead also reads the IC card. A result of 0 shows completion, -1
			// cancels, and -4 opens the LEAVE screen. Any other value returns and leaves this
			// screen as it is.
			int result = CardRequestService.executeWithIcRead(mainNumber,param);
			DisplayScreen screen = null;
			if(result == 0){
				screen = new MemberScreen("KMG101");
			}else if(result == -1){
				//カードの状態を確かめる
				if(!InputChecker.checkRegistrationState()){
					new MemberScreen("KMGZ08").execute();
				}
				//処理の終了
				cancel();
				return;
			}else if(result == -4){
				screen = new MemberScreen("LEAVE");
			}else{
				return;
			}
			// screen is non-null here, because every branch that leaves it null returns first.
			screen.execute();
		}
	}

	/**
	 * KMG102のボタンの動作
	 *
	 * @param selectId Button or MenuButton ID
	 */
	private void onStartResult(int selectId) {
		if(selectId == 0 ){
			//見た目上は前の画面に戻る
			finish();
		}
		if(selectId == 1 ){
			// ID 1 on KMG102 moves to the KMG100 confirmation, whose header depends on currentCode
			// as set by showRuleScreen.
			DisplayScreen next = new MemberScreen("KMG100");
			next.execute();
		}

	}

	/**
	 * WAONパスワード変更ボタンの動作
	 *
	 * @param selectId Button or MenuButton ID
	 */
	private void onPasswordChangeResult(int selectId) {
		if(selectId == 0){
			//見た目上は前の画面に戻る
			finish();
		}
		// ID 4 is the center button built by showPasswordInput.
		if(selectId == 4){//変更

			String[] inputs = new String[3];
			// Input IDs 1 to 3 hold the current, new and confirmation passwords. Each box is
			// emptied right after it is read, so the boxes are blank even when the check below
			// fails.
			for(int i=0;i<inputs.length;i++){
				inputs[i] = getInputText(i+1);
				setEditText(i+1, "");
			}
			// If the check fails the handler just returns, and the user stays on the screen with
			// emptied fields.
			if (!InputChecker.checkNewPasswords(inputs[0], inputs[1], inputs[2])) {
				return;
			}

			//実処理
			ViewSettings setting = new ViewSettings();
			// Only SHA-1 hex digests of the old and new passwords go into the request, never the
			// typed text.
			setting.putValue("pre_pwd", InputChecker.sha1Hex(inputs[0]));//旧ﾊﾟｽﾜｰﾄﾞ
	        setting.putValue("new_pwd", InputChecker.sha1Hex(inputs[1]));//新ﾊﾟｽﾜｰﾄﾞ
			setting.setPosition(0);
			setting.setVisible(true);

			// Request 13110: 0 opens the KMGB02 completion and -1 cancels. Other results leave the
			// screen open.
			int result = CardRequestService.executeWithCheck("13110",setting);
			if(result == 0){
				DisplayScreen next = new MemberScreen("KMGB02");
				next.execute();
			}
			if(result == -1){
				//処理の終了
				cancel();
				return;
			}

		}//変更
	}

	/**
	 * ご本人さま登録情報変更ボタンの動作
	 *
	 * @param selectId Button or MenuButton ID
	 */
	private void onPersonalInfoInput(int selectId) {
		if(selectId == 0){
			//見た目上は前の画面に戻る
			finish();
		}
		if(selectId == 1){//次へ
			//値の更新
			personalFields = new String[8];
			for(int i=0;i<personalFields.length;i++){
				personalFields[i] = getInputText(i+2);
			}

			//漢字姓名入力チェック
			if(!InputChecker.checkKanjiSeiName(personalFields[0])){//漢字姓
				return;
			}

			if(!InputChecker.checkKanjiName(personalFields[1])){//漢字名
				return;
			}

			//カナ姓名入力チェック
			if(!InputChecker.checkKanaSeiName(personalFields[2])){//カナ姓
				return;
			}

			if(!InputChecker.checkKanaName(personalFields[3])){//カナ名
				return;
			}

			if(!InputChecker.checkBirthday(personalFields[4])){//生年月日
				return;
			}

			if(!InputChecker.checkTelNo(personalFields[5])){//電話番号(携帯)
				return;
			}

			if(!InputChecker.checkEmail(personalFields[6])){//メールアドレス
				return;
			}

			//遷移先の振り分け
			DisplayScreen next;
			// isAdult decides the next step from the birthday. Non-adults go to ServiceScreen
			// KMG008 after this screen ID is set as title, so that screen knows its origin. Adults
			// go on to the KMGB11 confirmation.
			if (!InputChecker.isAdult(personalFields[4])) {
				//遷移元の画面IDを設定する
				setTitle(screenName);
				next = new ServiceScreen("KMG008");
			} else {
				next = new MemberScreen("KMGB11");
			}
			next.execute();
		}
	}

	/**
	 * ご本人さま登録情報変更(確認画面)ボタンの動作
	 *
	 * @param selectId Button or MenuButton ID
	 */
	private void onPersonalInfoConfirm(int selectId) {
		if(selectId == 0){
			//見た目上は前の画面に戻る
			finish();
		}
		if(selectId == 1){//変更

			//実処理
			ViewSettings setting = new ViewSettings();
			// All values come from the static personalFields that this same screen displayed.
			setting.putValue("knj_sname", personalFields[0]);//漢字姓
			setting.putValue("knj_name", personalFields[1]);//漢字名
			setting.putValue("kana_sname", personalFields[2]);//カナ姓
			setting.putValue("kana_name", personalFields[3]);//カナ名
			setting.putValue("birthday", personalFields[4]);//生年月日
			setting.putValue("tel_no", personalFields[5]);//電話
			setting.putValue("mail_add_mobile", personalFields[6]);//メール
			// The stored choice value gets a leading "0", so a value of "1" is sent as "01".
			// showPersonalEdit recognizes "01" and "00" when it later reads MAIL_PERMIT_DIV.
			setting.putValue("mail_permit", "0"+ personalFields[7]);//お得なサービス

			setting.setPosition(0);
			setting.setVisible(true);

			// Request 14110 sends the changed personal details.
			int result = CardRequestService.executeWithCheck("14110",setting);
			if(result == 0){

				//ログイン情報を更新する
			    Hashtable<String, String> table = CardRequestService.getLastResponse();
			    String cookie = table.get("user_inf");
			    boolean ret = LoginDialog.parseResultCookie(cookie);
			    if (!ret) {
					//予期しないエラーのメッセージ表示後アプリケーションの利用を終了する
					InputChecker.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			    }

				DisplayScreen next = new MemberScreen("KMGB12");
				next.execute();
			}
			if(result == -1){
				//処理の終了
				cancel();
				return;
			}
		}//変更
	}

	/**
	 * バージョン情報画面のボタンの動作
	 *
	 * @param selectId Button or MenuButton ID
	 */
	private void onVersionResult(int selectId) {
		// The version screen has only menu button ID 0, which cancels the flow.
		if(selectId == 0){//
			//処理の終了
			cancel();
			return;
		}
	}
	/**
	 * ＷＡＯＮ上限額変更ルール画面のボタンの動作
	 *
	 */
	private void onChangeRuleLinkClick(int selectId) {
		// ID 2 is the second center button on KMGL00, and it acts like back.
		if((selectId == 0) || (selectId == 2)) { // 戻る
			finish();
		} else if(selectId == 1) { // ＷＡＯＮ上限額変更
			DisplayScreen next = new MemberScreen("KMGL01");
			next.execute();
		} else { // 上限額変更ルールのリンク(ID 3以降がルール1以降に対応)
			// Rule link IDs start at 3, so subtracting 2 gives the rule number. For example, ID 3
			// opens the URL under key ...URL1.
			String to_url = AreaFileStore.getItemDefault("WEB_BALANCE_MAX_CHNG_RULE_URL" + (selectId-2));
			InputChecker.openUrl(to_url);
		}
	}

	/**
	 * ＷＡＯＮ上限額変更ボタンの動作
	 *
	 */
	private void onLimitChangeConfirm(int selectId) {
		if(selectId == 0){
			//見た目上は前の画面に戻る
			finish();
		}
		if(selectId == 1){//次へ

			//実処理START
			ViewSettings param = new ViewSettings();
			param.setPosition(0);
			param.setVisible(true);

			// Request 31120 applies the new limit and reads the IC card. On success the login
			// values are refreshed from user_inf, as in onPersonalInfoConfirm, before the KMGL02
			// completion opens.
			int result = CardRequestService.executeWithIcRead("31120",param);
			if(result == 0){
				//ログイン情報を更新する
			    Hashtable<String, String> table = CardRequestService.getLastResponse();
			    String cookie = table.get("user_inf");
			    boolean ret = LoginDialog.parseResultCookie(cookie);
			    if (!ret) {
					//予期しないエラーのメッセージ表示後アプリケーションの利用を終了する
					InputChecker.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			    }
				DisplayScreen next = new MemberScreen("KMGL02");
				next.execute();
			}else if(result == -1){
				//処理の終了
				cancel();
				return;
			}
		}
	}

	/**
	 * お客様メニューボタンの動作
	 *
	 * @param selectId Button or MenuButton ID
	 */
	private void onMainMenuClick(int selectId) {
		if(selectId == 0){//トップメニュー
			//処理の終了
			cancel();
			return;
		}

		if(selectId == 1){//WAONパスワード変更
			DisplayScreen next = new MemberScreen("KMGB01");
			next.execute(); // 実行
		}

		if(selectId == 2){//ご本人さま情報変更
			DisplayScreen next = new MemberScreen("KMGB10");
			next.execute(); // 実行
		}

		if(selectId == 3){//会員メニュー
			DisplayScreen next = new MemberScreen("KMG410");
			next.execute(); // 実行
		}

		if(selectId == 4){//ご利用履歴
			//遷移元の画面IDを設定する
			setTitle(screenName);
			DisplayScreen next = new WaonHistoryScreen("KMGD00");
			next.execute();
		}

		if(selectId == 5){//カード再発行手続き
			DisplayScreen next = new MemberScreen("KMG700");
			next.execute(); // 実行
		}

		if(selectId == 6){//上限額変更
			// The limit values are fetched here, before the rule screen, because KMGL01 shows them
			// one step later through the static limitValues.
			ViewSettings setting = new ViewSettings();
			setting.setPosition(0);
			setting.setVisible(true);
			setting.setConfirmed(true);
			// Request 31110 returns the limits before and after the change. Only a 0 result fills
			// limitValues and opens KMGL00, and -1 cancels.
			int result = CardRequestService.executeWithCheck("31110",setting);
			if(result == 0){
				//受取値→次画面へ
				Hashtable<String, String> table = CardRequestService.getLastResponse();
				limitValues = new String[4];
				limitValues[0] = table.get("chng_bef_balance_limit");
				limitValues[1] = table.get("chng_bef_charge_limit");
				limitValues[2] = table.get("chng_aft_balance_limit");
				limitValues[3] = table.get("chng_aft_charge_limit");

				DisplayScreen next = new MemberScreen("KMGL00");
				next.execute();
			}else if(result == -1){
				//処理の終了
				cancel();
			}
		}

		if(selectId == 7){//キャンペーン情報
			//遷移元の画面IDを設定する
			setTitle(screenName);
			DisplayScreen next = new MemberScreen("KMGX00");
			next.execute();
		}

		if(selectId == 8){//バージョン情報
			//遷移元の画面IDを設定する
			setTitle(screenName);
			DisplayScreen next = new MemberScreen("KMGE00");
			next.execute();
		}
		if(selectId == 9){
			//遷移元の画面IDを設定する
			setTitle(screenName);
			DisplayScreen next = new MemberScreen("KMG102");
			next.execute();
		}
	}

	/**
	 * KMGZ08のボタンの動作
	 *
	 * @param selectId Button or MenuButton ID
	 */
	private void onInquiryClick(int selectId) {
		if(selectId == 0){//お問い合わせ先
			// On the KMGZ08 screen, menu ID 0 opens the inquiry URL from configuration instead of
			// going back.
			String to_url = AreaFileStore.getItemDefault("INQUIRY_TEL_URL");
			InputChecker.openUrl(to_url);
		}

		if(selectId == 1){

			//遷移元の画面IDを設定する
			setTitle(currentCode);
			DisplayScreen next = new MemberScreen("KMG102");
			next.execute();
		}
	}

	/**
	 * 会員メニューボタンの動作
	 *
	 * @param selectId Button or MenuButton ID
	 */
	private void onMemberMenuClick(int selectId) {
		if(selectId == 0){//戻る
			finish();
		}
		if(selectId == 1){//登録情報確認
			DisplayScreen next = new MemberScreen("KMG411");
			next.execute(); // 実行
		}

		if(selectId == 2){//カード機種変更時登録手続き案内
			// The animation covers the text download and stops before the next screen is chosen.
			AnimationScreen anime = new AnimationScreen();
			anime.show(0);

			String url = AreaFileStore.getItemDefault("CHANGE_TEXT_URL");
			// fetchString's outcome is judged by the static lastErrorCode, not by the returned
			// text.
			ruleText = CardRequestService.fetchString(url);

			anime.stopTimer();

			DisplayScreen next;
			// Success shows the text on the "rule" screen. Otherwise the error is turned into a
			// message, with "" in place of null, and shown in a MessageDialog, which is a
			// DisplayScreen.
			if (CardRequestService.lastErrorCode == 0) {
				next = new MemberScreen("rule"); // 表示
			} else {
				CardRequestService.errorMessage = null;
				CardRequestService.setErrorFromReturnCode(CardRequestService.lastErrorCode);
				if (CardRequestService.errorMessage == null) {
					CardRequestService.errorMessage = "";
				}
				next = new MessageDialog(10, CardRequestService.errorMessage);
			}
			
			next.execute();
		}

		if(selectId == 3){//ご本人さま情報の確認
			DisplayScreen next = new MemberScreen("KMG413");
			next.execute(); // 実行
		}
	}

	/**
	 * 登録情報確認画面のボタンの動作
	 *
	 * @param selectId Button or MenuButton ID
	 */
	private void onChangeClick(int selectId) {
		if(selectId == 0){//戻る
			finish();
		}

		if(selectId == 1){

			//実処理START
			ViewSettings param = new ViewSettings();
			param.setPosition(0);
			param.setVisible(true);
			// The screen registers itself as the listener, so its onComplete can save the
			// device-change password from the response.
			param.setListener(this);

			// Request 17110 reads the IC card. A result of 0 shows the stored password on KMG412,
			// -1 cancels and -4 opens LEAVE. For -3 and any other value the handler stays on this
			// screen.
			int result = CardRequestService.executeWithIcRead("17110",param);
			DisplayScreen screen = null;
			if(result == 0){
				//機種変更反映用パスワード表示へ
				screen = new MemberScreen("KMG412");
				screen.execute();
				return;
			}else if(result == -1){
				//処理の終了
				cancel();
				return;
			}else if(result == -3){
				return;
			}else if(result == -4){
				screen = new MemberScreen("LEAVE");
				screen.execute();
			}
		}
		if(selectId == 2){//登録情報を変更する
			DisplayScreen next = new MemberScreen("KMGB10");
			next.execute(); // 実行
		}
	}

	/**
	 * 機種変更反映用パスワード表示画面のボタンの動作
	 *
	 * @param selectId Button or MenuButton ID
	 */
	private void onLogoutClick(int selectId) {
		// Both buttons end the app. ID 1 first clears the stored keys through
		// CipherUtil.clearKeys.
		if(selectId == 0){
			App.exitApp();
		}

		if(selectId == 1){
			CipherUtil.clearKeys();

			App.exitApp();
		}
	}

	/**
	 * ご本人さま情報の確認画面のボタンの動作
	 *
	 * @param selectId Button or MenuButton ID
	 */
	private void onRegisterClick(int selectId) {

		if(selectId == 0){//戻る
			finish();
		}

		if(selectId == 1){
			DisplayScreen next = new MemberScreen("KMGB10");
			next.execute(); // 実行
		}
	}

	/**
	 * カード再発行手続きメニューのボタンの動作
	 *
	 */
	private void onReissueMenuClick(int selectId) {
		if(selectId == 0){//戻る
			finish();
		}
		if(selectId == 1){//手続き前に氏名入力画面へ
			DisplayScreen next = new MemberScreen("KMG710");
			next.execute(); // 実行
		}
		if(selectId == 2){//残高確認
			ViewSettings setting = new ViewSettings();
			setting.setPosition(0);
			setting.setVisible(true);
			setting.setConfirmed(true);
			// Request 16110 fetches the balances that KMG720 shows and checks. They pass through
			// the static pointValues, and -1 cancels.
			int result = CardRequestService.executeWithCheck("16110",setting);
			if(result == 0){
				//受取値→次画面へ
				Hashtable<String, String> table = CardRequestService.getLastResponse();
				pointValues = new String[3];
				pointValues[0] = table.get("dl_valid_value_val");
				pointValues[1] = table.get("pt_rem_val_pckt1");
				pointValues[2] = table.get("pt_rem_val_pckt2");
				DisplayScreen next = new MemberScreen("KMG720");
				next.execute();
			}
			if(result == -1){
				//処理の終了
				cancel();
			}
		}
		if(selectId == 3){//再発行の案内文表示

			AnimationScreen anime = new AnimationScreen();
			anime.show(0);

			// Works like the device-change guide in onMemberMenuClick, but the text comes from the
			// reissue URL.
			String url = AreaFileStore.getItemDefault("REISSUE_TEXT_URL");
			ruleText = CardRequestService.fetchString(url);

			anime.stopTimer();

			DisplayScreen next;
			if (CardRequestService.lastErrorCode == 0) {
				next = new MemberScreen("rule"); // 表示
			} else {
				CardRequestService.errorMessage = null;
				CardRequestService.setErrorFromReturnCode(CardRequestService.lastErrorCode);
				if (CardRequestService.errorMessage == null) {
					CardRequestService.errorMessage = "";
				}
				next = new MessageDialog(10, CardRequestService.errorMessage);
			}
			
			next.execute();
		}
		// ID 4 opens the same inquiry URL as the KMGZ08 screen.
		if(selectId == 4){//お問い合わせ先
			String to_url = AreaFileStore.getItemDefault("INQUIRY_TEL_URL");
			InputChecker.openUrl(to_url);
		}
	}

	/**
	 * キャンペーン情報のボタンの動作
	 *
	 */
	private void onCampaignClick(int selectId) {
		if(selectId == 0){// 戻る
				finish();
		} else {
			// Button IDs were set to list position + 1 in loadCampaignInfo, so ID 1 opens the
			// first item's link. A null or blank link is replaced with "about:blank" before
			// opening.
			String to_url = campaigns.get(selectId-1).getLink();
			if(to_url == null || "".equals(to_url.trim())){
				to_url = "about:blank";
			}
			InputChecker.openUrl(to_url);
		}
	}

	/**
	 * 手続き前に氏名入力ボタンの動作
	 *
	 */
	private void onNameInputConfirm(int selectId) {
		if(selectId == 0){//メニューへ
			finish();
		}
		if(selectId == 1){//再発行手続きへ
			//値の更新
			for(int i=0;i<cardInputs.length;i++){
				cardInputs[i] = getInputText(i+2);
			}
			// The checks stop at the first failure, and the user stays on the input screen.
			if(!InputChecker.checkWaonNo(cardInputs[0])){//旧WAON番号
				return;
			}
			if(!InputChecker.checkKanjiSeiName(cardInputs[1])){//漢字姓
				return;
			}
			if(!InputChecker.checkKanjiName(cardInputs[2])){//漢字名
				return;
			}
			if(!InputChecker.checkKanaSeiName(cardInputs[3])){//カナ姓
				return;
			}
			if(!InputChecker.checkKanaName(cardInputs[4])){//カナ名
				return;
			}
			if(!InputChecker.checkBirthday(cardInputs[5])){//生年月日
				return;
			}
		   DisplayScreen next = new MemberScreen("KMG711");
		   next.execute(); // 実行
		}
	}

	/**
	 * 再発行(確認画面)ボタンの動作
	 *
	 */
	private void onOldCardConfirm(int selectId) {
		if(selectId == 0){//メニューへ
			finish();
		}
		if(selectId == 1){
			ViewSettings setting = new ViewSettings();
			// cardFields is the same array that this KMG711 instance displayed.
			setting.putValue("old_waon_no", cardFields[0]);//旧WAON番号
			setting.putValue("knj_sname", cardFields[1]);//漢字姓
			setting.putValue("knj_name", cardFields[2]);//漢字名
			setting.putValue("kana_sname", cardFields[3]);//カナ姓
			setting.putValue("kana_name", cardFields[4]);//カナ名
			setting.putValue("birthday", cardFields[5]);//生年月日
			setting.setPosition(0);
			setting.setVisible(true);

			// Request 15110 asks for the reissue. 0 opens the KMG712 completion and -1 cancels.
			int result = CardRequestService.executeWithCheck("15110",setting);
			if(result == 0){
				//完了画面へ
				DisplayScreen next = new MemberScreen("KMG712");
				next.execute();
			}else if(result == -1){
				//処理の終了
				cancel();
			}
		}
	}

	/**
	 * 残高確認ボタンの動作
	 *
	 */
	private void onBalanceConfirm(int selectId) {
		if(selectId == 0){//メニューへ
			finish();

		}
		if(selectId == 1){
			// If AppState reports the app not usable, the flow is cancelled before any check.
			if(AppState.refreshState(false) == AppState.STATE_NOT_USABLE) {
				//処理の終了
				cancel();
				return;
			}

			// The amounts shown on this screen (pointCounts) are checked against the current
			// balances from InputChecker. On a failed check the handler stays without sending the
			// request.
			int[] pointBalances = InputChecker.currentPointBalances();
			if(!InputChecker.checkPointLimit(pointCounts, pointBalances)) {
				return;
			}

			//実処理START
			ViewSettings param = new ViewSettings();
			param.setPosition(0);
			param.setVisible(true);

			// Request 16120 reads the IC card. Results are handled as in onWithdrawConfirm: 0
			// shows completion, -1 cancels, -4 opens LEAVE, and any other value stays.
			int result = CardRequestService.executeWithIcRead("16120",param);

			DisplayScreen screen = null;
			if(result == 0){
				screen = new MemberScreen("KMG721");
			}else if(result == -1){
				//処理の終了
				cancel();
				return;
			}else if(result == -4){
				screen = new MemberScreen("LEAVE");
			}else{
				return;
			}
			screen.execute();
		}
	}

	/**
	 * 生年月日・電話番号入力ボタンの動作
	 *
	 */
	private void onBirthTelInput(int selectId) {
		if(selectId == 0){//メニューへ
			finish();

		}
		if(selectId == 1){//次へ
			//値の更新
			birthTelFields = new String[2];
			for(int i=0;i<birthTelFields.length;i++){
				birthTelFields[i] = getInputText(i+2);
			}
			if(!InputChecker.checkBirthday(birthTelFields[0])){//生年月日
				return;
			}
			// The phone number uses the short-form check, unlike onPersonalInfoInput.
			if(!InputChecker.checkTelNoShort(birthTelFields[1])){//電話番号
				return;
			}

			ViewSettings setting = new ViewSettings();
			setting.putValue("birthday", birthTelFields[0]);//生年月日
	        setting.putValue("tel_no", birthTelFields[1]);//電話番号
	        setting.setPosition(0);
			setting.setVisible(true);

	        // Request 19120 checks the birthday and phone number before a new password can be
	        // entered.
	        int result = CardRequestService.executeWithCheck("19120",setting);
	        if(result == 0){
				DisplayScreen screen = null;
				// The KMGC10 flow goes on to KMGC11 and the KMGC00 flow to KMGC01, which keeps
				// each flow's own IDs for the next step.
				if(screenName == "KMGC10"){
					screen = new MemberScreen("KMGC11");
				}else{
					screen = new MemberScreen("KMGC01");
				}
				screen.execute(); // 実行
			}else if(result == -1){
				//処理の終了
				cancel();
			}
		}

	}

	/**
	 * WAONパスワード変更ボタンの動作
	 *
	 */
	private void onNewPasswordInput(int selectId) {
		if(selectId == 0){//メニューへ
			finish();
		}
		// ID 3 is the center button built by showPasswordChange.
		if(selectId == 3){//WAONパスワード変更
			String[] inputs = new String[2];
			for(int i=0;i<inputs.length;i++){
				inputs[i] = getInputText(i+1);
				// Both password boxes are emptied right after reading, whether or not the check
				// below passes.
				setEditText(i+1, "");
			}
			if (!InputChecker.checkPasswordConfirm(inputs[0], inputs[1])) {
				return;
			}

		   //実処理
		   ViewSettings setting = new ViewSettings();
		   // birthTelValues holds the birthday and phone number checked by request 19120 in the
		   // step before. They are sent together with the digest of the new password.
		   setting.putValue("birthday", birthTelValues[0]);//生年月日
		   setting.putValue("tel_no", birthTelValues[1]);//電話番号
		   setting.putValue("new_pwd", InputChecker.sha1Hex(inputs[0]));//新ﾊﾟｽﾜｰﾄﾞ
		   setting.setPosition(0);
		   setting.setVisible(true);
		   int result = CardRequestService.executeWithCheck("19110",setting);
		   if(result == 0){
			   DisplayScreen next = null;
			   // KMGC11 finishes on KMGC12 and KMGC01 on KMGC02. -1 cancels, and other results
			   // stay.
			   if(screenName == "KMGC11"){
					next = new MemberScreen("KMGC12");
				}else{
					next = new MemberScreen("KMGC02");
				}
			   next.execute(); // 実行
		   }else if(result == -1){
				//処理の終了
				cancel();
		   }
		}
	}

	/**
	 * KMG100の画面表示
	 *
	 */
	private void showWithdrawConfirm() {
		int margin = 0;
		// currentCode is not refreshed here; it keeps the value set by the screen before, usually
		// KMG102. KMGZ05 adds the photo and KDFS10, KMGZ08 adds KDFS14 only, and any other value
		// adds neither.
		if(currentCode.equals("KMGZ05")){
			margin += addPhoto("KDFBZ4", 0, margin);
			margin += addImage("KDFS10", 0, margin);
		}else if(currentCode.equals("KMGZ08")){
			margin += addImage("KDFS14", 0, margin);
		}
		margin += 25; // 間
		// Center button ID 1 sends the withdrawal request in onWithdrawConfirm.
		margin += addCenterButton(1, "KDFC10", "KDFC11", "", getContentWidthDp()/2, margin);//ＯＫボタン
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 1;
		setSoftKeyLabels("戻る","");
	}

	/**
	 * KMG102の画面表示
	 *
	 */
	private void showRuleScreen() {
		int margin = 0;
		// Copying title into currentCode here is what the KMG100 builder relies on one step later.
		currentCode = title;
		if(currentCode.equals("KMGZ05")){
			margin += addPhoto("KDFBZ4", 0, margin);
			margin += addImage("KDFS12", 0, margin);
		}else if(currentCode.equals("KMGZ08")){
			margin += addImage("KDFS13", 0, margin);
		}
		// Menu ID 1 opens KMG100 and ID 0 finishes.
		addMenuButton(1, "KDFM0O", "KDFM0P", "");
		addMenuButton(0, "KDFM0I", "KDFM0J", "");// トップ画面に戻る

		focusId = 1;
		setSoftKeyLabels("戻る","");

	}

	/**
	 * 会員メニューの画面表示
	 *
	 */
	private void showMemberMenu() {
		// Four checks run before any layout: the charge check, the login session, the logged-in
		// state (error KMMZ42) and the AppState usability. Any failure ends the screen.
		if(InputChecker.executeCharge()){
			finish();
			return;
		}
		new LoginDialog("KMG410").execute();
		//セッションを取得できなかった場合
		if(!LoginDialog.hasSession()){
			finish();
			return;
		}
		if(!InputChecker.isLoggedIn()){
			InputChecker.showError("KMMZ42");
			finish();
			return;
		}

		if(AppState.refreshState(false) == AppState.STATE_NOT_USABLE) {
			//処理の終了
			cancel();
			return;
		}

		int margin = 0;
		margin += addPhoto("KDFBZ4", 0, margin);
		margin += addImageGroup("KDFS4E", 0, margin);
		margin += 25; // 間
		margin += addImageGroup("KDFE80", 0, margin);
		margin += addImageGroup("KDFE81", 0, margin);
		margin += addImageGroup("KDFE82", 0, margin);
		// Link button ID 3 is right-aligned: its x is the content width minus the text width. It
		// opens KMG413.
		margin += addLinkButton(3, "登録情報を確認する＞", getContentWidthDp() - getTextWidth("登録情報を確認する＞"), margin);
		margin += addImageGroup("KDFE83", 0, margin);
		margin += addImageGroup("KDFE84", 0, margin);
		margin += addImageGroup("KDFE85", 0, margin);
		margin += addImageGroup("KDFE86", 0, margin);
		margin += addImageGroup("KDFE87", 0, margin);
		margin += addImageGroup("KDFE88", 0, margin);
		margin += 25; // 間
		margin += addImageGroup("KDFE89", 0, margin);
		margin += addImageGroup("KDFE8A", 0, margin);
		margin += addImageGroup("KDFE8B", 0, margin);

		// Menu ID 1 opens KMG411 and ID 2 downloads the device-change guide text.
		addMenuButton(1, "KDFM42", "", "");
		addMenuButton(2, "KDFM40", "", "");
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 1;
		setSoftKeyLabels("戻る","");

	}

	/**
	 * 登録情報確認の画面表示
	 *
	 */
	private void showChangeCheck() {
		if(AppState.refreshState(false) == AppState.STATE_NOT_USABLE) {
			cancel(); //処理の終了
			return;
	    }

		int[] pointBalances = InputChecker.currentPointBalances();

		// The label width is measured with a trailing space so values start just past the label.
		// The value width is the rest of the line minus 8.
		int labelWidth = getTextWidth("カナ氏名: ");
		int width = getContentWidthDp() - labelWidth - 8;

		int margin = 0;
		margin += addPhoto("KDFBZ4", 0, margin);
		margin += addImage("KDFS4F", 0, margin);
		margin += 25; // 間

		margin += addText("WAON残高", 0, margin);
		margin += addText(InputChecker.formatThousands(String.valueOf(AppState.balance)), 0, margin);

        // The point balance row appears only in mode "02". Its value is the sum of the two point
        // balances; for example, 100 and 50 show as 150.
        if ("02".equals(InputChecker.mode)) {
    		margin += addText("WAONﾎﾟｲﾝﾄ残高", 0, margin);
    		margin += addText(InputChecker.formatThousands(String.valueOf(pointBalances[0] + pointBalances[1]))+"ﾎﾟｲﾝﾄ", 0, margin);
		}

		margin += 25; // 間
		// The label does not move margin, so it and the value after it share one row.
		addText("カナ氏名:", 0, margin);
		margin += addScrollableText(LoginDialog.getResult("SBSCRBR_KNA_SNAME") + "　" + LoginDialog.getResult("SBSCRBR_KNA_NAME"), labelWidth, margin, width);
		// BIRTHDAY is expected as eight digits and is split 4/2/2. For example, "12345678" becomes
		// "1234/56/78". A shorter value makes substring throw.
		String birthday = new StringBuffer()
		.append(LoginDialog.getResult("BIRTHDAY").substring(0, 4))//年
		.append("/")
		.append(LoginDialog.getResult("BIRTHDAY").substring(4, 6))//月
		.append("/")
		.append(LoginDialog.getResult("BIRTHDAY").substring(6, 8))//日
		.toString();
		addText("生年月日:", 0, margin);
		margin += addText(birthday, labelWidth, margin);//生年月日yyyy/mm/dd
		addText("電話番号:", 0, margin);
		margin += addText(LoginDialog.getResult("MOBILE_TEL_NO_REF"), labelWidth, margin);//携帯電話番号
		// Link button ID 2 opens the KMGB10 edit screen.
		margin += addLinkButton(2, "登録情報を変更する＞", getContentWidthDp()  - getTextWidth("登録情報を変更する＞"), margin);

		margin += 25; // 間
		// The center button sits 25 below margin on top of the 25 gap just added. ID 1 sends
		// request 17110.
		margin += addCenterButton(1, "KDFC42", "", "", getContentWidthDp()/2, margin + 25);
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 1;
		setSoftKeyLabels("戻る","");
	}

	/**
	 * 機種変更反映用パスワードの画面表示
	 *
	 */
	private void showMachineChange() {
		int margin = 0;
		margin += addPhoto("KDFBZ4", 0, margin);
		margin += addImage("KDFS4C", 0, margin);
		margin += 25; // 間
		margin += addText("機種変更反映用ﾊﾟｽﾜｰﾄﾞ", 0, margin);
		//保存済みのパスワードを復号し、9桁なら3桁ずつ区切って表示する
		String keyData = CipherUtil.decrypt(CipherUtil.loadStored(),AppState.cipherKey, AppState.cipherIv);
		// A nine-character value is split into three groups of three. For example, "123456789"
		// becomes "123-456-789". Other lengths are shown unchanged.
		if (keyData.length() == 9) {
			keyData = keyData.substring(0, 3) + "-" + keyData.substring(3, 6) + "-" + keyData.substring(6, 9);
		}
		addWrappedText(keyData, 4, 0, margin);

		// The extra image and center button are added only when configuration has an entry for
		// KDFC46.
		if(AreaFileStore.hasEntry("KDFC46")) {
		margin += addImage("KDFS4D", 0, margin);
		margin += addCenterButton(1, "KDFC46", "KDFC47", "", getContentWidthDp()/2, margin + 25);
		}
		// Menu ID 0 exits the app, and ID 1 clears the keys and then exits.
		addMenuButton(0, "KDFM0L", "KDFM0M", "");
		focusId = 1;

		setSoftKeyLabels("","終了");

	}

	/**
	 * ご本人さま情報の確認の画面表示
	 *
	 */
	private void showPersonCheck() {
		int labelWidth = getTextWidth("カナ氏名: ");
		int width = getContentWidthDp() - labelWidth - 8;

		int margin = 0;
		margin += addPhoto("KDFBZ4", 0, margin);
		// The heading does not move margin, so the name row below starts at the same offset.
		addText("■ご本人さま情報の確認", 0, margin);
		addText("カナ氏名:", 0, margin);
		// Uses the same label and value layout and birthday format as showChangeCheck.
		margin += addScrollableText(LoginDialog.getResult("SBSCRBR_KNA_SNAME") + "　" + LoginDialog.getResult("SBSCRBR_KNA_NAME"), labelWidth, margin, width);
		String birthday = new StringBuffer()
		.append(LoginDialog.getResult("BIRTHDAY").substring(0, 4))//年
		.append("/")
		.append(LoginDialog.getResult("BIRTHDAY").substring(4, 6))//月
		.append("/")
		.append(LoginDialog.getResult("BIRTHDAY").substring(6, 8))//日
		.toString();

		addText("生年月日:", 0, margin);
		margin += addText(birthday, labelWidth, margin);//生年月日yyyy/mm/dd
		addText("電話番号:", 0, margin);
		margin += addText(LoginDialog.getResult("MOBILE_TEL_NO_REF"), labelWidth, margin);//携帯電話番号

		margin += 25; // 間
		margin += addImage("KDFSB9", 0, margin);

		// Menu ID 1 opens the KMGB10 edit screen and ID 0 finishes.
		addMenuButton(1, "KDFM44", "", "");
		addMenuButton(0, "KDFM43", "", "");
		focusId = 1;
		setSoftKeyLabels("戻る","");
	}

	/**
	 * カード再発行手続きメニューの画面表示
	 *
	 */
	private void showReissueMenu() {
		int margin = 0;
		margin += addPhoto("KDFBZ4", 0, margin);
		margin += addImage("KDFS70", 0, margin);

		addMenuButton(1, "KDFM70", "KDFM71", "");		//手続き開始
		addMenuButton(2, "KDFM73", "KDFM74", "");		//残高確認
		addMenuButton(3, "KDFM76", "KDFM77", "");		//再発行の案内文
		addMenuButton(4, "KDFM79", "KDFM7A", "");		//お問い合わせ先
		addMenuButton(0, "KDFM0I", "KDFM0J", "");		//メニューへ

		focusId = 1;
		setSoftKeyLabels("戻る","");

	}

	/**
	 * 手続き前に氏名入力画面
	 *
	 */
	private void showPersonalInput() {
		int margin = 0;
		margin += addPhoto("KDFBZ4", 0, margin);

		margin += addImage("KDFS7A", 0, margin);
		margin += 25; // 間
		margin += addText("旧WAON番号", 0, margin);
		//EditTextID 2
		margin += addEditText(2, "", 0, 1, 36, margin, 274, AreaFileStore.getItemIntDefault("INCHK_WAONNO_DIGIT_CONST"));
		margin += 25; // 間

		addText("漢字氏名", 0, margin);
		//全角の漢字に相当するよう、半角桁数の上限を2で割る
		addText("姓", 105, margin);
		//EditTextID 3
		addEditText(3, "", 0, 4, 128, margin, 182, AreaFileStore.getItemIntDefault("INCHK_KNJSNAME_DIGIT_MAX")/2);
		margin += 25; // 間

		addText("名", 105, margin);
		//EditTextID 4
		addEditText(4, "", 0, 4, 128, margin, 182, AreaFileStore.getItemIntDefault("INCHK_KNJNAME_DIGIT_MAX")/2);
		margin += 25; // 間

		addText("カナ氏名", 0, margin);
		addText("姓", 105, margin);
		//EditTextID 5
		addEditText(5, "", 0, 4, 128, margin, 182, AreaFileStore.getItemIntDefault("INCHK_KANASNAME_DIGIT_MAX")/2);
		margin += 25; // 間

		addText("名", 105, margin);
		//EditTextID 6
		addEditText(6, "", 0, 4, 128, margin, 182, AreaFileStore.getItemIntDefault("INCHK_KANANAME_DIGIT_MAX")/2);
		margin += 25; // 間

		addText("生年月日", 0, margin);
		//EditTextID 7
		addEditText(7, "", 0, 1, 105, margin, 205, AreaFileStore.getItemIntDefault("INCHK_BIRTHDAY_DIGIT_CONST"));
		margin += 25;

		margin += addImage("KDFS04", 0, margin);
		margin += 25; // 間
		addImage("KDFS7B", 0, margin);

		addMenuButton(1, "KDFM0O", "KDFM0P", "");		//次へ
		addMenuButton(0, "KDFM0I", "KDFM0J", "");

		focusId = 2;

		setSoftKeyLabels("戻る","");
	}

	/**
	 * 再発行(確認画面)の画面表示
	 *
	 */
	private void showPersonalConfirm(String[] values) {

		// cardFields now refers to the static cardInputs array, so onOldCardConfirm sends exactly
		// what is shown.
		cardFields = values;

		int labelWidth = getTextWidth("漢字氏名: ");
		int width = getContentWidthDp() - labelWidth - 8;

		int margin = 0;
		margin += addPhoto("KDFBZ4", 0, margin);
		margin += addText("旧WAON番号:", 0, margin);
		margin += addText(cardFields[0], 0, margin);//旧WAON番号

		addText("漢字氏名:", 0, margin);
		margin += addScrollableText(cardFields[1] + "　" + cardFields[2], labelWidth, margin, width);//漢字姓　漢字名
		addText("カナ氏名:", 0, margin);
		margin += addScrollableText(cardFields[3] + "　" + cardFields[4], labelWidth, margin, width);//カナ姓　カナ名

		// The birthday from input ID 7 must have at least eight characters for this 4/2/2 split.
		String birthday = new StringBuffer()
		.append(cardFields[5].substring(0, 4))//年
		.append("/")
		.append(cardFields[5].substring(4, 6))//月
		.append("/")
		.append(cardFields[5].substring(6, 8))//日
		.toString();

		margin += addText("生年月日:", 0, margin);
		margin += addText(birthday, labelWidth, margin);//生年月日yyyy/mm/dd

		margin += 25; // 間
		margin += addImage("KDFS7E", 0, margin);

		margin += 25; // 間
		margin += addCenterButton(1, "KDFC70", "KDFC71", "", getContentWidthDp()/2, margin);
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 1;
		setSoftKeyLabels("戻る","");
	}

	/**
	 * 残高確認(確認画面)の画面表示
	 *
	 */
	private void showPointLimit(String[] values) {

		// Each string from the 16110 response is parsed with Integer.parseInt. A null or
		// non-numeric value throws NumberFormatException.
		pointCounts[0] = Integer.parseInt(values[0]);
		pointCounts[1] = Integer.parseInt(values[1]);
		pointCounts[2] = Integer.parseInt(values[2]);
		// Index 0 is shown as the value balance. The point total is index 1 plus index 2; for
		// example, 120 and 30 give 150.
		String pointTotal = String.valueOf(pointCounts[1]+pointCounts[2]);

		int margin = 0;

		margin += addPhoto("KDFBZ4", 0, margin);
		margin += addImage("KDFS7K", 0, margin);
		margin += 25; // 間

		margin += addText("WAON残高", 0, margin);
		margin += addText(InputChecker.formatThousands(String.valueOf(pointCounts[0])), 0, margin);

		if ("02".equals(InputChecker.mode)) {
    		margin += addText("WAONﾎﾟｲﾝﾄ残高", 0, margin);
    		margin += addText(InputChecker.formatThousands(pointTotal)+"ﾎﾟｲﾝﾄ", 0, margin);
    	}

		// Center button ID 1 runs the check and request 16120 in onBalanceConfirm.
		margin += addCenterButton(1, "KDFC03", "KDFC04", "", getContentWidthDp()/2, margin+25);//ＯＫボタン
		addMenuButton(0, "KDFM0I", "KDFM0J", "");

		focusId = 1;
		setSoftKeyLabels("戻る","");
	}

	/**
	 * WAONパスワード変更の画面表示
	 *
	 */
	private void showPasswordInput() {

		int margin = 0;

		margin += addPhoto("KDFBZ4", 0, margin);
		margin += addImage("KDFSB1", 0, margin);
		margin += 25; // 間
		addText("現在のﾊﾟｽﾜｰﾄﾞ", 0, margin);
		margin += 30; // 間

		// Password input IDs 1 to 3 match the order read by onPasswordChangeResult. Each uses the
		// same configured maximum length.
		addEditText(1, "", 1, 2, 40, margin, 200, AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MAX2"));
		margin += 30; // 間

		addText("新しいﾊﾟｽﾜｰﾄﾞ", 0, margin);
		margin += 30;

		addEditText(2, "", 1, 2, 40, margin, 200, AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MAX2"));
		margin += 30; // 間

		addText("新しいﾊﾟｽﾜｰﾄﾞ（確認用）", 0, margin);
		margin += 30;

		margin += addEditText(3, "", 1, 2, 40, margin, 200, AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MAX2"));
		margin += 25; // 間

		//パスワードの表示切替
		String[] text = {App.getAppContext().getString(R.string.hide_password), App.getAppContext().getString(R.string.show_password)};
		// Spinner value "0" hides the passwords and "1" shows them.
		String[] value = {"0", "1"};
		boolean[] state = {true, true, true};

		margin += addLinkedSpinner(5, text, value, null, 1, 40, margin, 200, state, 3);
		margin += 30; // 間
		// Center button ID 4 is the one onPasswordChangeResult acts on.
		margin += addCenterButton(4, "KDFCB0", "KDFCB1", "", getContentWidthDp()/2, margin);
		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 1;
		setSoftKeyLabels("戻る","");
	}

	/**
	 * ご本人さま情報変更の画面表示
	 *
	 */
	private void showPersonalEdit() {
		int margin = 0;
		margin += addPhoto("KDFBZ4", 0, margin);
		margin += addImage("KDFSBD", 0, margin);
		margin += 25; // 間
		//全角の漢字に相当するよう、半角桁数の上限を2で割る
		addText("漢字氏名", 0, margin);
		addText("姓", 105, margin);
		//EditTextID 2
		addEditText(2, LoginDialog.getResult("SBSCRBR_KNJ_SNAME"), 0, 4, 128, margin, 182, AreaFileStore.getItemIntDefault("INCHK_KNJSNAME_DIGIT_MAX")/2);
		margin += 25; // 間
		addText("名", 105, margin);
		//EditTextID 3
		addEditText(3, LoginDialog.getResult("SBSCRBR_KNJ_NAME"), 0, 4, 128, margin, 182, AreaFileStore.getItemIntDefault("INCHK_KNJNAME_DIGIT_MAX")/2);
		margin += 25; // 間
		addText("カナ氏名", 0, margin);
		addText("姓", 105, margin);
		//EditTextID 4
		addEditText(4, LoginDialog.getResult("SBSCRBR_KNA_SNAME"), 0, 4, 128, margin, 182, AreaFileStore.getItemIntDefault("INCHK_KANASNAME_DIGIT_MAX")/2);
		margin += 25; // 間
		addText("名", 105, margin);
		//EditTextID 5
		addEditText(5, LoginDialog.getResult("SBSCRBR_KNA_NAME"), 0, 4, 128, margin, 182, AreaFileStore.getItemIntDefault("INCHK_KANANAME_DIGIT_MAX")/2);
		margin += 25; // 間
		addText("生年月日", 0, margin);
		//EditTextID 6
		margin += addEditText(6, LoginDialog.getResult("BIRTHDAY"), 0, 1, 105, margin, 205, AreaFileStore.getItemIntDefault("INCHK_BIRTHDAY_DIGIT_CONST"));
		margin += addImage("KDFS04", 0, margin);

		//PHONE NO
		addText("電話番号", 0, margin);
	    //EditTextID 7
		margin += addEditText(7, LoginDialog.getResult("MOBILE_TEL_NO_REF"), 0, 1, 105, margin, 205, AreaFileStore.getItemIntDefault("INCHK_TELNO_DIGIT_MAX"));
		margin += addImage("KDFS05", 0, margin);
		margin += 25; // スペース

		//MAIL ADDRESS
		margin += addText("ﾒｰﾙｱﾄﾞﾚｽ", 0, margin);
		//EditTextID 8
		margin += addEditText(8, LoginDialog.getResult("MAIL_ADD_MOBILE"), 0, 2, 0, margin, 310, AreaFileStore.getItemIntDefault("INCHK_MAILADR_DIGIT_MAX"));

		//お得な情報の受け取り選択肢
		String[] text  = new String[]{"", ""};
		String[] value = new String[]{"", ""};

		boolean[] state = new boolean[]{false,true};

		text[0] = AreaFileStore.getItemDefault("MAIL_PERMITOK_STR");
		text[1] = AreaFileStore.getItemDefault("MAIL_PERMITNG_STR");

		// The choice values are the configured integer codes turned into strings. The selected one
		// is read back from ID 9 into personalFields[7].
		value[0] = "" + AreaFileStore.getItemIntDefault("MAIL_PERMITOK_CODE");
		value[1] = "" + AreaFileStore.getItemIntDefault("MAIL_PERMITNG_CODE");

		margin += addImage("KDFS07", 0, margin);
		//登録済みの区分に応じて初期選択を切り替える
		if(LoginDialog.getResult("MAIL_PERMIT_DIV").equals("01")) {
			addChoiceListWithFlags(9, text, value, 1, 137, margin, 173, state, 0);
		} else if(LoginDialog.getResult("MAIL_PERMIT_DIV").equals("00")) {
			addChoiceListWithFlags(9, text, value, 2, 137, margin, 173, state, 0);
		}

		addMenuButton(1, "KDFM0O", "KDFM0P", "");
		addMenuButton(0, "KDFM0I", "KDFM0J", "");

		focusId = 2;

		setSoftKeyLabels("戻る","");
	}

	/**
	 * ご本人さま登録情報変更(確認画面)の画面表示
	 *
	 */
	private void showPersonalInfoConfirm(String[] values) {

		// personalFields is set to the given array, the same one the caller passed in from the
		// static field.
		personalFields = values;

		int labelWidth = getTextWidth("漢字氏名: ");
		int width = getContentWidthDp() - labelWidth - 8;

		int margin = 0;
		margin += addPhoto("KDFBZ4", 0, margin);
		margin += addImage("KDFSBB", 0, margin);
		margin += 25; // 間
		addText("漢字氏名:", 0, margin);
		margin += addScrollableText(values[0] + "　" + values[1], labelWidth, margin, width);//漢字姓　漢字名
		addText("カナ氏名:", 0, margin);
		margin += addScrollableText(values[2] + "　" + values[3], labelWidth, margin, width);//カナ姓　カナ名

		String birthday = new StringBuffer()
		.append(values[4].substring(0, 4))//年
		.append("/")
		.append(values[4].substring(4, 6))//月
		.append("/")
		.append(values[4].substring(6, 8))//日
		.toString();

		addText("生年月日:", 0, margin);
		margin += addText(birthday, labelWidth, margin);//生年月日yyyy/mm/dd
		addText("電話番号:", 0, margin);
		margin += addText(values[5], labelWidth, margin);//携帯電話番号

		margin += addText("ﾒｰﾙｱﾄﾞﾚｽ:", 0, margin);
		margin += addScrollableText(" " + values[6], 0, margin, getContentWidthDp() - 8);

		String mailText;

		// Choice value "1" shows the configured OK text and "0" the NG text. Any other value shows
		// nothing.
		if(values[7].equalsIgnoreCase("1")) {
			mailText = AreaFileStore.getItemDefault("MAIL_PERMITOK_STR");
		} else if(values[7].equalsIgnoreCase("0")) {
			mailText = AreaFileStore.getItemDefault("MAIL_PERMITNG_STR");
		} else {
			mailText = "";
		}

		addText("お得な情報:", 0, margin);
		addText(mailText,getTextWidth("お得な情報: "),margin);//お得な情報の有無
		margin += 25; // 間
		margin += 25; // 間

		margin += addCenterButton(1, "KDFCB0", "KDFCB1", "", getContentWidthDp()/2, margin);

		addMenuButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 1;
		setSoftKeyLabels("戻る","");
	}

	/**
	 * 生年月日・電話番号入力の画面表示
	 *
	 */
	private void showBirthTelInput() {
		int margin = 0;
		// The origin screen in title picks the header photo from seven known IDs. KMGZ05 and
		// KMG410 share KDFBZ4, and an unknown origin gets no photo.
		currentCode = title;
		if(currentCode.equals("KMGZ04")){
			margin += addPhoto("KDFBZ3", 0, margin);
		}else if(currentCode.equals("KMGZ05") || currentCode.equals("KMG410")){
			margin += addPhoto("KDFBZ4", 0, margin);
		}else if(currentCode.equals("KMGZ07")){
			margin += addPhoto("KDFBZ5", 0, margin);
		}else if(currentCode.equals("KMGZ11")){
			margin += addPhoto("KDFBZ6", 0, margin);
		}else if(currentCode.equals("KMGZ12")){
			margin += addPhoto("KDFBZ7", 0, margin);
		}else if(currentCode.equals("KNG001")){
			margin += addPhoto("KDFBZ8", 0, margin);
		}else if(currentCode.equals("KNG002")){
			margin += addPhoto("KDFBZ9", 0, margin);
		}

		margin += addImage("KDFSC0", 0, margin);
		margin += 25; // 間

		//生年月日yyyymmdd
		addText("生年月日", 0, margin);
		//EditTextID 2
		margin += addEditText(2, "", 0, 1, 105, margin, 166, AreaFileStore.getItemIntDefault("INCHK_BIRTHDAY_DIGIT_CONST"));

		margin += addImage("KDFS04", 0, margin);
		margin += 25; // 間

		//PHONE NO
		addText("電話番号", 0, margin);
		//EditTextID 3
		margin += addEditText(3, "", 0, 1, 105, margin, 166, AreaFileStore.getItemIntDefault("INCHK_TELNO_DIGIT_MAX"));
		margin += addImage("KDFS05", 0, margin);

		addMenuButton(1, "KDFM0O", "KDFM0P", "");
		addMenuButton(0, "KDFM0I", "KDFM0J", "");

		focusId = 2;

		setSoftKeyLabels("戻る","");
	}

	/**
	 * 新パスワード入力の画面表示
	 *
	 */
	private void showPasswordChange(String[] values) {

		// Keeping the array here lets onNewPasswordInput on this same instance send the checked
		// birthday and phone number.
		birthTelValues = values;

		int margin = 0;
		// The same origin-to-photo mapping as showBirthTelInput, so both steps share one header.
		currentCode = title;
		if(currentCode.equals("KMGZ04")){
			margin += addPhoto("KDFBZ3", 0, margin);
		}else if(currentCode.equals("KMGZ05") || currentCode.equals("KMG410")){
			margin += addPhoto("KDFBZ4", 0, margin);
		}else if(currentCode.equals("KMGZ07")){
			margin += addPhoto("KDFBZ5", 0, margin);
		}else if(currentCode.equals("KMGZ11")){
			margin += addPhoto("KDFBZ6", 0, margin);
		}else if(currentCode.equals("KMGZ12")){
			margin += addPhoto("KDFBZ7", 0, margin);
		}else if(currentCode.equals("KNG001")){
			margin += addPhoto("KDFBZ8", 0, margin);
		}else if(currentCode.equals("KNG002")){
			margin += addPhoto("KDFBZ9", 0, margin);
		}

		margin += addImage("KDFSC1", 0, margin);
		margin += 25; // 間

		addText("新ﾊﾟｽﾜｰﾄﾞ", 0, margin);
		margin += 30; // 間
		//EditTextID 1
		addEditText(1, "", 1, 2, 40, margin, 200, AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MAX2"));
		margin += 30; // 間
		addText("新ﾊﾟｽﾜｰﾄﾞ確認", 0, margin);
		margin += 30; // 間
		//EditTextID 2
		margin += addEditText(2, "", 1, 2, 40, margin, 200, AreaFileStore.getItemIntDefault("INCHK_PWD_DIGIT_MAX2"));
		margin += 25; // 間

		//パスワードの表示切替
		String[] text = {App.getAppContext().getString(R.string.hide_password), App.getAppContext().getString(R.string.show_password)};
		String[] value = {"0", "1"};
		boolean[] state = new boolean[]{true,true};

		margin += addLinkedSpinner(4, text, value, null, 1, 40, margin, 200, state, 2);
		margin += 30; // 間
		// Center button ID 3 submits the new password.
		margin += addCenterButton(3, "KDFCC0", "KDFCC1", "", getContentWidthDp()/2, margin);//ＯＫボタン
		addMenuButton(0, "KDFM0I", "KDFM0J", "");

		focusId = 1;
		setSoftKeyLabels("戻る","");
	}

	/**
	 * 通信結果に機種変更用パスワードが含まれていれば暗号化して保存する
	 *
	 */
	@Override
	public void onComplete() {
		// Only a response with a model_chng_pwd value changes the stored data. It is encrypted
		// with the AppState key and IV so that showMachineChange can decrypt it; otherwise the
		// stored value is left as it was.
		if (CardRequestService.getLastResponse().get("model_chng_pwd") != null) {
			CipherUtil.saveStored(CipherUtil.encrypt(CardRequestService.getLastResponse().get("model_chng_pwd"), AppState.cipherKey, AppState.cipherIv));
		}
	}

}
