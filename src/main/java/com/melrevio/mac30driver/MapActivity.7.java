package com.melrevio.mac30driver;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

/**
 * Driver map screen. setStatus(0..4) rebuilds the whole UI per state: 0 out of service, 1 ready
 * (string readyToSrv), 2 offered service (seeSvr), 3 heading to the passenger (goCu), 4 heading to
 * the destination (goDest). Most service details come from the JSON in DataService.service.
 */
public class MapActivity extends AppCompatActivity{

    ScrollView sliderLy;
    LinearLayout blackLy,navigationL,turnTextL,bottomTextL;
    ImageView fromI,toI,to2I,price_change,play;
    TextView menu9T,titleT,turnTextT,bottomTextT,PopupMsgT;
    Button bottonB1,bottonB2,topB,cuDebtB,bottonB10;
    Marker cuMarkerOSM,DestMarkerOSM,Dest2MarkerOSM;
    private ActivityResultLauncher<Intent> launcher;
    private IMapController mapController = null;
    boolean needCheckTSH;

    /**
     * Every call first hides all markers, icons and optional buttons, then shows only what the
     * target state needs. A new state therefore never inherits views from the previous one, so
     * anything added to one branch must also be reset here.
     */
    private void setStatus(int in){
        try{
            if(cuMarkerOSM!=null)cuMarkerOSM.setVisible(false);
            if(DestMarkerOSM!=null)DestMarkerOSM.setVisible(false);
            if(Dest2MarkerOSM!=null)Dest2MarkerOSM.setVisible(false);
        }catch (Exception p){}


        cuDebtB.setVisibility(GONE);
        bottonB1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        bottonB2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        topB.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        ((TextView) findViewById(R.id.navigationI)).setTypeface(DataService.Titr);
        price_change.setVisibility(GONE);
        navigationL.setVisibility(GONE);
        bottomTextL.setVisibility(GONE);
        bottonB10.setVisibility(GONE);
        fromI.setVisibility(GONE);
        toI.setVisibility(GONE);
        to2I.setVisibility(GONE);
        if(DataService.playCall)play.setVisibility(GONE);

        bottonB1.setVisibility(VISIBLE);
        menu9T.setText("مرخصی");
        // loadTurn and the turn label are on only in state 1.
        if(in !=1){
            DataService.loadTurn = false;
            turnTextL.setVisibility(GONE);
        }else{
            DataService.loadTurn = true;
            turnTextL.setVisibility(VISIBLE);
            turnTextT.setText("نوبت");
        }
        // The grab timer runs only in state 3. Any other state stops it. State 3 itself starts it
        // only when showGrabTimer is set.
        if (in!=3)stopGrabTimerTask();
        if (in!=1)clearPubIcons();else addPubIcons();

        if(in ==0){
            // The current position is treated as known only when lat > 0. A latitude of zero or
            // below skips the recentring.
            if(DataService.lat>0 && mapController!=null){
                mapController.setZoom(15.0);
                mapController.setCenter(new GeoPoint(DataService.lat, DataService.lng));
            }
            titleT.setText("خارج از سرويس");
            bottonB10.setText("آماده سرويس");
            menu9T.setText("آماده سرويس");
            bottonB10.setVisibility(VISIBLE);
            bottonB1.setVisibility(GONE);
            bottonB2.setVisibility(GONE);
            topB.setVisibility(GONE);

            // needCheckTSH is set when entering states 3 and 4, so a later return to 0 or 1 runs
            // checkTSH.
            if(needCheckTSH)checkTSH();
        }else if(in ==1){
            DataService.loadTurn = true;
            if(DataService.lat>0 && mapController!=null){
                mapController.setZoom(15.0);
                mapController.setCenter(new GeoPoint(DataService.lat, DataService.lng));
            }
            titleT.setText(getString(R.string.readyToSrv));
            if(DataService.freeSvrInMain){
                bottonB1.setText("خروج از کار");
                bottonB2.setText("سرویس آزاد");
                bottonB1.setVisibility(VISIBLE);
                bottonB2.setVisibility(VISIBLE);
                bottonB10.setVisibility(GONE);
            }else{
                bottonB10.setText("نوبت");
                bottonB10.setVisibility(VISIBLE);
                bottonB1.setVisibility(GONE);
                bottonB2.setVisibility(GONE);
            }
            topB.setVisibility(GONE);

            if(needCheckTSH)checkTSH();
        }else if(in ==2){
            // SID 0 means there is no service, so states 2, 3 and 4 fall back to state 1. The
            // early return skips the pageStatus update below, leaving the value written by the
            // nested call (1).
            if(DataService.SID ==0){
                setStatus(1);
                return;
            }
            titleT.setText(getString(R.string.seeSvr));
            bottonB1.setText("تاييد سرويس");
            bottonB2.setText("رد");
            topB.setVisibility(GONE);
            if(DataService.nonosvr){
                bottonB2.setVisibility(GONE);
            }else{
                bottonB2.setVisibility(VISIBLE);
            }
            bottonB1.setVisibility(VISIBLE);
            try{
                if(mapController!=null){
                    // counts the points shown so far; the destination is centred only when there is no origin
                    int va=0;
                    // org.json isNull is also true for a missing key. A Fromlat without Fromlng
                    // throws JSONException, which skips the remaining markers but still shows the
                    // text below.
                    if(!DataService.service.isNull("Fromlat") && DataService.service.getDouble("Fromlat")>0){
                        cuMarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("Fromlat"),DataService.service.getDouble("Fromlng")));
                        cuMarkerOSM.setVisible(true);
                        mapController.setZoom(15.0);
                        mapController.setCenter(new GeoPoint(DataService.service.getDouble("Fromlat"), DataService.service.getDouble("Fromlng")));
                        fromI.setVisibility(View.VISIBLE);
                        va ++;
                    }
                    if(!DataService.service.isNull("Tolat") && DataService.service.getDouble("Tolat")>0){
                        DestMarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("Tolat"),DataService.service.getDouble("Tolng")));
                        DestMarkerOSM.setVisible(true);
                        va ++;
                        // va is 1 here only if no origin was placed. The destination takes the
                        // centre only in that case, and the second destination never does.
                        if(va==1){
                            mapController.setZoom(15.0);
                            mapController.setCenter(new GeoPoint(DataService.service.getDouble("Tolat"), DataService.service.getDouble("Tolng")));
                        }
                        toI.setVisibility(View.VISIBLE);
                    }

                    if(!DataService.service.isNull("To2lat") && DataService.service.getDouble("To2lat")>0){
                        Dest2MarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("To2lat"),DataService.service.getDouble("To2lng")));
                        Dest2MarkerOSM.setVisible(true);
                        to2I.setVisibility(View.VISIBLE);
                    }


                }
            }catch (JSONException e) {}

            setBottomTextHight(true);
            if(!DataService.DONotShowSvr)showSvrText();
        }else if(in ==3){
            // A new pickup always starts "not stopped". The flag is cleared even when SID is 0 and
            // the state falls back to 1. State 4 reads "stoped" to choose between the Move and
            // Stop labels. apply() updates the in-memory value at once, so that read sees it.
            needCheckTSH = true;
            SharedPreferences.Editor editor = DataService.settings.edit();
            editor.putBoolean("stoped",false);
            editor.putLong("stoptime",0);
            editor.putLong("stopmin",0);
            editor.apply();
            if(DataService.SID ==0){
                setStatus(1);
                return;
            }
            if(DataService.showGrabTimer)startGrabTimer();
            price_change.setVisibility(VISIBLE);
            if(DataService.playCall)play.setVisibility(VISIBLE);
            titleT.setText(getString(R.string.goCu));
            // The arrival label is used for carType above 2 except 6. All other types get the
            // passenger-boarded label.
            if(DataService.carType >2 && DataService.carType !=6){
                bottonB1.setText("حضور در مبدا");
            }else{
                bottonB1.setText("سوار شدن مسافر");
            }
            bottonB1.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.passenger), null, null);
            bottonB2.setText("انصراف مسافر");
            bottonB2.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.cancel2), null, null);
            if(DataService.NoCancelSvr)bottonB2.setVisibility(GONE);else bottonB2.setVisibility(VISIBLE);
            if(!DataService.nocallcu){
                topB.setVisibility(VISIBLE);
                topB.setText("تماس با مسافر");
                topB.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.phone), null, null);
            }

            // This catches any Exception, not only JSONException. A failure here leaves the
            // navigation views partly set, and the rest of state 3 still runs.
            try{
                if(!DataService.service.isNull("Fromlat") && DataService.service.getDouble("Fromlat")>0){
                    navigationL.setVisibility(VISIBLE);
                    fromI.setVisibility(View.VISIBLE);
                    if(mapController!=null){
                        cuMarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("Fromlat"),DataService.service.getDouble("Fromlng")));
                        cuMarkerOSM.setVisible(true);
                        mapController.setZoom(15.0);
                        mapController.setCenter(new GeoPoint(DataService.service.getDouble("Fromlat"), DataService.service.getDouble("Fromlng")));
                    }

                }
            }catch (Exception p){}

            showSvrText();
            // In state 3 the text is always shown. When DONotShowSvr is set and TTS is ready, it
            // is also read aloud.
            if(DataService.DONotShowSvr && DataService.ttsOK){
                String toRead="";
                try {
                    // If FromAddress is missing, toRead stays empty and nothing is spoken. If only
                    // DestName is missing, the origin part is still spoken. QUEUE_ADD queues after
                    // any speech already playing.
                    toRead="سرویس. آدرس. "+DataService.service.getString("FromAddress");
                    String destn=DataService.service.getString("DestName");
                    if(!destn.trim().isEmpty())toRead+=". مقصد. "+destn;
                }catch (JSONException ee){}
                if(!toRead.isEmpty())DataService.tts.speak(toRead, TextToSpeech.QUEUE_ADD, null,null);
            }
        }else if(in ==4){
            if(DataService.SID ==0){
                setStatus(1);
                return;
            }
            needCheckTSH = true;
            price_change.setVisibility(VISIBLE);
            titleT.setText(getString(R.string.goDest));
            try{
                if(!DataService.service.isNull("Tolat") && DataService.service.getDouble("Tolat")>0){
                    toI.setVisibility(View.VISIBLE);
                    navigationL.setVisibility(VISIBLE);
                    if(mapController!=null){
                        DestMarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("Tolat"),DataService.service.getDouble("Tolng")));
                        DestMarkerOSM.setVisible(true);
                    }
                }
                if(!DataService.service.isNull("To2lat") && DataService.service.getDouble("To2lat")>0){
                    to2I.setVisibility(View.VISIBLE);
                    if(mapController!=null){
                        Dest2MarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("To2lat"),DataService.service.getDouble("To2lng")));
                        Dest2MarkerOSM.setVisible(true);
                    }
                }
                bottonB1.setText("اتمام سرويس");
                bottonB1.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.close), null, null);
                // With SAVE_DEST on and no DestID (null, missing or 0), button 2 registers the
                // destination instead of toggling stop and move.
                if(DataService.SAVE_DEST && (DataService.service.isNull("DestID") || DataService.service.getInt("DestID") ==0))bottonB2.setText("ثبت مقصد");else{
                    if(DataService.settings.getBoolean("stoped",false)){
                        bottonB2.setText("حرکت");
                    }else{
                        bottonB2.setText("توقف");
                    }

                }
                bottonB2.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.cancel2), null, null);
                bottonB2.setVisibility(VISIBLE);
                // A phone number at the end of ToAddress takes priority: "call recipient" replaces
                // "call passenger". Calling the passenger is offered only while stopped and when
                // nocallcu is false.
                if(!extractNumberToAddress().isEmpty()){

                    topB.setVisibility(VISIBLE);
                    topB.setText("تماس با گیرنده");
                    topB.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.phone), null, null);
                }else if(DataService.settings.getBoolean("stoped",false) && !DataService.nocallcu){
                    topB.setVisibility(VISIBLE);
                    topB.setText("تماس با مسافر");
                    topB.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.phone), null, null);
                }else{
                    topB.setVisibility(GONE);
                }
            }catch (JSONException e) {}

            showSvrText();
        }
        // pageStatus is written only after all views are set.
        DataService.pageStatus= in;

        setTSH();
    }

    // Returns the trailing digits of the destination address when they are long enough to be a phone number
    public String extractNumberToAddress(){
        try {
            if(DataService.service.has("ToAddress") && !DataService.service.isNull("ToAddress")){
                if(DataService.service.getString("ToAddress").trim().length()<7)return "";
                String m=DataService.service.getString("ToAddress").trim();
                String found ="";
                int i=m.length()-1;
                while (i>=0 && Character.isDigit(m.charAt(i))){
                    found=m.charAt(i)+found;
                    i--;
                }
                if(found.length()>7)return found;
            }
            return "";}catch (JSONException t){
            throw new RuntimeException(t);
        }
    }

    /**
     * Zoom is 16, one step closer than the 15 used by setStatus. setStatus shows fromI only after
     * checking Fromlat > 0. A missing coordinate here throws unchecked.
     */
    public void fromClick(View view){
        try{
            if(mapController!=null){
                mapController.setZoom(16.0);
                mapController.setCenter(new GeoPoint(DataService.service.getDouble("Fromlat"), DataService.service.getDouble("Fromlng")));
            }

        }catch (JSONException f){throw new RuntimeException(f);}
    }
    public void toClick(View view){
        try{
            if(mapController!=null) {


                mapController.setZoom(16.0);
                mapController.setCenter(new GeoPoint(DataService.service.getDouble("Tolat"), DataService.service.getDouble("Tolng")));
            }

        }catch (JSONException f){throw new RuntimeException(f);}
    }
    public void to2Click(View view){
        try{
            if(mapController!=null){
                mapController.setZoom(16.0);
                mapController.setCenter(new GeoPoint(DataService.service.getDouble("To2lat"), DataService.service.getDouble("To2lng")));
            }

        }catch (JSONException f){throw new RuntimeException(f);}
    }


    /**
     * The text is HTML for Html.fromHtml, with <br> as the line break. Text fields need a trimmed
     * length above 1, so single characters are skipped.
     */
    public void showSvrText(){
        try{
            String txt="";
            // The debt details of this service are stored in DataService. Otherwise they are
            // cleared so a previous service's debt does not carry over. This runs before the rest,
            // so a later JSONException leaves these values updated but bottomTextT unchanged.
            if(!DataService.service.isNull("Debt") && DataService.service.getDouble("Debt")>0){
                txt+="بدهی قبلی مسافر : "+DataService.format.format(DataService.service.getDouble("Debt"))+"<br><br>";
                DataService.cuDebt = DataService.service.getDouble("Debt");
                DataService.cuDebtName = DataService.service.getString("Name");
                DataService.cuDebtID = DataService.service.getInt("CuID");
                cuDebtB.setVisibility(VISIBLE);
            }else{
                DataService.cuDebt = 0;
                DataService.cuDebtName = "";
                DataService.cuDebtID = 0;
                cuDebtB.setVisibility(GONE);
            }
            if(!DataService.service.isNull("Des") && DataService.service.getString("Des").trim().length()>1)txt+=DataService.service.getString("Des").trim()+"<br><br>";
            if(!DataService.service.isNull("Willback") && DataService.service.getInt("Willback") ==1)txt+="رفت و برگشت"+"<br><br>";
            // Each address uses its text if present, otherwise "on map" when coordinates exist.
            // The destination tries ToAddress, then DestName, then Tolat.
            if(!DataService.service.isNull("FromAddress") && DataService.service.getString("FromAddress").trim().length()>1)txt+="آدرس : <b>"+DataService.service.getString("FromAddress").trim()+"</b> <br><br>";else
                if(!DataService.service.isNull("Fromlat") && DataService.service.getDouble("Fromlat")>0)txt+="آدرس : <b>روی نقشه</b> <br><br>";
            if(!DataService.service.isNull("Name") && DataService.service.getString("Name").trim().length()>1)txt+="مسافر : <b>"+DataService.service.getString("Name")+"</b><br><br>";
            if(!DataService.service.isNull("ToAddress") && DataService.service.getString("ToAddress").trim().length()>1)txt+="مقصد : <b>"+DataService.service.getString("ToAddress").trim()+"</b><br><br>";
            else
            if(!DataService.service.isNull("DestName") && DataService.service.getString("DestName").trim().length()>1)txt+="مقصد : <b>"+DataService.service.getString("DestName").trim()+"</b><br><br>";
            else
            if(!DataService.service.isNull("Tolat") && DataService.service.getDouble("Tolat")>0)txt+="مقصد : <b>روی نقشه</b><br><br>";


            if(!DataService.service.isNull("To2Address") && DataService.service.getString("To2Address").trim().length()>1)txt+="مقصد دوم : <b>"+DataService.service.getString("To2Address").trim()+"</b><br><br>";
            if(!DataService.service.isNull("Weight") && DataService.service.getInt("Weight")>0)txt+="وزن : <b>"+DataService.service.getString("Weight").trim()+"</b><br><br>";
            if(!DataService.service.isNull("OValue") && DataService.service.getString("OValue").trim().length()>1)txt+="محتوا و ارزش : <b>"+DataService.service.getString("OValue").trim()+"</b><br><br>";

            // The fare is BPrice plus SPrice, rounded. For example, 12000.4 + 3000.3 = 15000.7,
            // which shows as 15001. A sum of 0 or less shows the fixed alternative label instead.
            double sum=0;
            if(!DataService.service.isNull("BPrice"))sum+=DataService.service.getDouble("BPrice");
            if(!DataService.service.isNull("SPrice"))sum+=DataService.service.getDouble("SPrice");
            if(sum>0)txt+="کرایه سفر : <b>"+DataService.format.format(Math.round(sum))+" "+ DataService.moneyStr +"</b>";else txt+="کرایه سفر : <b>در اختيار</b>";

            bottomTextL.setVisibility(VISIBLE);
            bottomTextT.setText(Html.fromHtml(txt));
        }catch (JSONException e){}
    }

    public void cuDebtClick(View v){
        launcher.launch(new Intent(this,CuDebtActivity.class));
    }

    public void bottomTextClick(View v){
        // If the panel is exactly the collapsed 62dp, it expands; any other height collapses it.
        // Both sides use the same int cast, so the equality holds. At density 2.0, 62dp is 124px.
        setBottomTextHight(bottomTextL.getLayoutParams().height == (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 62, getResources().getDisplayMetrics()));
    }
    /**
     * true means wrap the content (expanded); false means the fixed 62dp strip.
     */
    public void setBottomTextHight(boolean in){
        ViewGroup.LayoutParams params = bottomTextL.getLayoutParams();
        if(in){
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }else{
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 62, getResources().getDisplayMetrics());
        }


        bottomTextL.setLayoutParams(params);
    }

    public void showPopupMsg(String m){
            PopupMsgT.setText(m);
            PopupMsgT.setVisibility(View.VISIBLE);

    }

    public void showMenu(boolean ur){
        if(ur){
            blackLy.setVisibility(View.VISIBLE);
            sliderLy.setVisibility(View.VISIBLE);
            // bringToFront draws the slider above the map and its other siblings.
            sliderLy.bringToFront();
        }else{
            blackLy.setVisibility(View.GONE);
            sliderLy.setVisibility(View.GONE);
        }
    }

    public void menuClick(View v){
        showMenu(true);
    }
    public void backlyClick(View v){
        showMenu(false);
    }

    public void svr_list_click(View v){
        startActivity(new Intent(this,SvrListActivity.class));
    }
}
