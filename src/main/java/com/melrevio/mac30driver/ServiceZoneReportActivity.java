/*
 * Shows one zone's service report. The zone id and name come from the launching Intent. init puts
 * the screen in its empty state, with the message and image visible and the list hidden.
 * loadReport fetches the report on a background thread and handles the reply on the UI thread,
 * where a success passes the JSON array to showList. showList builds the name list and swaps the
 * empty state for the list. svrList and nList are shared with IconicAdapter, which reads each
 * row's details from svrList by position.
 */
package com.melrevio.mac30driver;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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

public class ServiceZoneReportActivity extends AppCompatActivity {
    public ListView list;
    public ImageView im;
    TextView placesDes;
    AlertDialog progDialog;
    public int zoneID;
    public String zoneName;
    JSONArray svrList;
    ArrayList<String> nList=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicereport);
        // A missing "zone" extra gives 0, and that 0 is sent as the zone in the request.
        zoneID=getIntent().getIntExtra("zone",0);
        zoneName=getIntent().getStringExtra("zone_name");
        init();
        // init must run first, because loadReport shows progDialog and init is what creates it.
        loadReport();
    }


    public void backClick(View v){
        finish();
    }

    private void init(){
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.titleT)).setText("ایستگاه "+zoneName);
        placesDes=findViewById(R.id.msgT);
        findViewById(R.id.typL).setVisibility(View.GONE);
        im=findViewById(R.id.imaaI);
        list=findViewById(R.id.list);

        placesDes.setTypeface(DataService.Titr);
        placesDes.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        im.setVisibility(View.VISIBLE);
        progDialog=DataService.getProcessBox(ServiceZoneReportActivity.this, true);
    }

    /**
     * Stores the array for the adapter and rebuilds nList with one entry per element, so list
     * positions match svrList indexes. An element without a readable Name still adds "-" to keep
     * that alignment. An empty array leaves the empty-state message and image showing.
     */
    public void showList(JSONArray array){
        svrList=array;
        nList.clear();
        for(int i=0;i<svrList.length();i++) {
            try {
                nList.add(svrList.getJSONObject(i).getString("Name"));
            }catch (JSONException e){
                nList.add("-");
            }
        }
        if(!nList.isEmpty()){
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            im.setVisibility(View.GONE);
            // A new adapter is set on each call, wrapping the nList that was just rebuilt.
            list.setAdapter(new IconicAdapter());
        }else{
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            im.setVisibility(View.VISIBLE);
        }
    }
    //overide getView Adapter
    class IconicAdapter extends ArrayAdapter<String>
    {
        IconicAdapter(){
            super(ServiceZoneReportActivity.this, R.layout.row_svr, R.id.nameT, nList);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses row_svr and puts nList's entry in nameT; the code
            // below overwrites that text with the full details from svrList.
            View row=super.getView(position, convertView, parent);
            TextView nTemp=row.findViewById(R.id.nameT);
            try {
                JSONObject tempO = svrList.getJSONObject(position);
                if(tempO.isNull("Name"))
                    nTemp.setText("مسافر : حضوری");
                else
                    nTemp.setText("مسافر : "+tempO.getString("Name"));
                nTemp.setTypeface(DataService.Titr);
                TextView addressTemp=row.findViewById(R.id.addressT);
                addressTemp.setTypeface(DataService.Titr);
                // a recycled row may come hidden
                addressTemp.setVisibility(View.VISIBLE);
                // A reason (Des) is shown in place of the destination.
                if(tempO.isNull("FromAddress")) {
                    // With no FromAddress, a Des value gives a reason-only line, and a missing Des
                    // hides the address view.
                    if(!tempO.isNull("Des"))
                        addressTemp.setText("    دلیل : " + tempO.getString("Des").trim());
					else
                        addressTemp.setVisibility(View.GONE);
				}else {
                    // With a FromAddress, Des takes priority over DestName. Only when Des is null
                    // does a non-null DestName add the destination line, and when both are null
                    // only the origin shows.
                    if(!tempO.isNull("Des"))
                        addressTemp.setText("    از : " + tempO.getString("FromAddress") + "\n\n    دلیل : " + tempO.getString("Des").trim());
                    else if(tempO.isNull("DestName"))
                        addressTemp.setText("    از : " + tempO.getString("FromAddress"));
                    else
                        addressTemp.setText("    از : " + tempO.getString("FromAddress")+"\n\n    به : "+tempO.getString("DestName"));
				}
                TextView kmTemp=row.findViewById(R.id.kmT);
                kmTemp.setTypeface(DataService.Titr);
                // On these rows kmT carries the driver's name and priceT the driver code, and
                // CommissionT is hidden.
                kmTemp.setText(tempO.getString("DriverName"));
                TextView priceTemp=row.findViewById(R.id.priceT);
                priceTemp.setText("کد : "+tempO.getInt("DriverCode"));
                priceTemp.setTypeface(DataService.Yekan);
                row.findViewById(R.id.CommissionT).setVisibility(View.GONE);
                TextView dateTemp=row.findViewById(R.id.dateT);
                dateTemp.setText(tempO.getString("Date")+"  "+tempO.getString("Time"));
                dateTemp.setTypeface(DataService.Yekan);
            }
            catch (Exception e1){  }
            return(row);
        }
    }
    /**
     * Sends typ=4 with the driver id and zone id. noNotify stays true from here until the reply
     * reaches the UI thread.
     */
    protected void loadReport() {
        DataService.noNotify=true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String srv=DataService.post("report", "id=" + DataService.idS + "&typ=4&zone="+zoneID);
            ServiceZoneReportActivity.this.runOnUiThread(() -> {
                DataService.noNotify=false;
                if (progDialog != null) progDialog.dismiss();
                // Replies shorter than 5 characters or without braces count as a server error.
                // Otherwise only the text from the first "{" to the last "}" is parsed, so any
                // text around the JSON is ignored.
                if (srv.length() >= 5 && srv.contains("{") && srv.contains("}")) {
                    try {
                        JSONObject jsonRootObject = new JSONObject(srv.substring(srv.indexOf("{"), srv.lastIndexOf("}") + 1));
                        // res -1 means no services to show and res 0 means a server error. Any
                        // other value besides 1 produces no alert and leaves the screen in its
                        // empty state.
                        if (jsonRootObject.getInt("res") == -1)
                            DataService.showAlert(this, "بدون سرويس", "سرويس برای نمايش وجود ندارد", this.getString(R.string.ok), "", 0, null);
                        else if (jsonRootObject.getInt("res") == 0)
                            DataService.showAlert(this, this.getString(R.string.serverErr), this.getString(R.string.serverErrFull), this.getString(R.string.ok), "", 0, null);
                        if (jsonRootObject.getInt("res") == 1) {
                            this.showList(jsonRootObject.getJSONArray("r"));
                        }
                    } catch (Exception e) {
                        DataService.showAlert(this, this.getString(R.string.serverErr), this.getString(R.string.serverErrFull), this.getString(R.string.ok), "", 0, null);
                    }
                } else
                    DataService.showAlert(this, this.getString(R.string.serverErr), this.getString(R.string.serverErrFull), this.getString(R.string.ok), "", 0, null);
            });
            // Shutdown is called after posting the UI task, so this executor's thread can end once
            // the request is done; each call creates its own executor.
            executor.shutdown();
        });
    }
}
