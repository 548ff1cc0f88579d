/*
 * Shows the driver's past services of one kind, chosen by typ 0, 1 or 2 from a popup menu and
 * labelled completed, cancelled or rejected. setTyp stores the kind, updates the label and calls
 * loadReport. loadReport sends the driver id and typ on a background thread and passes the reply's
 * array to showList on the UI thread. IconicAdapter draws each row from svrList, and the address,
 * status and commission text depend on typ and the row's fields. Only rows of the completed kind
 * open ServiceShowActivity when tapped.
 */
package com.melrevio.mac30driver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceReportActivity extends AppCompatActivity {

    ArrayList<String> nList=new ArrayList<>();
    TextView placesDes;
    TextView typL;
    public ImageView im;
    public ListView list;

    JSONArray svrList;
    AlertDialog progDialog;
    /**
     * Report kind sent to the server and read again by the adapter and the click listener. The
     * menu ids keep it within 0..2.
     */
    int typ=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicereport);
        init();
        // Starts with completed services, which also makes the first load.
        setTyp(0);

    }
    /**
     * Any value other than 0, 1 or 2 leaves the label unchanged but is still sent with the
     * request.
     */
    private void setTyp(int ty){
        typ=ty;
        if(typ==0)
            typL.setText("انجام شده");
        else if(typ==1)
            typL.setText("لغو شده");
        else if(typ==2)
            typL.setText("رد شده");
        loadReport();
    }
    public void backClick(View v){
        finish();
    }

    /**
     * Menu item ids 0, 1 and 2 are the typ values, so the chosen id goes straight to setTyp.
     * Picking the kind already shown reloads it.
     */
    public void typClick(View v){
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.PopupMenu);
        PopupMenu popupMenu=new PopupMenu(wrapper, findViewById(R.id.typL));
        popupMenu.getMenu().add(0,0,0,"سرویس های تکمیل شده");
        popupMenu.getMenu().add(0,1,1,"سرویس های لغو (کنسل) شده");
        popupMenu.getMenu().add(0,2,2,"سرویس های رد شد");
        popupMenu.setOnMenuItemClickListener(item -> {
            setTyp(item.getItemId());
            return true;
        });
        popupMenu.show();
    }

    private void init()  {
        TextView titleT=findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);

        placesDes=findViewById(R.id.msgT);
        typL=findViewById(R.id.typL);
        im=findViewById(R.id.imaaI);
        list=findViewById(R.id.list);
        placesDes.setTypeface(DataService.Titr);
        typL.setTypeface(DataService.Titr);
        placesDes.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        im.setVisibility(View.VISIBLE);

        progDialog=DataService.getProcessBox(this,true);
    }


    /**
     * Fills nList with one Name, or "-", per element so positions match svrList. An empty array
     * brings back the message and image.
     */
    public void showList(JSONArray rList){
        svrList=rList;
        nList.clear();
        for(int i=0;i<svrList.length();i++) {
            try {

                nList.add(svrList.getJSONObject(i).getString("Name"));

            } catch (JSONException e) {
                nList.add("-");
            }
        }
        if(!nList.isEmpty()) {
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            im.setVisibility(View.GONE);
            list.setAdapter(new IconicAdapter());

            list.setOnItemClickListener((parent, view, position, id) -> {
                // typ is read at tap time, so only rows of a completed report open. No needok
                // extra is added, and startActivity is used because no result is awaited.
                if(typ==0) {
                    try {
                        Intent intent;
                        Bundle bundle = new Bundle();
                            bundle.putString("svr", svrList.getJSONObject(position).toString());
                            intent = new Intent(ServiceReportActivity.this, ServiceShowActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);

                    } catch (JSONException ignored) {

                    }
                }
            });

        }else{
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            im.setVisibility(View.VISIBLE);
        }
    }

    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter(){
            super(ServiceReportActivity.this,R.layout.row_svr,R.id.nameT,nList);
        }
        public View getView(int position, View convertView, ViewGroup parent){
            View row=super.getView(position,convertView,parent);
            TextView txt=row.findViewById(R.id.nameT);
            try {

                JSONObject per = svrList.getJSONObject(position);
                if (per.isNull("Name")) {
                    txt.setText("مسافر : حضوری");
                }else {
                    txt.setText("مسافر : " + per.getString("Name"));
                }
                txt.setTypeface(DataService.Titr);

                txt=row.findViewById(R.id.addressT);
                txt.setTypeface(DataService.Titr);
                // a recycled row may come hidden
                txt.setVisibility(View.VISIBLE);
                // Address text is built from FromAddress and Des, where a trimmed reason from Des
                // takes the place of the destination. With neither FromAddress nor Des the field
                // is hidden.
                if(per.isNull("FromAddress")){
                    if(!per.isNull("Des")) {
                        txt.setText("    دلیل : "+per.getString("Des").trim());
                    }else {
                        txt.setVisibility(View.GONE);
                    }
                }else{
                    if(!per.isNull("Des")) {
                        txt.setText("    از : "+per.getString("FromAddress")+"\n\n    دلیل : "+per.getString("Des").trim());
                    }else {
                            if (per.isNull("ToAddress")) {
                                if (per.isNull("DestName")) {
                                    txt.setText("    از : " + per.getString("FromAddress"));
                                } else {
                                    txt.setText("    از : " + per.getString("FromAddress")+ "\n\n    به : " + per.getString("DestName"));
                                }
                            } else {
                                txt.setText("    از : " + per.getString("FromAddress")+ "\n\n    به : " + per.getString("ToAddress"));
                            }

                    }
                }
                TextView txtk=row.findViewById(R.id.kmT);
                txtk.setTypeface(DataService.Titr);
                // In the rejected report the status text is fixed. Otherwise it comes from Status:
                // below 3 means not completed; 3, 4 and 6 mean cancelled by the driver, the
                // passenger or the centre; 5 shows the distance, with minutes if present. Any
                // other value is printed as a number.
                if(typ==2){
                    txtk.setText("رد شده");
                }else {


                    if (per.getInt("Status") < 3) {
                        txtk.setText("تکميل نشده");
                    } else if (per.getInt("Status") == 3) {
                        txtk.setText("کنسل توسط راننده");
                    } else if (per.getInt("Status") == 4) {
                        txtk.setText("کنسل توسط مسافر");
                    } else if (per.getInt("Status") == 6) {
                        txtk.setText("کنسل توسط مرکز");
                    } else if (per.getInt("Status") == 5) {

                        // KM defaults to 0 when null. For example, KM 12.5 and MinReal 20 give the
                        // distance 12.5 followed by 20 minutes.
                        String km = "0";
                        if (!per.isNull("KM")) {
                            km = per.getString("KM");
                        }
                        if (per.isNull("MinReal")) {
                            txtk.setText(km + " کيلومتر ");
                        } else {
                                txtk.setText(km + " کيلومتر در " + per.getString("MinReal") + " دقيقه");
                        }
                    } else {
                        txtk.setText(String.valueOf(per.getInt("Status")));
                    }
                }

                txt=row.findViewById(R.id.priceT);
                // FinalPrice is formatted as it is, while Commission is rounded first. A missing
                // FinalPrice throws and skips the rest of the row.
                txt.setText(DataService.format.format(per.getDouble("FinalPrice")));
                txt.setTypeface(DataService.Yekan);
                // The commission view is shown or hidden on every bind, so a recycled row does not
                // keep another row's value.
                if(typ!=2 && per.has("Commission") && !per.isNull("Commission")) {
                    row.findViewById(R.id.CommissionT).setVisibility(View.VISIBLE);
                    ((TextView)row.findViewById(R.id.CommissionT)).setText(DataService.format.format(Math.round(per.getDouble("Commission"))));
                    ((TextView)row.findViewById(R.id.CommissionT)).setTypeface(DataService.Yekan);
                }else {
                    row.findViewById(R.id.CommissionT).setVisibility(View.GONE);
                }

                txt=row.findViewById(R.id.dateT);
                txt.setText(per.getString("Date")+"  "+per.getString("Time"));
                txt.setTypeface(DataService.Yekan);



            }catch (Exception ignored){

            }
            return(row);
        }
    }


    protected void loadReport(){
        DataService.noNotify = true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

                       // typ is read when the background task runs, so it matches the latest
                       // setTyp.
                       String res=DataService.post("report",  "id=" + DataService.idS + "&typ=" + typ);


            runOnUiThread(() -> {
                DataService.noNotify = false;
                if(progDialog!=null) {
                    progDialog.dismiss();
                }
                // Keeps only the text between the first "{" and the last "}". A slice that fails
                // to parse counts as res 0, which shows the server-error alert.
                if(res.length()>=5 && res.contains("{") && res.contains("}")) {
                    try {

                        JSONObject reply;
                        try {
                        reply = new JSONObject(res.substring(res.indexOf("{"), res.lastIndexOf("}") + 1));
                    } catch (Exception e) {
                        reply = new JSONObject();
                        reply.put("res", 0);
                    }
                        if (reply.getInt("res") == -1) {

                            // The list of the kind shown before is cleared. No once-only flag
                            // here, so this alert appears on every load that returns -1.
                            showList(new JSONArray());
                            DataService.showAlert(ServiceReportActivity.this, "بدون سرويس", "سرويس برای نمايش وجود ندارد", getString(R.string.ok), "", 0, null);



                        }else if (reply.getInt("res") == 0) {
                            DataService.showAlert(ServiceReportActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
                                    getString(R.string.ok), "", 0, null);
                        }
                        if(reply.getInt("res")==1){
                            showList(reply.getJSONArray("r"));


                        }

                    } catch (Exception ex) {
                        DataService.showAlert(ServiceReportActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
                                getString(R.string.ok), "", 0, null);
                    }
                }else{

                    DataService.showAlert(ServiceReportActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
                            getString(R.string.ok), "", 0, null);
                }
            });
            // Shutting down inside the task lets the thread end after this single task. The UI
            // runnable is already posted.
            executor.shutdown();
        });

    }
}
