/*
 * Runs a point download and point deposit flow as a chain of screens, each one a PointScreen built
 * with a screen code. The constructor draws the screen for that code, and onSelect passes button
 * ids to the handler for the current code. A handler sends a card request, stores what it needs in
 * static fields, then builds and runs the next PointScreen, whose constructor reads those fields
 * back. So each handler must fill dlParams, pointMap, pageNo, depositValues, applyLimitDay or
 * selectedPoint before it creates the screen that reads them. Most draw methods refresh app state
 * first and cancel when that returns 8001.
 */
package app.charge;

import java.util.Hashtable;

import waon.app.TopScreen;
import app.area.AppState;
import app.area.AreaFileStore;
import app.area.AnimationScreen;
import app.area.CardRequestService;
import app.area.DisplayScreen;
import app.area.InputChecker;
import app.area.LoginDialog;
import app.area.MessageDialog;
import app.area.ViewSettings;

public class PointScreen extends DisplayScreen
{

/**
 * Last response of request 11110, holding the current page of the list that the KMG810 branch of
 * the constructor draws.
 */
private static Hashtable<String,String> pointMap;
/**
 * Page index shared by the list loop in handleDownloadStep and the KMG810 screen, where -1 ends
 * the loop.
 */
private static int pageNo;
private static final String errorMessage=AreaFileStore.getLabeledItem("MSG_KMMZ42");
private static int[] balance=new int[2];
/**
 * Slots are [0] summed balance text, [1] downloadable points, [2] points to download and [3]
 * nearest expiring total.
 */
private static String[] dlParams=new String[4];
private static String totalPoints="";
private static String pointText="";
/**
 * handlePointInfo replaces this with three entries: [0] the exchange unit from min_dep_rate, [1]
 * srv_dep_point and [2] dep_enable_point.
 */
private static String[] depositValues=new String[2];
private static String applyLimitDay="";
private static String selectedPoint="";
/**
 * Set per instance by showPointList from next_flg, where "0" means there is no next page.
 */
String nextFlag="";

public PointScreen(String screen)
{
  super(screen);
  // "START" opens the menu screen KMGZ07, and any other code is used as given.
  if(screen=="START")screenName="KMGZ07";
  else screenName=screen;
  // Each branch draws its screen only from the static fields filled by the handler that created
  // this instance.
  if(screenName=="KMG800"){
    showDownloadScreen(dlParams[1],dlParams[3]);
  }
  if(screenName=="KMG801"){
    showDownloadConfirm(dlParams[2],dlParams[1]);
  }
  if(screenName=="KMG802"){
    new MessageDialog(100,screenName).execute();
  }
  if(screenName=="KMG803"){
    showDownloadAmountScreen(dlParams[1],dlParams[3]);
  }
  if(screenName=="KMG810"){
    showPointList(pointMap,pageNo);
  }
  if(screenName=="KMGP00"){
    showGuide();
  }
  if(screenName=="KMGP10"){
    showExchangeForm();
  }
  if(screenName=="KMGP11"){
    showExchangeConfirm(selectedPoint,applyLimitDay);
  }
  if(screenName=="KMGP12"){
    showDepositDone(selectedPoint);
  }
  if(screenName=="KMGP20"){
    showTextPage();
  }
  if(screenName=="KMGZ07"){
    MessageDialog.message="KDFBZ5";
    checkLoginAndStart();
  }
}

/**
 * Opens the download screen with the values passed in, not with those already stored in dlParams.
 */
public PointScreen(String enablePoint,String nearestPoint)
{
  super("KMG800");
  MessageDialog.message="KDFBZ5";
  showDownloadScreen(enablePoint,nearestPoint);
}

private void resetPage()
{
  // Setting -1 makes the page loop in handleDownloadStep stop once this list screen returns.
  pageNo=-1;
  cancel();
}

@Override
public void onBackPressed()
{
  if(screenName=="KMG810")resetPage();
  else super.onBackPressed();
}

// Route button or menu events based on the current screen
@Override
public void onSelect(int id)
{
  if(screenName=="KMG800")handleDownloadStep(id);
  if(screenName=="KMG801")handleDownloadConfirm(id);
  if(screenName=="KMG803")handleDownloadAmount(id);
  if(screenName=="KMG810")handlePageNav(id);
  if(screenName=="KMGP00")handlePointInfo(id);
  if(screenName=="KMGP10")handleDepositStep(id);
  if(screenName=="KMGP11")handleDepositConfirm(id);
  if(screenName=="KMGP12")handleDepositDone(id);
  if(screenName=="KMGZ07")handleMenuStart(id);
}

// Advance the point download flow
private void handleDownloadStep(int id)
{
  if(id==0)finish();
  DisplayScreen nextScreen;
  // Choice 1 downloads all available points, capped at POINT_DL_MAX: with 5000 available and a max
  // of 3000, dlParams[2] becomes "3000", while 2000 available stays "2000".
  if(id==1){
    if(!InputChecker.checkNonZero(dlParams[1]))return;
    int max=AreaFileStore.getItemIntDefault("POINT_DL_MAX");
    if(Integer.parseInt(dlParams[1])>max)dlParams[2]=String.valueOf(max);
    else dlParams[2]=dlParams[1];
    nextScreen=new PointScreen("KMG801");
    nextScreen.execute();
  }
  if(id==2){
    if(!InputChecker.checkAmountMin100(dlParams[1]))return;
    nextScreen=new PointScreen("KMG803");
    nextScreen.execute();
  }
  // Choice 3 loops over pages: each pass requests page pageNo and shows it, and the list screen's
  // buttons change pageNo before finishing.
  if(id==3){
    if(!InputChecker.checkNonZero(dlParams[1]))return;
    // A refresh result of 8001 cancels, and a resultCode of "00" returns without showing the list.
    if(AppState.refreshState(false)==8001){cancel();return;}
    if(AppState.resultCode.equals("00"))return;
    Hashtable<String,String> response;
    int rc;
    ViewSettings settings=new ViewSettings();
    settings.setPosition(0);
    settings.setVisible(true);
    pageNo=0;
    // Last page that was shown, used to retry after a -3 result
    int lastPage=-1;
    while(pageNo!=-1){
    settings.putValue("page_no",""+pageNo);
    rc=CardRequestService.executeWithCheck("11110",settings);
    if(rc==0){
      pointMap=CardRequestService.getLastResponse();
      response=pointMap;
      // A page counts only when its first row has both a name and points; otherwise the error is
      // shown and the loop ends.
      if(response.get("premium_pro_name_0")!=null&&
        response.get("dl_enable_point_0")!=null){
        lastPage=pageNo;
        nextScreen=new PointScreen("KMG810");
        nextScreen.execute();
        // A cancelled list screen ends the loop.
        if(DisplayScreen.cancelled)pageNo=-1;
      }
      else{
        InputChecker.showError("KMMZ1Q");
        pageNo=-1;
        return;
      }
    }else if(rc==-1){
      pageNo=-1;
      cancel();
    }else if(rc==-3){
      pageNo=lastPage;
    }
    }
  }
}

// Advance the point download confirmation flow
private void handleDownloadConfirm(int id)
{
  DisplayScreen nextScreen;
  if(id==0)finish();
  if(id==1){
    // The chosen amount is checked against the current balances before request 09120 is sent.
    int[] current=InputChecker.currentPointBalances();
    if(!InputChecker.checkPointTotal(dlParams[2],current))return;
    ViewSettings settings=new ViewSettings();
    settings.putValue("dl_point",dlParams[2]);
    settings.putValue("dl_enable_point",dlParams[1]);
    settings.setPosition(0);
    settings.setVisible(true);
    // Success sets the display code to the new dl_enable_point_0, -1 cancels, -4 opens the LEAVE
    // member screen, and every failure sets the display code to "-".
    int rc=CardRequestService.executeWithIcRead("09120",settings);
    if(rc==0){
        Hashtable<String,String> response=CardRequestService.getLastResponse();
        TopScreen.setDisplayCode(response.get("dl_enable_point_0"));
        nextScreen=new PointScreen("KMG802");
        nextScreen.execute();
    }
    else{
      if(rc==-1){
        TopScreen.setDisplayCode("-");
        cancel();
      }else if(rc==-4){
        TopScreen.setDisplayCode("-");
        nextScreen=new MemberScreen("LEAVE");
        nextScreen.execute();
      }else{
        TopScreen.setDisplayCode("-");
      }
    }
  }
}

// Validate the entered download amount
private void handleDownloadAmount(int id)
{
  if(id==0)finish();
  if(id==1){
    int[] current=InputChecker.currentPointBalances();
    String amt=getInputText(2);
    if(!InputChecker.checkPointDown(amt,current[0],current[1],dlParams[1]))return;
    // The field takes hundreds, shown with a fixed "00" suffix, so an entry of 15 gives
    // dlParams[2] "1500".
    dlParams[2]=amt.concat("00");
    new PointScreen("KMG801").execute();
  }
}

// Move between result pages
private void handlePageNav(int id)
{
  if(id==0){
    pageNo=-1;
    cancel();
  }
  if(id==1){
    // The next_flg value "0" blocks Next and page 0 blocks Back; finishing hands control back to
    // the loop, which fetches the new pageNo.
    if(nextFlag.equals("0"))return;
    pageNo++;
    finish();
  }
  if(id==2){
    if(pageNo==0)return;
    pageNo--;
    finish();
  }
}

// Fetch and display point information
private void handlePointInfo(int id)
{
  DisplayScreen nextScreen;
  if(id==0)finish();
  if(id==1){
    if(AppState.refreshState(false)==8001){cancel();return;}
    // The 26110 response fills depositValues and applyLimitDay, which the KMGP10 and KMGP11
    // screens read.
    balance=InputChecker.currentPointBalances();
    ViewSettings settings=new ViewSettings();
    settings.setPosition(0);
    settings.setVisible(true);
    settings.setConfirmed(true);
    int rc=CardRequestService.executeWithCheck("26110",settings);
    if(rc==0){
      Hashtable<String,String> response=CardRequestService.getLastResponse();
      depositValues=new String[3];
      depositValues[0]=response.get("min_dep_rate");
      depositValues[1]=response.get("srv_dep_point");
      depositValues[2]=response.get("dep_enable_point");
      applyLimitDay=response.get("apply_lmt_day");
      nextScreen=new PointScreen("KMGP10");
      nextScreen.execute();
    }else if(rc==-1){
      cancel();
    }
  }
  if(id==2){
    // The animation covers the fetch from POINT_TEXT_URL and stops before lastErrorCode is
    // checked.
    AnimationScreen anim=new AnimationScreen();
    anim.show(0);
    String url=AreaFileStore.getItemDefault("POINT_TEXT_URL");
    pointText=CardRequestService.fetchString(url);
    anim.stopTimer();
    int errorCode=CardRequestService.lastErrorCode;
    if(errorCode==0){
      nextScreen=new PointScreen("KMGP20");
    }else{
      // errorMessage is cleared first so that a null left by setErrorFromReturnCode can be seen
      // and replaced by "", which gives the dialog non-null text.
      CardRequestService.errorMessage=null;
      CardRequestService.setErrorFromReturnCode(errorCode);
      if(CardRequestService.errorMessage==null)CardRequestService.errorMessage="";
      nextScreen=new MessageDialog(10,CardRequestService.errorMessage);
    }
    nextScreen.execute();
  }
}

// Advance the point deposit input flow
private void handleDepositStep(int id)
{
  if(id==0)finish();
  if(id==1){
    String point=getInputText(2);
    // selectedPoint is stored before validation, and the totalPoints parsed here was set by
    // showExchangeForm.
    selectedPoint=point;
    if(!InputChecker.checkPointExchange(point,depositValues[2],depositValues[0],Integer.parseInt(totalPoints)))return;
    new PointScreen("KMGP11").execute();
  }
}

// Handle point deposit confirmation
private void handleDepositConfirm(int id)
{
  DisplayScreen nextScreen;
  if(id==1){
    ViewSettings settings=new ViewSettings();
    settings.putValue("dep_point_point",selectedPoint);
    settings.setPosition(0);
    settings.setVisible(true);
    // Request 26120 sends selectedPoint; -1 cancels, -4 opens the LEAVE member screen, and other
    // failures keep this screen.
    int rc=CardRequestService.executeWithIcRead("26120",settings);
    if(rc==0){
      nextScreen=new PointScreen("KMGP12");
      nextScreen.execute();
    }else{
      if(rc==-1){
        cancel();
      }else if(rc==-4){
        nextScreen=new MemberScreen("LEAVE");
        nextScreen.execute();
      }
    }
  }
  if(id==0)finish();
}

// Return from point deposit completion
private void handleDepositDone(int id)
{
  if(id==0){
    cancel();
  }
}

// Handle the point menu selections
private void handleMenuStart(int id)
{
  DisplayScreen nextScreen;
  if(id==1){
    ViewSettings settings=new ViewSettings();
    settings.setPosition(0);
    settings.setVisible(true);
    settings.setConfirmed(true);
    int rc=CardRequestService.executeWithCheck("09110",settings);
    if(rc==0){
      Hashtable<String,String> response=CardRequestService.getLastResponse();
      // A fresh array fills only [1] and [3]; [0] and [2] stay null until the download screen and
      // a later choice set them.
      dlParams=new String[4];
      dlParams[1]=response.get("dl_enable_point_0");
      dlParams[3]=response.get("dl_nearest_point");
      nextScreen=new PointScreen("KMG800");
      nextScreen.execute();
    }else if(rc==-1){
      cancel();
    }
  }
  if(id==2){
    nextScreen=new PointScreen("KMGP00");
    nextScreen.execute();
  }
  if(id==3){
    nextScreen=new ChargeScreen("KMGA00");
    nextScreen.execute();
    // The message code is reset after the charge screen returns.
    MessageDialog.message="KDFBZ5";
  }
  if(id==0){
    cancel();
  }
}

// Show the point download screen
private void showDownloadScreen(String enablePoint,String nearestPoint)
{
  if(AppState.refreshState(false)==8001){cancel();return;}
  int[] current=InputChecker.currentPointBalances();
  // The balance shown is the sum of the two values from currentPointBalances. For example, 1200
  // + 300 gives "1500".
  dlParams[0]=""+(current[0]+current[1]);
  dlParams[1]=enablePoint;
  dlParams[3]=nearestPoint;
  int y=addPhoto("KDFBZ5",0,0);
  y+=addImage("KDFS80",0,y)+25;
  y+=addText("ﾀﾞｳﾝﾛｰﾄﾞ可能ﾎﾟｲﾝﾄ数",0,y);
  y+=addText(InputChecker.formatThousands(dlParams[1]).concat("ﾎﾟｲﾝﾄ"),0,y);
  y+=addImage("KDFS8C",0,y);
  y+=addText("直近の有効期限ﾎﾟｲﾝﾄ合計",0,y);
  y+=addText(InputChecker.formatThousands(dlParams[3]).concat("ﾎﾟｲﾝﾄ"),0,y);
  y+=addText("WAONﾎﾟｲﾝﾄ残高",0,y);
  addText(InputChecker.formatThousands(dlParams[0]).concat("ﾎﾟｲﾝﾄ"),0,y);
  addMenuButton(1,"KDFM80","KDFM81","");
  addMenuButton(2,"KDFM83","KDFM84","");
  addMenuButton(3,"KDFM86","KDFM87","");
  addMenuButton(0,"KDFM0I","KDFM0J","");
  focusId=1;
  setSoftKeyLabels("戻る","");
}

// Show the point download confirmation screen
private void showDownloadConfirm(String dlPoint,String enablePoint)
{
  if(AppState.refreshState(false)==8001){cancel();return;}
  dlParams[2]=dlPoint;
  dlParams[1]=enablePoint;
  int[] current=InputChecker.currentPointBalances();
  // Balance after download is both balances plus the download, so 1200 + 300 + 1000 gives "2500".
  String result=""+(current[0]+current[1]+Integer.parseInt(dlPoint));
  int y=addPhoto("KDFBZ5",0,0);
  y+=addImage("KDFS81",0,y)+25;
  y+=addText("ﾀﾞｳﾝﾛｰﾄﾞﾎﾟｲﾝﾄ数",0,y);
  y+=addText(InputChecker.formatThousands(dlParams[2]).concat("ﾎﾟｲﾝﾄ"),0,y);
  y+=addText("受取後WAONﾎﾟｲﾝﾄ残高",0,y);
  y+=addText(InputChecker.formatThousands(result).concat("ﾎﾟｲﾝﾄ"),0,y)+25;
  addCenterButton(1,"KDFC03","KDFC04","",getContentWidthDp()/2,y+25);
  addMenuButton(0,"KDFM0I","KDFM0J","");
  focusId=1;
  setSoftKeyLabels("戻る","");
}

// Show the download amount input screen
private void showDownloadAmountScreen(String enablePoint,String nearestPoint)
{
  if(AppState.refreshState(false)==8001){cancel();return;}
  int[] current=InputChecker.currentPointBalances();
  dlParams[0]=""+(current[0]+current[1]);
  dlParams[1]=enablePoint;
  dlParams[3]=nearestPoint;
  int y=addPhoto("KDFBZ5",0,0);
  y+=addImage("KDFS83",0,y)+25;
  y+=addText("ﾀﾞｳﾝﾛｰﾄﾞ可能ﾎﾟｲﾝﾄ数",0,y);
  y+=addText(InputChecker.formatThousands(dlParams[1]).concat("ﾎﾟｲﾝﾄ"),0,y);
  y+=addImage("KDFS8C",0,y);
  y+=addText("直近の有効期限ﾎﾟｲﾝﾄ合計",0,y);
  y+=addText(InputChecker.formatThousands(dlParams[3]).concat("ﾎﾟｲﾝﾄ"),0,y);
  y+=addText("WAONﾎﾟｲﾝﾄ残高",0,y);
  y+=addText(InputChecker.formatThousands(dlParams[0]).concat("ﾎﾟｲﾝﾄ"),0,y)+25;
  // Label, input field and unit suffix share one row
  addText("ﾀﾞｳﾝﾛｰﾄﾞﾎﾟｲﾝﾄ",0,y);
  // Field id 2 is read back by getInputText(2) in handleDownloadAmount, with its digit limit taken
  // from INCHK_POINTDOWN_DIGIT_MAX.
  addEditText(2,"",0,1,140,y,70,AreaFileStore.getItemIntDefault("INCHK_POINTDOWN_DIGIT_MAX"));
  addText("00ﾎﾟｲﾝﾄ",215,y+2);
  addMenuButton(1,"KDFM0O","KDFM0P","");
  addMenuButton(0,"KDFM0I","KDFM0J","");
  focusId=2;
  setSoftKeyLabels("戻る","");
}

// Show a page of point history
private void showPointList(Hashtable<String,String> response,int pageNo)
{
  PointScreen.pageNo=pageNo;
  // A last page shows Back only when it is past page 0; any other page shows Next, plus Back when
  // it is past page 0, and Menu always appears.
  nextFlag=response.get("next_flg");
  int y=addPhoto("KDFBZ5",0,0);
  y+=addImage("KDFS8A",0,y);
  drawPointRows(response,y+addImage("KDFBZ1",0,y));
  if(nextFlag.equals("0")){
    if(pageNo==0)focusId=0;
    else{
      focusId=2;
      addMenuButton(2,"KDFM0C","KDFM0D","");
    }
  }else{
    focusId=1;
    addMenuButton(1,"KDFM09","KDFM0A","");
    if(pageNo!=0)addMenuButton(2,"KDFM0C","KDFM0D","");
  }
  addMenuButton(0,"KDFM00","KDFM01","");
  setSoftKeyLabels("ﾒﾆｭｰ","");
}

// Show the point guide screen
private void showGuide()
{
  // The guide image is placed under the photo at the height that addPhoto returns.
  addImage("KDFSP0",0,addPhoto("KDFBZ5",0,0));
  addMenuButton(1,"KDFM0O","KDFM0P","");
  addMenuButton(2,"KDFMP0","KDFMP1","");
  addMenuButton(0,"KDFM0I","KDFM0J","");
  focusId=1;
  setSoftKeyLabels("戻る","");
}

// Show the point deposit input form
private void showExchangeForm()
{
  // totalPoints is recomputed here because handleDepositStep parses it when it validates the
  // input.
  if(AppState.refreshState(false)==8001){cancel();return;}
  balance=InputChecker.currentPointBalances();
  totalPoints=String.valueOf(balance[0]+balance[1]);
  int y=addPhoto("KDFBZ5",0,0);
  y+=addImage("KDFSPA",0,y)+25;
  y+=addText("ｾﾝﾀｰ預け入れ中ﾎﾟｲﾝﾄは、",0,y);
  y+=addText(InputChecker.formatThousands(depositValues[1]).concat("ﾎﾟｲﾝﾄです。"),25,y);
  y+=addText("預け入れできるﾎﾟｲﾝﾄは、あと",0,y);
  y+=addText(InputChecker.formatThousands(depositValues[2]).concat("ﾎﾟｲﾝﾄです。"),25,y)+25;
  y+=addText("WAONﾎﾟｲﾝﾄ残高",0,y);
  y+=addText(InputChecker.formatThousands(totalPoints).concat("ﾎﾟｲﾝﾄ"),25,y)+25;
  y+=addText("預け入れﾎﾟｲﾝﾄ数",10,y);
  // Field id 2 is read by handleDepositStep, with its limit from INCHK_POINT_EXCHANGE_MAX.
  y+=addEditText(2,"",0,1,15,y,130,AreaFileStore.getItemIntDefault("INCHK_POINT_EXCHANGE_MAX"))+25;
  y+=addText("交換単位",0,y);
  addText(InputChecker.formatThousands(depositValues[0]).concat("ﾎﾟｲﾝﾄ"),25,y);
  addMenuButton(1,"KDFM0O","KDFM0P","");
  addMenuButton(0,"KDFM0I","KDFM0J","");
  focusId=2;
  setSoftKeyLabels("戻る","");
}

// Show the point deposit confirmation screen
private void showExchangeConfirm(String deposit,String applyLimitDay)
{
  if(AppState.refreshState(false)==8001){cancel();return;}
  balance=InputChecker.currentPointBalances();
  totalPoints=String.valueOf(balance[0]+balance[1]);
  int y=addPhoto("KDFBZ5",0,0);
  y+=addImage("KDFSPB",0,y)+25;
  y+=addText("預け入れﾎﾟｲﾝﾄ数",0,y);
  y+=addText(InputChecker.formatThousands(deposit).concat("ﾎﾟｲﾝﾄ"),25,y);
  y+=addText("WAONﾎﾟｲﾝﾄ残高",0,y);
  // The balance shown is the total minus the deposit, so 2500 - 1000 gives "1500".
  y+=addText(InputChecker.formatThousands(
    Integer.toString(Integer.parseInt(totalPoints)-Integer.parseInt(deposit))
  ).concat("ﾎﾟｲﾝﾄ"),25,y)+25;
  y+=addText("交換申請期限",0,y);
  y+=addText(applyLimitDay.concat("まで"),25,y);
  addCenterButton(1,"KDFCP0","KDFCP1","",getContentWidthDp()/2,y+25);
  addMenuButton(0,"KDFM0I","KDFM0J","");
  focusId=1;
  setSoftKeyLabels("戻る","");
}

// Show the point deposit completion screen
private void showDepositDone(String deposit)
{
  if(AppState.refreshState(false)==8001){cancel();return;}
  balance=InputChecker.currentPointBalances();
  // Balances are read again after the deposit request, so the total shown is the one after the
  // deposit.
  totalPoints=String.valueOf(balance[0]+balance[1]);
  int y=addPhoto("KDFBZ5",0,0);
  y+=addImage("KDFSPD",0,y)+25;
  y+=addText("今回預け入れﾎﾟｲﾝﾄ数",0,y);
  y+=addText(InputChecker.formatThousands(deposit).concat("ﾎﾟｲﾝﾄ"),25,y);
  y+=addText("WAONﾎﾟｲﾝﾄ残高",0,y);
  y+=addText(InputChecker.formatThousands(totalPoints).concat("ﾎﾟｲﾝﾄ"),25,y)+25;
  addImage("KDFSPE",0,y);
  addMenuButton(0,"KDFM00","KDFM01","");
  focusId=0;
  setSoftKeyLabels("ﾒﾆｭｰ","");
}

// Show the point guide text
private void showTextPage()
{
  // Shows the text fetched by handlePointInfo choice 2.
  addLabel(pointText,1,0,0);
  setSoftKeyLabels("戻る","");
}

// Check the login state and show the point menu
private void checkLoginAndStart()
{
  // Checks run in order: a true executeCharge finishes, then an unlogged user gets errorMessage,
  // and the LoginDialog must leave a session before the menu is drawn.
  if(InputChecker.executeCharge()){
    finish();
    return;
  }
  if(!InputChecker.isLoggedIn()){
    MessageDialog dlg=new MessageDialog(1,errorMessage);
    dlg.execute();
    finish();
    return;
  }
  LoginDialog dlg=new LoginDialog("KMGZ07");
  dlg.execute();
  if(!LoginDialog.hasSession()){
    finish();
    return;
  }
  addPhoto("KDFBZ5",0,0);
  addMenuButton(1,"KDFMh0","KDFMh1","");
  addMenuButton(2,"KDFMh6","KDFMh7","");
  addMenuButton(3,"KDFMh9","KDFMhA","");
  addMenuButton(0,"KDFM00","KDFM01","");
  focusId=1;
  setSoftKeyLabels("ﾒﾆｭｰ","");
}

// Draw point history rows
private void drawPointRows(Hashtable<String,String> map,int y)
{
  // Rows are read by index suffix until CENTER_TRADE_DISP_NUM, stopping at the first index whose
  // date, name or formatted points is null; with 10 allowed and rows 0 to 2 complete, index 3
  // stops it and rowCount is 3.
  int dispNum=AreaFileStore.getItemIntDefault("CENTER_TRADE_DISP_NUM");
  String[] dateArr=new String[dispNum];
  String[] nameArr=new String[dispNum];
  String[] pointArr=new String[dispNum];
  try{
    int rowCount=0;
    for(int index=0;index<dispNum;index++){
      dateArr[index]=map.get("occur_date_"+index);
      nameArr[index]=map.get("premium_pro_name_"+index);
      pointArr[index]=InputChecker.formatThousands(map.get("dl_enable_point_"+index));
      rowCount++;
      if(dateArr[index]==null||pointArr[index]==null||nameArr[index]==null){
        rowCount--;
        break;
      }
    }
    // Only complete rows are drawn, each followed by a separator image.
    for(int index=0;index<rowCount;index++){
      y+=addWrappedText(dateArr[index],1,0,y);
      y+=addText(nameArr[index],0,y);
      y+=addText("Ｐ"+pointArr[index],0,y);
      y+=addImage("KDFBZ1",0,y);
    }
  }catch(Exception e){
  }
}

}
