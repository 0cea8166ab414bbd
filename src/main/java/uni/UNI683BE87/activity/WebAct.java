/*
 * Full-screen WebView page opened through open, with the URL carried in the "url" extra. A plain
 * WebViewClient keeps links inside the view, and the back key walks the page history before it
 * closes the activity.
 */
package uni.UNI683BE87.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// 网页：注册页、用户协议
public class WebAct extends Activity {

    public WebView webView;

    public static void open(Context context, String url) {
        Intent intent = new Intent(context, WebAct.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only when the WebView has no earlier page to return to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
