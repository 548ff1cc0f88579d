/*
 * Shows a driver's balance, withdrawable amount and payment history fetched from the server, and
 * lets the driver top up credit through a payment page, ask for a withdrawal to a card, or claim
 * emergency credit. The screen switches between the history or message view and two entry panels
 * (top-up and withdrawal) by toggling view visibility, and msgWasVisible records which of message
 * or list to bring back. Each server call runs DataService.post on its own single-thread executor
 * and handles the reply on the UI thread, with DataService.noNotify held true and the progress
 * dialog shown until then. onResume reloads the report each time the screen returns, and the
 * withdrawal outcomes other than res 0 reload it once their alert is closed.
 */
package com.melrevio.mac30driver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends AppCompatActivity {
    /**
     * Price strings shown by the list adapter, kept one-to-one with payList so row positions match
     * server records.
     */
    ArrayList<String> nList=new ArrayList<>();
    Button payableB;
    public ListView list;
    TextView placesDes,balanceT,payableT,onlySucT;
    LinearLayout balan1,payl,payStartL,payableStartL;
    AlertDialog progDialog;
    EditText priceE,payablepriceE;
    TextView paylabel,payablelabel;
    AutoCompleteTextView payableCardE;
    /**
     * status is the report filter sent as the s parameter, starting at 1; payable is the
     * withdrawable amount from the last report, 0 when the server sends none or a non-positive
     * value.
     */
    int status=1,payable=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        // init must run before any click handler or onResume, since they all use the views it
        // looks up and the dialog it creates.
        init();
    }

    public void backClick(View v){
        finish();
    }

    public void emergencyClick(View v){
        emergencySend();
    }

    /**
     * Cycles the filter 1 → 2 → 0 → 1, updates its label to match, and fetches the report again
     * with the new value.
     */
    public void statusClick(View v){
        status++;
        if(status>2) status=0;
        if(status==1)   onlySucT.setText("موارد موفق");
        else if(status==2)   onlySucT.setText("فقط پرداخت ها");
        else  onlySucT.setText("همه موارد");
        loadReport();
    }

    public void payableClick(View v){
        // Saved before hiding so bakTodef and onResume can restore the message or the list,
        // whichever was showing.
        msgWasVisible=placesDes.getVisibility()== View.VISIBLE;
        placesDes.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        payl.setVisibility(View.GONE);
        payableB.setVisibility(View.GONE);
        payableStartL.setVisibility(View.VISIBLE);
        // Pre-fills the full withdrawable amount, selected so typing replaces it.
        payablepriceE.setText(String.valueOf(payable));
        payablepriceE.setSelectAllOnFocus(true);
        payablepriceE.selectAll();
    }

    /**
     * Checks run in order: a minimum amount, then the payable limit, then a card of at least 16
     * characters; only when all pass is a confirmation shown. Example: with minWithdraw 100000 and
     * payable 250000, entering 300000 passes the first check and fails the second.
     */
    public void payableStartClick(View v){
        int price=0;
        try {
            // Empty or non-numeric input leaves price at 0, which the first check rejects.
            price=Integer.parseInt(payablepriceE.getText().toString());
        }catch (Exception e){}
        final String card=payableCardE.getText().toString();
        if(price==0 || price<DataService.minWithdraw)  DataService.showAlert(BalanceActivity.this,"مبلغ نادرست"," حداقل مبلغ برداشت " + DataService.minWithdraw +" "+DataService.moneyStr +" است" ,getString(R.string.ok),"",0,null);
        else if(price>payable)  DataService.showAlert(BalanceActivity.this,"مبلغ نادرست"," حداکثر مبلغ قابل برداشت "+payable +" " + DataService.moneyStr +" است" ,getString(R.string.ok),"",0,null);
        else if(card.length()<16)
            DataService.showAlert(BalanceActivity.this,"کارت نادرست","شماره کارت / شبا به درستی وارد نشده است",getString(R.string.ok),"",0,null);
        else DataService.showAlert(BalanceActivity.this,"ثبت برداشت","مطمئن به ثبت برداشت مبلغ "+DataService.format.format(price) +" " + DataService.moneyStr +" به "+card+" هستید؟",getString(R.string.ok)
           ,getString(R.string.cancel),0,result->{
               // Result 1 is the confirm button; the amount and card are read again from the
               // fields when it is pressed.
               if(result==1) savePayable(Integer.parseInt(payablepriceE.getText().toString()),payableCardE.getText().toString());
        });
    }

    /**
     * Same panel switch as payableClick, but opening the top-up panel instead.
     */
    public void payClick(View v){
        msgWasVisible=placesDes.getVisibility()== View.VISIBLE;
        placesDes.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        payl.setVisibility(View.GONE);
        payableB.setVisibility(View.GONE);
        payStartL.setVisibility(View.VISIBLE);
        // Pre-fills the default top-up amount rounded to a whole number.
        priceE.setText(String.valueOf(Math.round(DataService.payDef)));
        priceE.setSelectAllOnFocus(true);
        priceE.selectAll();
    }

    /**
     * Parses the entered amount, rejects anything below minPay, and otherwise opens the payment
     * URL with the amount, driver id and mobile, either inside PayActivity or in an external
     * viewer.
     */
    public void payStartClick(View v){
        double price=0;
        try {
            price=Double.parseDouble(priceE.getText().toString());
        }catch (Exception e){}
        if(price==0 || price<DataService.minPay)  DataService.showAlert(BalanceActivity.this,"مبلغ نادرست"," حداقل مبلغ شارژ " + DataService.minPay +" "+DataService.moneyStr +" است" ,getString(R.string.ok),"",0,null);
        else{
            // When amounts are entered in toman the value is multiplied by 10 before it goes into
            // the URL, e.g. 5000 becomes 50000.
            if(!DataService.isrial) price*=10;
                // payinternal picks the in-app PayActivity; the external intent uses the query key
                // mobile where the internal one uses m.
                if (DataService.payinternal) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", DataService.payURL + "?p=" + price + "&id=" + DataService.idS + "&t=1&m=" + DataService.driverMobile);
                    Intent intent = new Intent(BalanceActivity.this, PayActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DataService.payURL + "?p=" + price + "&id=" + DataService.idS + "&t=1&mobile=" + DataService.driverMobile)));
        }
    }

    /**
     * Looks up views, applies fonts, sets starting visibility from DataService flags, fills the
     * message placeholder and loads saved cards for withdrawal suggestions.
     */
    private void init(){
        ((TextView)findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        placesDes=findViewById(R.id.msgT);
        payableB=findViewById(R.id.payableB);
        payableB.setTypeface(DataService.Titr);
        ((Button)findViewById(R.id.bottonB3)).setTypeface(DataService.Titr);
        balanceT=findViewById(R.id.balanceT);
        payableT=findViewById(R.id.payableT);
        onlySucT=findViewById(R.id.onlySucT);
        list=findViewById(R.id.list);
        payl=findViewById(R.id.payl);
        balan1=findViewById(R.id.balan1);
        payStartL=findViewById(R.id.payStartL);
        payableStartL=findViewById(R.id.payableStartL);
        priceE=findViewById(R.id.priceE);
        payablepriceE=findViewById(R.id.payablepriceE);
        payableCardE=findViewById(R.id.payableCardE);
        balanceT.setTypeface(DataService.Yekan);
        payableT.setTypeface(DataService.Yekan);
        onlySucT.setTypeface(DataService.Titr);
        list.setVisibility(View.GONE);
        payStartL.setVisibility(View.GONE);
        payableStartL.setVisibility(View.GONE);
        paylabel=findViewById(R.id.paylabel);
        if(!DataService.isrial) paylabel.setText("مبلغ مورد نظر را به تومان وارد کنيد");
        payablelabel=findViewById(R.id.payablelabel);
        if(!DataService.isrial) payablelabel.setText("مبلغ برداشت را به تومان وارد کنيد");
        ((Button)findViewById(R.id.bottonB2)).setTypeface(DataService.Titr);
        ((Button)findViewById(R.id.emergencyB)).setTypeface(DataService.Titr);
        // The emergency button is shown only when emergency_day is non-zero.
        if(DataService.emergency_day==0) ((Button)findViewById(R.id.emergencyB)).setVisibility(View.GONE);
        else ((Button)findViewById(R.id.emergencyB)).setVisibility(View.VISIBLE);
        // One progress dialog is created here and reused by every server call.
        progDialog=DataService.getProcessBox(BalanceActivity.this,true);
        // the message text holds "50000" as a placeholder for the minimum credit
        if(DataService.minCredit>0)
            placesDes.setText(placesDes.getText().toString().replace("50000",Math.round(DataService.minCredit)+" "+DataService.moneyStr));

        else if(DataService.isrial) placesDes.setText(placesDes.getText().toString().replace("50000","50000 "+DataService.moneyStr));
        else placesDes.setText(placesDes.getText().toString().replace("50000","5000 "+DataService.moneyStr));
        // With no payment URL the balance block is hidden (its weight set to 20 first); otherwise
        // the top-up and withdrawal controls are shown.
        if(DataService.payURL.trim().isEmpty()){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) balan1.getLayoutParams();
            params.weight = 20.0f;
            balan1.setLayoutParams(params);
            balan1.setVisibility(View.GONE);
        }
        else {
            payl.setVisibility(View.VISIBLE);
            payableB.setVisibility(View.VISIBLE);
            balan1.setVisibility(View.VISIBLE);
        }
        // canReqPayment off hides both the withdrawal button and the withdrawable label;
        // loadReport and bakTodef also re-check it before showing the button.
        if(!DataService.canReqPayment) {
            payableB.setVisibility(View.GONE);
            payableT.setVisibility(View.GONE);
        }
        // Saved cards are stored as one string joined by "-", e.g. "A-B", split back into
        // suggestions here; a stored string of 5 characters or fewer is ignored.
        if(DataService.settings.contains("Card")) {
            String cards = DataService.settings.getString("Card", "");
            if (cards.length() > 5) {
                String[] arrayCards = cards.split("-");
                ArrayAdapter<String> adapterCards = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arrayCards);
                payableCardE.setAdapter(adapterCards);
            }
            // The card used in the last successful withdrawal is pre-filled when longer than 5
            // characters.
            String card=DataService.settings.getString("lastCard", "");
            if(card.length()>5) payableCardE.setText(card);
        }
    }

    /**
     * Raw records of the last report, read by getView by position.
     */
    JSONArray payList;
    /**
     * nList gets exactly one entry per server record, with "-" for a null or unreadable PayPrice.
     * This keeps adapter positions aligned with payList, which getView indexes directly.
     */
    public void showList(JSONArray array){
        payList=array;
        nList.clear();
        for(int i=0;i<payList.length();i++){
            try {
                if(payList.getJSONObject(i).isNull("PayPrice")) nList.add("-");
                else nList.add(payList.getJSONObject(i).getString("PayPrice"));
            } catch (JSONException e) {
                nList.add("-");
            }
        }
        // An empty record list shows the message text instead of the list.
        if(!nList.isEmpty()){
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            list.setAdapter(new IconicAdapter());
        }
        else {
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    /**
     * Builds each history row from the payList record at the same position, on top of the default
     * price text.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter() {
            // Binds to nList, so the row count follows showList's one entry per record.
            super(BalanceActivity.this, R.layout.row_pay, R.id.priceT, nList);
        }

        @Override
        public View getView(final int position, View convertView,ViewGroup parent) {
            // The base adapter fills priceT from nList; the code below overwrites it with the
            // formatted amount.
            View row=super.getView(position, convertView, parent);
            try {
                JSONObject c=payList.getJSONObject(position);
                TextView statusT=row.findViewById(R.id.statusT);
                // A null or 1 Status is shown as paid, 20 as under review, 30 as rejected, and any
                // other value as failed.
                if(c.isNull("Status") || c.getInt("Status")==1) statusT.setText("وضعيت : پرداخت شده");
                else if(!c.isNull("Status") && c.getInt("Status")==20) statusT.setText("وضعيت : درحال بررسی");
                else if(!c.isNull("Status") && c.getInt("Status")==30) statusT.setText("وضعيت : رد شده");
                else statusT.setText("وضعيت : ناموفق");
                statusT.setTypeface(DataService.Titr);
                TextView d=row.findViewById(R.id.dateT);
                d.setText(c.getString("Date")+" "+c.getString("Time"));
                d.setTypeface(DataService.Yekan);
                TextView pT=row.findViewById(R.id.priceT);
                // The amount is rounded and formatted with the currency; negative amounts are
                // drawn in red.
                pT.setText(DataService.format.format(Math.round(c.getDouble("PayPrice")))+" "+DataService.moneyStr);
                if(c.getDouble("PayPrice")<0) pT.setTextColor(Color.RED);
                else pT.setTextColor(getColor(R.color.colorText));
                TextView rT=row.findViewById(R.id.refT);
                // With no reference, Typ 16 is labelled as a withdrawal, a non-1 Status as failed,
                // and the rest as cash payment; with a reference, Typ 1 shows it as a bank
                // tracking code and Typ 16 as the withdrawal destination.
                if(c.isNull("Ref") || c.getString("Ref").trim().isEmpty()) {
                    if(!c.isNull("Typ") && c.getInt("Typ")==16) rT.setText("برداشت");
                    else if(!c.isNull("Status") && c.getInt("Status")!=1) rT.setText("ناموفق");
                    else rT.setText("پرداخت نقدی");
                }
                else if(!c.isNull("Typ") && c.getInt("Typ")==1) rT.setText("کد پيگيری بانکی : "+c.getString("Ref").trim());
                else if(!c.isNull("Typ") && c.getInt("Typ")==16) rT.setText("برداشت به "+c.getString("Ref").trim());
                else rT.setText(c.getString("Ref").trim());
                rT.setTypeface(DataService.Yekan);
                pT.setTypeface(DataService.Yekan);
                TextView prT=row.findViewById(R.id.prvDebtT);
                // A PrvDebt containing "/" is shown as text for previous credit; any other value
                // is parsed as a number and shown as previous debt. One that is no number (null
                // among them) ends the row there.
                if(c.getString("PrvDebt").contains("/")) prT.setText("اعتبار قبلی : "+c.getString("PrvDebt"));
                else prT.setText("بدهی قبلی : "+DataService.format.format(Double.parseDouble(c.getString("PrvDebt")))+" "+DataService.moneyStr);
                prT.setTypeface(DataService.Yekan);
            } catch (JSONException | NumberFormatException e) {}
            return(row);
        }
    }

    /**
     * True by default, so the message is restored if no panel was opened from the list.
     */
    boolean msgWasVisible=true;

    /**
     * Back closes an open entry panel and restores the default view instead of leaving the
     * activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(payStartL.getVisibility()==View.VISIBLE || payableStartL.getVisibility()==View.VISIBLE)  {
                bakTodef();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on first show and on return from the payment page, closing any open panel and reloading
     * so the balance reflects a finished payment.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(payStartL.getVisibility()==View.VISIBLE || payableStartL.getVisibility()==View.VISIBLE) {
            payStartL.setVisibility(View.GONE);
            payableStartL.setVisibility(View.GONE);
            if(msgWasVisible)    placesDes.setVisibility(View.VISIBLE);
            else    list.setVisibility(View.VISIBLE);
            payl.setVisibility(View.VISIBLE);
            // The withdrawal button shows only when requests are allowed and something is
            // withdrawable.
            if (DataService.canReqPayment && payable > 0) payableB.setVisibility(View.VISIBLE);
            else  payableB.setVisibility(View.GONE);
        }
        loadReport();
    }

    /**
     * Hides both entry panels and restores the earlier view, the top-up bar and, when allowed, the
     * withdrawal button.
     */
    public void bakTodef(){
        payStartL.setVisibility(View.GONE);
        payableStartL.setVisibility(View.GONE);
        if(msgWasVisible)    placesDes.setVisibility(View.VISIBLE);
        else    list.setVisibility(View.VISIBLE);
        payl.setVisibility(View.VISIBLE);
        if (DataService.canReqPayment && payable > 0) payableB.setVisibility(View.VISIBLE);
        else  payableB.setVisibility(View.GONE);
    }

    /**
     * Fetches balance, payable amount and history for the current filter, and updates the screen
     * on the UI thread.
     */
    protected void loadReport() {
        // noNotify stays true while the request is in flight and is cleared on the UI thread
        // before the reply is handled.
        DataService.noNotify=true;
        progDialog.show();
       // A new executor per call; shutting it down inside its own task lets its thread end once
       // the post and the UI hand-off finish.
       ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(() -> {
            final String str=DataService.post("payreport","id="+DataService.idS+"&s="+status);
            BalanceActivity.this.runOnUiThread(() -> {
                DataService.noNotify=false;
                if(progDialog != null) progDialog.dismiss();
                // The reply must contain braces; only the text from the first "{" to the last "}"
                // is parsed, so anything around the JSON is dropped.
                if (str.contains("{") && str.contains("}")) {
                    try {
                        JSONObject json = new JSONObject(str.substring(str.indexOf("{"), str.lastIndexOf("}") + 1));
                        // When bstatic is true, b is shown as a date text; otherwise it is a
                        // number rounded and formatted as the balance.
                        if(!json.isNull("bstatic") && json.getBoolean("bstatic")) balanceT.setText("تا تاريخ "+json.getString("b"));
                        else balanceT.setText("موجودی شما : " + DataService.format.format(Math.round(json.getDouble("b")))+" "+DataService.moneyStr);
                        // Reset first so a missing or non-positive p leaves the amount at 0 and
                        // hides the withdrawal button.
                        payable=0;
                        if(!json.isNull("p") && json.getInt("p")>0) payable=json.getInt("p");
                        payableT.setText("قابل برداشت : " + DataService.format.format(payable));
                        payablepriceE.setText(String.valueOf(payable));
                        if (DataService.canReqPayment && payable > 0) payableB.setVisibility(View.VISIBLE);
                        else  payableB.setVisibility(View.GONE);
                        // res -1 means no records and shows the message, res 0 shows a server
                        // error, and res 1 passes the r array to showList.
                        if(json.getInt("res")==-1){
                            placesDes.setVisibility(View.VISIBLE);
                            list.setVisibility(View.GONE);
                        }
                        else if(json.getInt("res")==0)  DataService.showAlert(BalanceActivity.this,getString(R.string.serverErr),getString(R.string.serverErrFull),getString(R.string.ok),"",0,null);
                        if (json.getInt("res")==1){
                            showList(json.getJSONArray("r"));
                        }
                    }
                    catch (Exception ex){
                        DataService.showAlert(BalanceActivity.this,getString(R.string.serverErr),getString(R.string.serverErrFull),getString(R.string.ok),"",0,null);
                    }
                }
                else DataService.showAlert(BalanceActivity.this,getString(R.string.serverErr),getString(R.string.serverErrFull),getString(R.string.ok),"",0,null);
            });
            es.shutdown();
        });
    }

    /**
     * Posts a withdrawal request of price to card and reports the outcome; res -1 shows the
     * server's msg when present.
     */
    protected void savePayable(final int price,final String card) {
        DataService.noNotify=true;
        progDialog.show();
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(() -> {
            // Amount and card go in the form body as v and c along with the driver id.
            final String str=DataService.post("setpayment","id="+DataService.idS+"&v="+price+"&c="+card);
            BalanceActivity.this.runOnUiThread(() -> {
                DataService.noNotify=false;
                if(progDialog != null) progDialog.dismiss();
                if (str.contains("{") && str.contains("}")) {
                    try {
                        JSONObject json = new JSONObject(str.substring(str.indexOf("{"), str.lastIndexOf("}") + 1));
                        // On success the default view is restored, the success alert reloads the
                        // report when closed, and the card is saved.
                        if(json.getInt("res")==1){
                            bakTodef();
                            SharedPreferences.Editor editor =DataService.settings.edit();
                            DataService.showAlert(BalanceActivity.this,"ثبت شد","برداشت با موفقیت ثبت شد و به سرعت توسط واحد مالی به حساب شما واریز خواهد شد",getString(R.string.ok),"",0, result -> loadReport());
                            // The card becomes the last used card regardless of whether it is
                            // already in the saved list.
                            editor.putString("lastCard",card);
                            String cards="";
                            if(DataService.settings.contains("Card")) cards= DataService.settings.getString("Card", "");
                            // Appends the card with a "-" separator, e.g. "A" plus "B" gives
                            // "A-B", and skips any card whose text already appears in the stored
                            // string.
                            if(!cards.contains(card)){
                                if(cards.isEmpty()) cards=card;
                                else cards+="-"+card;
                                editor.putString("Card", cards);
                            }
                            editor.apply();
                        }
                        else if(json.getInt("res")==-1){
                            // Falls back to the generic server error text when the reply has no
                            // msg.
                            String errMsg=getString(R.string.serverErrFull);
                            if(json.has("msg")) errMsg=json.getString("msg");
                            DataService.showAlert(BalanceActivity.this,"پیام",errMsg,getString(R.string.ok),"",0, result -> loadReport());
                        }
                        else if(json.getInt("res")==-2) DataService.showAlert(BalanceActivity.this,getString(R.string.serverErr),"مانده حساب شما برای برداشت کافی نیست",getString(R.string.ok),"",0, result -> loadReport());
                        else if(json.getInt("res")==0)  DataService.showAlert(BalanceActivity.this,getString(R.string.serverErr),getString(R.string.serverErrFull),getString(R.string.ok),"",0,null);
                    }
                    catch (Exception ex){
                        DataService.showAlert(BalanceActivity.this,getString(R.string.serverErr),getString(R.string.serverErrFull),getString(R.string.ok),"",0,null);
                    }
                }
                else DataService.showAlert(BalanceActivity.this,getString(R.string.serverErr),getString(R.string.serverErrFull),getString(R.string.ok),"",0,null);
            });
            es.shutdown();
        });
    }

    /**
     * Asks the server to grant emergency credit and reports the reply, matching substrings rather
     * than parsing JSON.
     */
    protected void emergencySend() {
        DataService.noNotify=true;
        progDialog.show();
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(() -> {
            final String str=DataService.post("emergency","id="+DataService.idS);
            BalanceActivity.this.runOnUiThread(() -> {
                DataService.noNotify=false;
                if(progDialog != null) progDialog.dismiss();
                try {
                    // Tested in this order: "notactive" means the feature is off, "notfree" means
                    // it was already used within the emergency_day period, and "true" means it was
                    // granted.
                    if (str.contains("notactive")){
                        DataService.showAlert(BalanceActivity.this,"اعتبار اضطراری","اعتبار اضطراری فعال نیست.",getString(R.string.ok),"",0,null);
                    } else  if (str.contains("notfree")){
                        DataService.showAlert(BalanceActivity.this,"اعتبار اضطراری","شما قبلا از اعتبار اضطراری استفاده کرده اید. دقت کنید هر "+DataService.emergency_day+" روز یکبار می توانید از این قابلیت استفاده کنید.",getString(R.string.ok),"",0,null);
                    } else  if (str.contains("true")){
                        // After a successful grant, closing the alert finishes the activity.
                        DataService.showAlert(BalanceActivity.this,"اعتبار اضطراری","اعتبار اضطراری برای شما ثبت و اعمال شد.",getString(R.string.ok),"",0, result -> finish());
                    } else DataService.showAlert(BalanceActivity.this,getString(R.string.serverErr),getString(R.string.serverErrFull),getString(R.string.ok),"",0,null);
                }
                catch (Exception ex){
                    DataService.showAlert(BalanceActivity.this,getString(R.string.serverErr),getString(R.string.serverErrFull),getString(R.string.ok),"",0,null);
                }
            });
            // Shuts the executor down after its single task, as in the other two server calls.
            es.shutdown();
        });
    }
}
