/*
 * Records that the driver collected a customer's earlier debt. onCreate fills the amount field
 * with DataService.cuDebt and shows the customer name and formatted debt. endBClick validates the
 * amount and asks for confirmation, then savePriceTask posts it to the "cudebt" endpoint off the
 * UI thread. When the reply has res 1, the amount is subtracted from the Debt value in
 * DataService.service, cuDebt is refreshed, and the activity ends with RESULT_OK.
 */
package com.melrevio.mac30driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CuDebtActivity extends AppCompatActivity {
	EditText priceE;
	TextView placesDes;
	AlertDialog progDialog;
	boolean isInside = false;
	/**
	 * Holds the last parsed amount. Because it is a field, it keeps its previous value when a
	 * later parse fails.
	 */
	double amount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cudebt);

		init();
		// Math.round returns a long, which is cast to int so the field shows no decimals. For
		// example, 12500.6 becomes 12501.
		priceE.setText(String.valueOf((int) Math.round(DataService.cuDebt)));
		placesDes
				.setText("مسافر : "
						+ DataService.cuDebtName.trim()
						+ System.getProperty("line.separator")
						+ "مبلغ بدهی : "
						+ DataService.format.format(DataService.cuDebt));
	}

	@Override
	public void onResume() {
		super.onResume();
		isInside = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isInside = false;
	}

	public void endBClick(View v) {
		try {
			if (priceE.getText().toString().trim().isEmpty()) {
				// مبلغ وارد نشده است
				DataService.showAlert(this, "مبلغ نادرست",
						"مبلغ وارد نشده است.", getString(R.string.ok),
						"", 0, null);
				return;
			}

			try {
				// Text such as "12a" throws and is ignored, so on a first attempt amount stays 0
				// and the alert below is shown.
				amount = Double.parseDouble(priceE.getText().toString());
			} catch (Exception e) {
			}

			// Only zero is rejected here. Negative values pass this check.
			if (amount == 0) {
				DataService.showAlert(this, "مبلغ نادرست",
						"مبلغ وارد نشده است.", getString(R.string.ok), "",
						0, null);
				return;
			}

			DataService.showAlert(this, "ثبت دریافت بدهی قبلی",
					"بدهی قبلی مشتری معادل " + DataService.format.format(amount)
							+ " توسط شما دریافت شد؟ دریافت این مبلغ ثبت شود؟",
					getString(R.string.ok),
					getString(R.string.no), 0, which -> {
						// Only the positive button (which == 1) saves. The amount field is read
						// when the button is pressed.
						if (which == 1) {
							savePriceTask(amount);
							return;
						}
					});
		} catch (Exception e) {
		}
	}

	public void backClick(View v) {
		finish();
	}

	private void init() {
		TextView tv2 = this.findViewById(R.id.titleT);
		tv2.setTypeface(DataService.Titr);

		placesDes = this.findViewById(R.id.msgT);
		priceE = this.findViewById(R.id.priceE);
		placesDes.setTypeface(DataService.Titr);

		progDialog = DataService.getProcessBox(this, true);
	}

	// records the received previous debt of the customer on the server
	protected void savePriceTask(final double price) {
		DataService.noNotify = true;
		progDialog.show();
		final ExecutorService service = Executors.newSingleThreadExecutor();
		service.execute(() -> {
			// Stays empty when the post throws, so the length check sends it to the generic error
			// alert.
			String resData = "";
			try {
				resData = DataService.post("cudebt", "id=" + DataService.idS
						+ "&cuid=" + DataService.cuDebtID + "&p=" + price);
			} catch (Exception e) {
			}

			final String finalResData = resData;
			this.runOnUiThread(() -> {
				DataService.noNotify = false;
				if (this.progDialog != null)
					this.progDialog.dismiss();

				// The JSON is cut from the first "{" to the last "}", so any text around it is
				// ignored.
				if (finalResData.length() > 3 &&
						finalResData.contains("{")
						&& finalResData.contains("}")) {
					try {
						JSONObject res = new JSONObject(
								finalResData.substring(finalResData.indexOf("{"),
										finalResData.lastIndexOf("}") + 1));
						// Success requires res to equal 1. Otherwise the server's msg is shown if
						// the reply has one, else the generic error text.
						if (res.has("res") && res.getInt("res") == 1) {
							// Subtracts the paid price from the cached Debt and copies the result
							// into cuDebt. For example, 50000 minus 20000 leaves 30000.
							DataService.service.put(
									"Debt",
									DataService.service
											.getDouble("Debt")
											- price);
							DataService.cuDebt = DataService.service
									.getDouble("Debt");
							setResult(Activity.RESULT_OK);
							finish();
						} else if(res.has("msg")) {
							// خطا در سرور
							DataService.showAlert(
									CuDebtActivity.this,
									CuDebtActivity.this
											.getString(R.string.serverErr),
									res.getString("msg"),
									CuDebtActivity.this
											.getString(R.string.ok), "",
									0, null);
						}
						else
							// خطا در سرور
							DataService.showAlert(
									CuDebtActivity.this,
									CuDebtActivity.this
											.getString(R.string.serverErr),
									CuDebtActivity.this
											.getString(R.string.serverErrFull),
									CuDebtActivity.this
											.getString(R.string.ok), "",
									0, null);
					} catch (Exception e) {
					}
				} else {
					// خطا در سرور
					DataService.showAlert(
							CuDebtActivity.this,
							CuDebtActivity.this
									.getString(R.string.serverErr),
							CuDebtActivity.this
									.getString(R.string.serverErrFull),
							CuDebtActivity.this
									.getString(R.string.ok), "", 0,
							null);
				}
			});
			// Each call builds its own executor and shuts it down once the posting task is done.
			service.shutdown();
		});
	}
}
