package net.minebex.soccer.ui.helper;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class JsHandler {
   private String TAG = JsHandler.class.getSimpleName();
   private Activity activity;
   private WebView webView;
   public JsHandler(Activity _contxt, WebView _webView) {
      this.activity = _contxt;
      this.webView = _webView;
   }
   
   /**
    * Callable from page script because of the annotation. Script calls arrive on the bridge's
    * own thread, so loading runs on the UI thread, where WebView must be touched.
    */
   @JavascriptInterface
   public void initVideo() {
      activity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            webView.loadUrl("javascript:playVideo()");
         }
      });
   }
   
   public void initAudio() {
      webView.loadUrl("javascript:playAudio()");
   }
   
   /**
    * A null argument becomes the text null inside the quotes. Calls made while the activity is
    * finishing are dropped. Loading runs on the UI thread because WebView must be touched there.
    */
   public void javaFnCall(String jsString) {
      // escape the value so it stays inside the quoted JavaScript string literal
      String escaped = jsString == null ? null
            : jsString.replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25");
      final String webUrl = "javascript:diplayJavaMsg('" + escaped + "')";
      
      if (!activity.isFinishing()) {
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               webView.loadUrl(webUrl);
            }
         });
      }
   }
}
