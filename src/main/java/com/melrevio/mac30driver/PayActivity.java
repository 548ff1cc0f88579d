/*
 * Runs a payment page in a WebView, loading the URL the launching intent passes as the "url"
 * extra. After each page finishes loading, injected JavaScript hands the page's whole HTML to
 * showHTML through the interface registered as "HtmlViewer". Once that HTML contains "endpayment",
 * the activity shows a success or failure alert depending on whether "success" also appears.
 * Dismissing either alert closes the activity.
 */
package com.melrevio.mac30driver;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class PayActivity extends AppCompatActivity {

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        webview = findViewById(R.id.webView1);
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);


        // The name "HtmlViewer" must match the window.HtmlViewer used in the script injected by
        // onPageFinished.
        webview.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");

        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // This fires after every page load, including intermediate gateway pages, so
                // showHTML is called once per page and acts only on the one carrying the end
                // marker.
                webview.loadUrl("javascript:window.HtmlViewer.showHTML" +
                        "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        });

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry a "url" extra, because getExtras() is read without a
        // check.
        webview.loadUrl(extras.getString("url"));

    }

    class MyJavaScriptInterface {

        private Context ctx;

        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            // the web view calls this on its own thread; the alerts are built on the UI thread
            runOnUiThread(() -> {
                // The test is > 0 rather than >= 0, but the HTML passed in always starts with
                // "<html>", so the marker can never sit at index 0.
                if (html.indexOf("endpayment") > 0) {

                    // "success" is searched for anywhere in the page, not just near the end
                    // marker.
                    if (html.indexOf("success") > 0) {
                        DataService.showAlert(PayActivity.this, "پرداخت", "پرداخت با موفقيت انجام و به حساب شما شارژ شد", "تاييد", "", 0, new DataService.DialogInterface() {
                            @Override
                            public void onDialogFinished(int r) {
                                finish();
                            }
                        });
                    }
                    else {
                        DataService.showAlert(PayActivity.this, "پرداخت", "تراکنش بانکی ناموفق بود.", "تاييد", "", 0, new DataService.DialogInterface() {
                            @Override
                            public void onDialogFinished(int r) {
                                finish();
                            }
                        });
                    }

                }
            });
        }
    }
}
