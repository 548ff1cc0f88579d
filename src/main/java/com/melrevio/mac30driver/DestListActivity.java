/*
 * Shows the destinations returned by the "destreport" request as a list of names and prices,
 * narrowed by the text in searchE, and sends the tapped destination with "edit_dest". onCreate
 * wires the views, hooks the search box to showList and starts loadDestList. loadDestList fetches
 * on a background executor, then on the UI thread stores destList and calls showList, which
 * refills three parallel lists and sets a new adapter. A tap saves only when the activity was
 * started with a positive "id" extra. When saveDestTask gets res 1, it stores DestID and DestName
 * through service and closes the activity.
 */
package com.melrevio.mac30driver;

import static com.melrevio.mac30driver.DataService.Titr;
import static com.melrevio.mac30driver.DataService.format;
import static com.melrevio.mac30driver.DataService.getProcessBox;
import static com.melrevio.mac30driver.DataService.idS;
import static com.melrevio.mac30driver.DataService.noNotify;
import static com.melrevio.mac30driver.DataService.post;
import static com.melrevio.mac30driver.DataService.service;
import static com.melrevio.mac30driver.DataService.showAlert;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestListActivity extends AppCompatActivity {
    /**
     * nameList, priceList and idList are read by the same position in the adapter and the click
     * handler.
     */
    ArrayList<String> nameList = new ArrayList<>();
    ArrayList<Integer> priceList = new ArrayList<>();
    ArrayList<Integer> idList = new ArrayList<>();
    /**
     * Holds the full array from the last load that had a List key. It stays null until then, and
     * showList filters it again on every search edit.
     */
    JSONArray destList;
    public ListView listView;
    public EditText searchE;
    AlertDialog progDialog;
    /**
     * Holds the "id" intent extra, which saveDestTask sends as svrid. It stays 0 when the extra is
     * absent, and then taps on the list do nothing.
     */
    int id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allowOnLockScreen();
        setContentView(R.layout.activity_destlist);
        if (getIntent().hasExtra("id"))
            id = getIntent().getIntExtra("id", 0);

        // init must run before the listener below is added, because it assigns searchE and
        // progDialog.
        init();

        searchE.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit rebuilds the filtered list from the full destList.
                showList();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        // If submitting the load task throws RejectedExecutionException, the exception is dropped
        // and the activity stays open with an empty list.
        try {
            loadDestList();
        } catch (RejectedExecutionException E) {
        }
    }

    /**
     * From API 27 on, activity-level calls take the place of the window flags used on older
     * versions. requestDismissKeyguard asks the system to remove the keyguard and passes no
     * callback.
     */
    private void allowOnLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    public void backClick(View view) {
        finish();
    }


    private void init() {
        listView = findViewById(R.id.list);
        searchE = findViewById(R.id.searchE);
        searchE.setTypeface(Titr);
        ((TextView) findViewById(R.id.titleT)).setTypeface(Titr);
        progDialog = getProcessBox(this, true);
    }


    public void showList() {
        // There is nothing to filter before loadDestList stores a non-empty array, so the current
        // adapter is left as it is.
        if (destList == null || destList.length() == 0) return;

        try {
            nameList.clear();
            priceList.clear();
            idList.clear();
            // The query is trimmed, but matching uses String.contains on the untrimmed Name, so it
            // is case-sensitive. For example, "ab" keeps "xabc" but not "XABC", and an empty query
            // keeps every entry.
            String s = searchE.getText().toString().trim();
            for (int i = 0; i < destList.length(); i++) {
                try {
                    if (s.isEmpty() || destList.getJSONObject(i).getString("Name").contains(s)) {
                        // price and id are read first, so an entry without either adds nothing
                        int price = destList.getJSONObject(i).getInt("BasePrice"), destId = destList.getJSONObject(i).getInt("ID");
                        // The stored name is trimmed, even though the match above used the
                        // untrimmed value.
                        nameList.add(destList.getJSONObject(i).getString("Name").trim());
                        priceList.add(price);
                        idList.add(destId);
                    }
                } catch (JSONException e) {
                } catch (Exception E) {
                    Toast.makeText(this, E.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            // A new adapter is set on every rebuild because IconicAdapter reads nameList and
            // priceList directly by position.
            listView.setAdapter(new IconicAdapter());

            // The lambda's own id parameter shadows the field, which is why the check reads
            // this.id. position indexes the idList and nameList that were just rebuilt.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                if (this.id>0)
                    saveDestTask(this.id, idList.get(position), nameList.get(position));
            });
        } catch (Exception E) {
        }

    }



    protected void loadDestList() {
        // Each call makes its own single-thread executor. The shutdown at the end of the task lets
        // that thread end once this one task is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String response = post("destreport", "id=" + idS);

            runOnUiThread(() -> {
                // Responses shorter than 4 characters, or without both braces, are rejected before
                // parsing. For example, "{}" is 2 characters long and fails here.
                if (response.length() < 4||!response.contains("{")||!response.contains("}")) {
                    Toast.makeText(this, "اشکال در سرور-مجدد تلاش کنید", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // Only the text from the first '{' to the last '}' is parsed. For example,
                    // ok{"res":1}\n parses as {"res":1}.
                    JSONObject a = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));

                    // res -1 and res 0 each show a toast and stop, and res 0 uses the same text as
                    // the malformed-response toast. Any other res value goes on to the List check.
                    if (a.getInt("res") == -1) {
                        Toast.makeText(this, "تعرفه ای ثبت نشده است", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (a.getInt("res") == 0) {
                        Toast.makeText(this, "اشکال در سرور-مجدد تلاش کنید", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without a List key, the previous destList and adapter stay in place.
                    if (a.has("List")) {
                        destList = a.getJSONArray("List");
                        showList();
                    }
                } catch (Exception E) {
                }
            });
            executor.shutdown();
        });
    }

    protected void saveDestTask(int svrId, int destId, String name) {
        // noNotify stays true while the request is pending. It is reset on the UI thread just
        // before the dialog is dismissed.
        noNotify = true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // If post throws, response stays empty, fails the length check below and leads to the
            // generic server-error alert.
            String response = "";
            try {
                response = post("edit_dest", "id=" + idS + "&svrid=" + svrId + "&dest_id=" + destId);
            } catch (Exception e) {
            }

            String finalResponse = response;
            runOnUiThread(() -> {
                noNotify = false;
                if (progDialog != null)
                    progDialog.dismiss();
                // This is the same length check as loadDestList: more than 3 characters means at least
                // 4.
                if (finalResponse.length() > 3&&finalResponse.contains("{")&&finalResponse.contains("}")) {
                    try {
                        JSONObject a = new JSONObject(finalResponse.substring(finalResponse.indexOf("{"), finalResponse.lastIndexOf("}") + 1));

                        // Only res 1 counts as success. DestID and DestName are written before
                        // finish is called.
                        if (a.has("res") && a.getInt("res") == 1) {
                            service.put("DestID", destId);
                            service.put("DestName", name);
                            finish();
                            return;
                        }
                        // A reply that is not a success but has msg shows that server text instead
                        // of the generic alert.
                        if (a.has("msg")) {
                            showAlert(this, getString(R.string.serverErr), a.getString("msg"), getString(R.string.ok), "", 0, null);
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                // This is reached for short or brace-less responses, for parsed ones with neither
                // res 1 nor "msg", and for ones that do not parse.
                showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
            });


            executor.shutdown();
        });
    }


    /**
     * Row adapter backed by nameList. The base class fills nameT, and getView sets the font and
     * fills cntT with the price from priceList at the same position, passed through format.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter() {
            super(DestListActivity.this, R.layout.row_zone, R.id.nameT, nameList);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            TextView name = row.findViewById(R.id.nameT);

            name.setText(nameList.get(position));
            name.setTypeface(Titr);
            TextView cnt = row.findViewById(R.id.cntT);
            cnt.setTypeface(Titr);
            cnt.setText(format.format(priceList.get(position)));
            return (row);
        }
    }
}
