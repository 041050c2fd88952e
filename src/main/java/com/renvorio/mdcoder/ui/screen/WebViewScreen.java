/*
 * Shows a URL in a WebView, titled from intent extras; the three static launchers differ only in
 * which flag extra they add. The hideActionBar flag hides the action bar and makes back close the
 * screen. The supportsNavigation flag adds an exit menu item and makes the home item step back
 * through web history. The web client keeps links inside the view, cancels loads with certificate
 * errors, shows a hidden action bar again after errors, and hides the progress bar when a page
 * finishes. Page scripts can close the screen through an object named Android.
 */
package com.renvorio.mdcoder.ui.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.renvorio.mdcoder.R;
import com.zentedor.mdcoder.util.Log;

public class WebViewScreen extends MDCoderBaseScreen
{
	public WebView webView;
	public ProgressBar progressBar;
	public boolean hideActionBar = false;
	/**
	 * Both flags are read from intent extras in onCreate and default to false.
	 */
	public boolean supportsNavigation = false;


	public static void finishScreen(WebViewScreen screen)
	{
		  screen.finish();
	}

    /**
     * Adds no flag extras, so back steps through web history and the menu has no exit item.
     */
    public static void showWebViewWithUrlAndTitle(Context context, String url, String title)
    {
  		Intent newIntent = new Intent(Intent.ACTION_MAIN, null);
  		newIntent.setClass(context, WebViewScreen.class);
  		newIntent.putExtra("url", url);
  		newIntent.putExtra("title", title);
		context.startActivity(newIntent);
    }

    public static void showWebViewWithUrlAndTitleWithNavigation(Context context, String url, String title)
    {
  		Intent newIntent = new Intent(Intent.ACTION_MAIN, null);
  		newIntent.setClass(context, WebViewScreen.class);
  		newIntent.putExtra("url", url);
  		newIntent.putExtra("title", title);
  		newIntent.putExtra("supportsNavigation", true);
		context.startActivity(newIntent);
    }

    /**
     * In this mode back always closes the screen, and a page or certificate error shows the action
     * bar again.
     */
    public static void showWebViewWithUrlAndTitleHideActionBar(Context context, String url, String title)
    {
  		Intent newIntent = new Intent(Intent.ACTION_MAIN, null);
  		newIntent.setClass(context, WebViewScreen.class);
  		newIntent.putExtra("url", url);
  		newIntent.putExtra("title", title);
  		newIntent.putExtra("hideActionBar", true);
		context.startActivity(newIntent);
    }

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview);

		// The extras bundle is used without a check, so the screen must be started with extras, as
		// all three launchers do.
		Bundle extras = getIntent().getExtras();
		String url = extras.getString("url");
		String title = extras.getString("title");

		hideActionBar = extras.getBoolean("hideActionBar", false);
		supportsNavigation = extras.getBoolean("supportsNavigation", false);
				
		setTitle(title);
		webView = (WebView) findViewById(R.id.mwebview);
		progressBar = (ProgressBar) findViewById(R.id.mprogressBar);

		// The cache, including disk files, is cleared each time the screen is created.
		webView.clearCache(true);
		webView.setWebViewClient(new MDTWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		// Page scripts reach WebViewInterface under the name Android.
		webView.addJavascriptInterface(new WebViewInterface(this), "Android");

		if (hideActionBar == true)
		{
			getActionBar().hide();
		}

	}

	 @Override
	 public boolean onCreateOptionsMenu(Menu menu)
	 {
	    if (supportsNavigation == true)
	    {
	    	getMenuInflater().inflate(R.menu.menu_action_exit, menu);
	    }
	    return true;
	 }
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // First kill things
	    webView.stopLoading();
	    
	    if (supportsNavigation == true)
	    {
			switch (item.getItemId()) 
			{
			    // Home goes back one page when history allows; otherwise the default handling
			    // runs.
			    case android.R.id.home:
			    	if (webView.canGoBack() == true)
		        	{
		            	webView.goBack();
		            	return true;
		        	}
			    	return super.onOptionsItemSelected(item);
			    	
			    case R.id.action_exit_action:
			    	finish();
			    	return true;
			}
	    }	    	
    	return super.onOptionsItemSelected(item);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
      // With the action bar shown, back steps back in web history when possible and otherwise gets
      // default handling.
      if (hideActionBar == false)
      {
        switch(keyCode)
        {
  	      case KeyEvent.KEYCODE_BACK:
  	        if (webView.canGoBack() == true)
  		    {
  		      webView.goBack();
  		      return true;
  		    }
        }
      }
      else
      {
    	    switch(keyCode)
            {
      		  // There is no return here, so after finish the key still goes to the default
      		  // handler.
      		  case KeyEvent.KEYCODE_BACK:
   		        finish();
            }
      }

       return super.onKeyDown(keyCode, event);
    }

	
	// JavaScript Interface
	public class WebViewInterface 
	{
	     /**
	      * The context is not kept; exitDashboards closes the enclosing screen directly.
	      */
	     public WebViewInterface(Context c) 
	     {
	     }

	     /** Called from the web page to close this screen */
	     @JavascriptInterface
	     public void exitDashboards(String toast) 
	     {
	    	 Log.debug(getPackageName() + " - Sent from webview: " + toast);
	    	 WebViewScreen.finishScreen(WebViewScreen.this);
	     }
	}

	public class MDTWebViewClient extends WebViewClient 
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Every link loads in this same WebView rather than another app; returning true marks
			// the navigation as handled.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
		    super.onReceivedError(view, errorCode, description, failingUrl);

			if (hideActionBar == true)
			{
				getActionBar().show();
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// Any certificate error cancels the load instead of letting it proceed.
			handler.cancel();
			if (hideActionBar == true)
			{
				getActionBar().show();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			super.onPageStarted(view, url, favicon);
		}
	
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
			// The progress bar is hidden after a page finishes, and nothing here shows it again.
			progressBar.setVisibility(View.GONE);
		}
	}


}
