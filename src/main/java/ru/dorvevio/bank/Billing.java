/*
 * Screen that unlocks the professional version either through a Google Play in-app purchase of
 * SKU_PROF or through a numeric code typed into a dialog. Both paths end in activProg, which
 * checks the code with isValid, saves it with the current date in the "options" preferences, and
 * refreshes the button and label through activStatus. On a tap, payMarket connects and checks
 * owned purchases. If there are none, listSKU fetches the product and startBye opens the Play
 * purchase screen, whose result reaches purchasesUpdatedListener, then handlePurchase2, and
 * activation follows once the acknowledgement succeeds. On creation, owned purchases are checked
 * without ever starting a new purchase.
 */
package ru.dorvevio.bank;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

//-----------------------------------------------------------------------------------
public class Billing extends AppCompatActivity {
  /**
   * Built in onCreate and used by every billing method afterwards, so none of them may run before
   * onCreate.
   */
  private BillingClient    billingClient;
  private final ComMod comMod = new ComMod();
  static final  int        RC_REQUEST  = 10001;
  static final  String     SKU_PROF    = "prof_ver";
  /**
   * The billing library calls this after a purchase flow ends. Only an OK result with a non-null
   * list reaches handlePurchase2, and any other response code changes nothing.
   */
  private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, list) -> {
    Log.i("BillingPlus","PurchasesUpdatedListener");
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
      for (Purchase purchase : list) {
        handlePurchase2(purchase);
      }
    }else {
      billingResult.getResponseCode();
    }
  };
  /**
   * This instance initializer assigns the listener when the object is constructed, before
   * onCreate, so handlePurchase2 always has it to pass. Only an OK acknowledgement activates the
   * program, and a failed one leaves the state as it was.
   */
  private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;{
    acknowledgePurchaseResponseListener = billingResult -> {
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
        Log.i("BillingPlus", "Отладочное сообщение = " + billingResult.getDebugMessage());
        Log.i("BillingPlus", "Подтверждение прошло. Программа активирована.");
        // The fixed code passes through the same isValid check as a typed code, so activation
        // after a purchase depends on it passing.
        activProg("9990264");
      }
    };
  }

  //-----------------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_billing);
    setTitle(getString(R.string.stLabActiv));

    findViewById(R.id.butPayMarket).setOnClickListener(v -> payMarket());
    findViewById(R.id.butCode).setOnClickListener(v -> runActivCode());

    // Pending purchases are allowed here, but handlePurchase2 and testSKU act only on PURCHASED
    // ones, so a pending purchase activates nothing until it completes.
    billingClient = BillingClient.newBuilder(this)
      .setListener(purchasesUpdatedListener)
      .enablePendingPurchases()
      .build();

    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        Log.i("BillingPlus", "billingResult.getResponseCode() =  " + Integer.toString(billingResult.getResponseCode()));
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
          // The history query only logs its records and plays no part in activation. The get(0)
          // call assumes each record carries at least one SKU.
          billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, ( billingResult1, list) -> {
            if(billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              if(list != null) {
                Log.i("BillingPlus", "Количество записей в PurchaseHistoryRecord =  " + list.size());
                for (PurchaseHistoryRecord purchase : list) {
                  Log.i("BillingPlus", "Информация =  " + purchase.getOriginalJson());
                  Log.i("BillingPlus", "Информация =  " + purchase.getSkus().get(0));
                  Log.i("BillingPlus", "Информация =  " + purchase.getDeveloperPayload());
                  Log.i("BillingPlus", "Информация =  " + purchase.getPurchaseToken());
                  Log.i("BillingPlus", "Информация =  " + purchase.getPurchaseTime());
                }
              }else{
                Log.i("BillingPlus", "Количество записей в PurchaseHistoryRecord =  0");
              }
            }
        });
          // This checks purchases the user already owns. It passes false to testSKU, so startup
          // can acknowledge or activate an existing purchase but never opens the purchase screen.
          Purchase.PurchasesResult result=billingClient.queryPurchases(BillingClient.SkuType.INAPP);
          Log.i("BillingPlus", "Код ответа =  " + result.getResponseCode());
          if(result.getPurchasesList() != null) Log.i("BillingPlus", "Количество покупок =  " + result.getPurchasesList().size());

          if(result != null && result.getPurchasesList() != null) testSKU(result.getPurchasesList(),false);
        }
      }
      @Override
      public void onBillingServiceDisconnected() {  Log.i("BillingPlus", "2");}
    });

    Log.i("BillingPlus","00");
  }

  //-----------------------------------------------------------------------------------
  @Override
  protected void onResume() {
    super.onResume();
    // Refreshes the button and label whenever the screen comes back, for example after the Play
    // purchase screen closes.
    activStatus();
  }

  //-----------------------------------------------------------------------------------
  void handlePurchase1(Purchase purchase) {
    // Consuming the purchase token lets the item be bought again. On an OK response it activates
    // exactly like the acknowledgement path does.
    ConsumeParams consumeParams =
      ConsumeParams.newBuilder()
        .setPurchaseToken(purchase.getPurchaseToken())
        .build();

    ConsumeResponseListener listener = new ConsumeResponseListener() {
      @Override
      public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          // Обработка информации о подтверждении покупки.
          Log.i("BillingPlus","Отладочное сообщение = "+billingResult.getDebugMessage());
          Log.i("BillingPlus","Подтверждение прошло. Программа активирована.");
          activProg("9990264");
        }
      }
    };

    billingClient.consumeAsync(consumeParams, listener);
  }
  //-----------------------------------------------------------------------------------
  void handlePurchase2(Purchase purchase) {
    // Only completed purchases are acted on. Ones already acknowledged are skipped here because
    // testSKU activates them directly, and the acknowledgement result arrives later in
    // acknowledgePurchaseResponseListener.
    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
      // Подтверждение покупки.
      if (!purchase.isAcknowledged()) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
           AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
      }
    }
  }

  //-----------------------------------------------------------------------------------
  private void payMarket() {
    Log.i("BillingPlus","0");
    // Each tap opens a connection and decides what to do only after setup finishes. If setup
    // fails, the only effect is a log line.
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        Log.i("BillingPlus", "res  " + Integer.toString(billingResult.getResponseCode()));
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
          int counPurchase = 0;
          Purchase.PurchasesResult result=billingClient.queryPurchases(BillingClient.SkuType.INAPP);
          // The count stays 0 when the result or its list is null, so a missing list is treated as
          // no purchases and leads to offering the product.
          if(result != null && result.getPurchasesList() != null) counPurchase = result.getPurchasesList().size();
          Log.i("BillingPlus", "Код ответа =  " + result.getResponseCode());
          Log.i("BillingPlus", "Количество покупок = " + counPurchase);
          // For example, with no owned purchases the purchase screen opens. With one acknowledged
          // prof_ver purchase, testSKU activates the program and no new purchase starts.
          if (counPurchase == 0) listSKU();
          else if(result != null && result.getPurchasesList() != null) testSKU(result.getPurchasesList(), true);
        }
      }
      @Override
      public void onBillingServiceDisconnected() {  Log.i("BillingPlus", "2");}
    });
    Log.i("BillingPlus",  "00");
  }
  //-----------------------------------------------------------------------------------
  private void testSKU(List<Purchase> listPurch,Boolean flagStartBye) {
    for(Purchase purchase:listPurch){
      Log.i("BillingPlus", "Покупка = " + purchase.getOriginalJson());
      Log.i("BillingPlus", "Покупка = " + purchase.getSkus().get(0));
      Log.i("BillingPlus", "Покупка = " + purchase.getPurchaseState());
      Log.i("BillingPlus", "Покупка = " + purchase.isAcknowledged());

      if (purchase.getSkus().size() > 0 && purchase.getSkus().get(0).equalsIgnoreCase(SKU_PROF) ) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
          if (purchase.isAcknowledged()) {
            Log.i("BillingPlus", "Найдена подтвержденная покупка. Программа активирована.");
            activProg("9990264");
          } else {
            Log.i("BillingPlus", "Запрос подтверждения");
            handlePurchase2(purchase);
          }
        }
        // A matching purchase that is not yet completed, such as a pending one, restarts the
        // purchase flow, but only when called from payMarket.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED && flagStartBye) {
          listSKU();
        }
      }
    }
  }
  //-----------------------------------------------------------------------------------
  private void listSKU() {
    // Product details are requested for the single SKU, and the first entry returned starts the
    // flow. The response code is not inspected, and a null or empty list ends the attempt with
    // nothing shown.
    List<String> skuList = new ArrayList<>();
    skuList.add(SKU_PROF);
    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
    billingClient.querySkuDetailsAsync(params.build(),
      (billingResult, skuDetailsList) -> {
        if (skuDetailsList != null && skuDetailsList.size()>0) {
          Log.i("BillingPlus", skuDetailsList.get(0).getOriginalJson());
          startBye(skuDetailsList.get(0));
        }
      });
  }
  //-----------------------------------------------------------------------------------
  private void startBye(SkuDetails skuDetails) {
    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
      .setSkuDetails(skuDetails)
      .build();
    // The Play purchase screen opens over this activity. Its outcome arrives through
    // purchasesUpdatedListener, not through this return value.
    billingClient.launchBillingFlow(this, flowParams).getResponseCode();
  }
  //-----------------------------------------------------------------------------------
  private void activProg(String newCod){
    // Both purchase paths and the code dialog pass through here. Success saves the code and the
    // date to the private "options" preferences with apply, which writes in the background. Either
    // outcome then refreshes the screen.
    if(isValid(newCod) ) {
      comMod.setOrgID(newCod);
      SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
      Calendar calendar    = Calendar.getInstance();

      SharedPreferences sharedPreferences = getSharedPreferences("options", MODE_PRIVATE);
      SharedPreferences.Editor ed = sharedPreferences.edit();
      ed.putString("orgid", comMod.getOrgID());
      // The yyyy-MM-dd pattern gives a ten-character date with zero-padded month and day.
      ed.putString("activdate", fmt.format(calendar.getTime()));
      ed.apply();

      Toast.makeText(getApplicationContext(), getString(R.string.stLab29),  Toast.LENGTH_LONG).show();
    }else{
      Toast.makeText(getApplicationContext(), getString(R.string.stMes21),  Toast.LENGTH_LONG).show();
    }
    activStatus();
  }
  //-----------------------------------------------------------------------------------
  private void activStatus(){
    Button butPM = findViewById(R.id.butPayMarket);
    TextView textLInfo = findViewById(R.id.textLInfo);
    // The screen state depends only on the org ID: when it is empty, purchasing is enabled with
    // the not-activated label, and any other value disables the purchase button.
    if( comMod.getOrgID().equalsIgnoreCase("")){
      butPM.setEnabled(true);
      textLInfo.setText(getString(R.string.stLab28)+"\n");
    }else{
      butPM.setEnabled(false);
      textLInfo.setText(getString(R.string.stLab29)+"\n");
    }
  }
  //-----------------------------------------------------------------------------------
  // The key is valid when its last four digits match the sine-derived check of its prefix
  private Boolean isValid(String key){
    // A key of four characters or fewer is rejected before any parsing, which covers an empty
    // dialog entry.
    Integer i=key.length();
    Log.i("key 0", i.toString());
    if(i > 4){
      String key1 = key.substring(0, i - 4);
      String key2 = key.substring(i - 4, i);
      Log.i("key 1", key1);
      Log.i("key 2", key2);
      // parseDouble throws NumberFormatException if the prefix is not numeric. The dialog's number
      // input keeps typed keys to digits.
      Double d = Double.parseDouble(key1);
      // The sine term is below 10000, so it fills the last four digits after the prefix times
      // 10000. For example, the prefix 12 gives |sin 12| of about 0.53657, which truncates to
      // 5365, so key3 is 125365. A prefix with leading zeros, such as "012", never matches because
      // key3 prints none.
      Long key3 = (long) Math.abs(Math.sin(d) * 10000.0) + d.longValue() * 10000L;
      // On a string of digits, equalsIgnoreCase acts as plain equality.
      return key3.toString().equalsIgnoreCase(key);
    }
    return false;
  }
  //-----------------------------------------------------------------------------------
  private void runActivCode() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.stACode));

    final EditText input = new EditText(this);
    // The number input type limits typed characters to digits, with no sign or decimal point.
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    builder.setView(input);

    builder.setPositiveButton(getString(R.string.stRepRun), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String s=input.getText().toString();
        // The typed text goes straight to activProg, which shows the stMes21 toast when isValid
        // rejects it.
        activProg(s);
      }
    });
    builder.setNegativeButton(getString(R.string.stCancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Cancelling closes the dialog without calling activProg, so the activation state is
        // unchanged.
        dialog.cancel();
      }
    });

    builder.show();
  }
//-----------------------------------------------------------------------------------
}
