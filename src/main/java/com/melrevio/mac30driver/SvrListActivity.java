/*
 * Lists the entries of DataService.svr_list as text rows built from HTML, and when one is tapped
 * copies that entry's identifiers and status into DataService and closes. The screen closes at
 * once if svr_list is null or empty. Element i of msgs is built from element i of svr_list, and
 * the click listener depends on that to find the chosen entry.
 */
package com.melrevio.mac30driver;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SvrListActivity extends AppCompatActivity {
    public ListView listView;
    public String[] msgs;
    boolean isInside=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_svr_list);
        init();
        if(DataService.svr_list==null || DataService.svr_list.length()==0) {
            finish();
            return;
        }
        // One slot per entry, so a list position equals an svr_list index.
        msgs=new String[DataService.svr_list.length()];
        for(int i=0;i<DataService.svr_list.length();i++){
            try {
                msgs[i] ="";
                final JSONObject svr=DataService.svr_list.getJSONObject(i);
                // built separately so a failed entry stays empty
                String msg =(svr.isNull("FromAddress")||svr.getString("FromAddress").isEmpty()?getString(R.string.address)+" : روی نقشه":"آدرس : <b>"+svr.getString("FromAddress")+"</b>")+"<br><br>مقصد : ";
                msg+=" <b>";
                // The destination tries ToAddress, then DestName, then one fixed text when Tolat
                // is positive and another otherwise.
                msg+=(!svr.isNull("ToAddress")&&(!svr.getString("ToAddress").isEmpty())? svr.getString("ToAddress"):
                        (!svr.isNull("DestName")&&(!svr.getString("DestName").isEmpty())? " "+svr.getString("DestName"):
                                (!svr.isNull("Tolat")&&svr.getDouble("Tolat")>0?" روی نقشه":" نامشخص")));
                // Des joins the destination only when a Name exists and the trimmed Des is longer
                // than one character; without a Name, the next statement shows Des as its own bold
                // line instead.
                if((!svr.isNull("Des"))&&svr.getString("Des").trim().length()>1&&(!svr.isNull("Name"))&&(!svr.getString("Name").isEmpty())) msg+=" "+svr.getString("Des").trim();
                msg+=(!svr.isNull("Name")&&(!svr.getString("Name").isEmpty())? "</b><br><br>نام مسافر : <b>"+svr.getString("Name")+"</b>":(!svr.isNull("Des")&&svr.getString("Des").trim().length()>1? "</b><br><br><b>"+svr.getString("Des").trim()+"</b>":""));
                // String.valueOf keeps the plain text of the parsed HTML, with br tags as line
                // breaks; the bold spans are not carried into the String.
                msgs[i]=(String.valueOf(Html.fromHtml(msg)));
            } catch (JSONException e) {
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.row_simple, msgs);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                try {
                    // The tapped position indexes svr_list directly; regulateService's result
                    // becomes DataService.service, which the values read next come from.
                    DataService.service=DataService.regulateService(DataService.svr_list.getJSONObject(position));
                    // CuID is optional: a missing or non-integer value leaves cuID as it was.
                    try{
                        DataService.cuID=DataService.service.getInt("CuID");
                    }catch (Exception ex){}
                    DataService.SID=DataService.service.getInt("ID");
                    DataService.callID=DataService.service.getInt("CallID");
                    DataService.STyp=DataService.service.getInt("Typ");
                    DataService.canceledCallID=DataService.callID;
                    int status=DataService.service.getInt("Status");
                    // Status below 1 gives pageStatus 2, exactly 1 gives 3, and above 1 gives 4;
                    // e.g. Status 0 sets 2.
                    if (status<1) {
                        DataService.pageStatus=2;
                    } else if(status==1) {
                        DataService.pageStatus=3;
                    } else {
                        DataService.pageStatus=4;
                    }
                } catch (JSONException e) {
                    // A missing ID, CallID, Typ or Status key is rethrown unchecked, so finish is
                    // not reached.
                    throw new RuntimeException(e);
                }
                finish();
            });
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        isInside=true;
    }
    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }

    public void backClick(View view) {
        finish();
    }
    private void init() {
        TextView textView = findViewById(R.id.titleT);
        textView.setTypeface(DataService.Titr);
        listView=findViewById(R.id.list);
    }
}
