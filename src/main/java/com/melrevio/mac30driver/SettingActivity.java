/*
 * Lets the driver edit stored preferences. onResume loads six checkboxes from
 * DataService.settings, and onStop writes them back together with the map type chosen in a
 * spinner, and copies the four tts flags into DataService statics. Because loading happens in
 * onResume and saving in onStop, the boxes show the saved values each time the screen returns to
 * the front. The spinner is filled only when DataService.onlyOneMap is false, and the same flag
 * decides whether onStop saves a map type. Two buttons open the password screen and a download
 * address in a browser.
 */
package com.melrevio.mac30driver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SettingActivity extends AppCompatActivity {
    public ListView list;
    Spinner maptypeC;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        init();
        // map type choice (online / offline)
        if(DataService.onlyOneMap){
            findViewById(R.id.maptyleL).setVisibility(View.GONE);
        }else {
            String[] state = {"آنلاین", "آفلاین"};
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_list, state);
            maptypeC.setAdapter(adapter);
            // The stored "maptype" falls back to DataService.mapType. Only the exact value
            // "ONLINE" selects the first entry; anything else, such as the "OSM" saved by onStop,
            // selects the second.
            if (DataService.settings.getString("maptype", DataService.mapType).equals("ONLINE")) {
                maptypeC.setSelection(0);
            } else {
                maptypeC.setSelection(1);
            }
        }
    }
    public void passwordchangeClick(View v) {
        this.startActivity(new Intent(SettingActivity.this, PasswordActivity.class));
    }
    public void updateClick(View v){
        // open the app download address in a browser
        if(DataService.download_url.length()>1)
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DataService.download_url)));
        else
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+DataService.IP+"/mc/download/appDriver.apk")));
    }

    public void backClick(View v) {
        this.finish();
    }

    private void init(){
        ((TextView)findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.maptyleT)).setTypeface(DataService.Titr);
        ((Button)findViewById(R.id.updateB)).setTypeface(DataService.Titr);
        ((Button)findViewById(R.id.passwordchangeB)).setTypeface(DataService.Titr);

        ((CheckBox)findViewById(R.id.remainOn)).setTypeface(DataService.Titr);
        ((CheckBox)findViewById(R.id.chatSound)).setTypeface(DataService.Titr);
        ((CheckBox)findViewById(R.id.ttsNoSvr)).setTypeface(DataService.Titr);
        ((CheckBox)findViewById(R.id.ttsNoFreeSvr)).setTypeface(DataService.Titr);
        ((CheckBox)findViewById(R.id.ttsNoPubSvr)).setTypeface(DataService.Titr);
        ((CheckBox)findViewById(R.id.ttsNoMsg)).setTypeface(DataService.Titr);

        maptypeC=findViewById(R.id.maptypeC);
    }

    @Override
    protected void onStop(){
        super.onStop();
        // The editor collects every change, and the apply at the end stores them together.
        SharedPreferences.Editor editor= DataService.settings.edit();
        editor.putBoolean("remainOn",((CheckBox)findViewById(R.id.remainOn)).isChecked());
        editor.putBoolean("chatSound",((CheckBox)findViewById(R.id.chatSound)).isChecked());
        editor.putBoolean("ttsNoSvr",((CheckBox)findViewById(R.id.ttsNoSvr)).isChecked());
        editor.putBoolean("ttsNoFreeSvr",((CheckBox)findViewById(R.id.ttsNoFreeSvr)).isChecked());
        editor.putBoolean("ttsNoPubSvr",((CheckBox)findViewById(R.id.ttsNoPubSvr)).isChecked());
        editor.putBoolean("ttsNoMsg",((CheckBox)findViewById(R.id.ttsNoMsg)).isChecked());

        // Only the four tts flags are copied into DataService here; remainOn and chatSound are
        // only stored in settings.
        DataService.ttsNoSvr=((CheckBox)findViewById(R.id.ttsNoSvr)).isChecked();
        DataService.ttsNoFreeSvr=((CheckBox)findViewById(R.id.ttsNoFreeSvr)).isChecked();
        DataService.ttsNoPubSvr=((CheckBox)findViewById(R.id.ttsNoPubSvr)).isChecked();
        DataService.ttsNoMsg=((CheckBox)findViewById(R.id.ttsNoMsg)).isChecked();

        // Position 0 is the online entry and saves "ONLINE"; position 1 saves "OSM". This is
        // skipped when the spinner was never given an adapter.
        if(!DataService.onlyOneMap){
            if(maptypeC.getSelectedItemPosition()==0)
                editor.putString("maptype","ONLINE");
            else
                editor.putString("maptype","OSM");
        }
        editor.apply();
    }
    @Override
    protected void onResume() {
        // These are the defaults used when a key has never been saved: chatSound starts checked
        // and the other five start unchecked.
        super.onResume();
        ((CheckBox)findViewById(R.id.remainOn)).setChecked(
                DataService.settings.getBoolean("remainOn",false));
        ((CheckBox)findViewById(R.id.chatSound)).setChecked(
                DataService.settings.getBoolean("chatSound",true));
        ((CheckBox)findViewById(R.id.ttsNoSvr)).setChecked(
                DataService.settings.getBoolean("ttsNoSvr",false));
        ((CheckBox)findViewById(R.id.ttsNoFreeSvr)).setChecked(
                DataService.settings.getBoolean("ttsNoFreeSvr",false));
        ((CheckBox)findViewById(R.id.ttsNoPubSvr)).setChecked(
                DataService.settings.getBoolean("ttsNoPubSvr",false));
        ((CheckBox)findViewById(R.id.ttsNoMsg)).setChecked(
                DataService.settings.getBoolean("ttsNoMsg",false));
    }
}
