/*
 * Shows web content inside an activity: a bundled asset page named by an intent extra, a restored
 * web view state, or a default URL from resources. The nested page client decides each navigation:
 * special schemes and app links go to other apps through intents, and ordinary pages load in the
 * web view. The chrome client grows storage quota and handles location permission. pageUrl holds
 * the current real page for refresh and retry, loading drives the refresh icon, and geoCallback
 * with geoOrigin carry a pending location prompt until the permission result arrives.
 */
package com.mivorio.dev449071.app469452;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage251334 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;
	/**
	 * The last URL whose load started, other than about:blank. It is null until the first page
	 * starts, and it is used by refresh and by the connection-error check and retry.
	 */
	private String pageUrl;
	/**
	 * True between onResume and onPause; the connection-error dialog is only built while this is
	 * true.
	 */
	private boolean resumed;
	/**
	 * A value of -1 means not yet resolved; onCreate fills it.
	 */
	int appNameId = -1;
	private int fallbackState = -1;
	/**
	 * While true, every URL not matched by an earlier scheme branch in handleUrlLoading is decided
	 * in the branch guarded by this flag, and that branch returns on every path, so the asset and
	 * about:blank checks after it run only when the flag is false.
	 */
	private boolean handleIntentUrls = true;
	/**
	 * Set when a page starts and cleared when it finishes, so a menu created mid-load can restart
	 * the refresh animation.
	 */
	private boolean loading = false;
	/**
	 * As initialised, geolocation is not switched on in the settings and every location prompt is
	 * denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Requested together under request code 1, the code onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	/**
	 * Pending location prompt, stored until the user answers the rationale dialog or the
	 * permission request returns.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method or a
	 * failed call is ignored, and nothing happens once webView is null, for example after the
	 * renderer is gone.
	 */
	private void invokeWebViewMethod(String method) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(method);
				m.invoke(webView);
			}
			catch (NoSuchMethodException e) {
			}
			catch (IllegalAccessException e) {
			}
			catch (InvocationTargetException e) {
			}
		}
	}

	final class PageClient extends WebViewClient {
		/**
		 * Last URL this client loaded or handed off; the about:blank branch returns to it.
		 */
		String lastUrl = "";

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Returning true tells the WebView the crash was handled, so the app process keeps
		 * running. Nulling the field makes refresh, Back and state saving skip the dead view.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The system killed the WebView renderer
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		/**
		 * API 24+ form; passes the request's Uri to the same routing as the string overload.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// An empty or null URL is recorded and its load is cancelled by returning true.
			if (urlString == null || urlString.equals("")) {
				this.lastUrl = urlString;
				return true;
			}

			return handleUrlLoading(view, Uri.parse(urlString));
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Collapsing the refresh item stops the animation that onPageStarted began. Clearing
			// history after about:blank means Back cannot walk back through the blank error page
			// or anything before it.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded so that retry and refresh still target the real page.
			if (!url.equals("about:blank")) {
				Custompage251334.this.pageUrl = url;
			}
			loading = true;
			animateRefreshIcon();
		}

		/**
		 * Records the URI before trying. A failMessage of 0 suppresses the toast. Callers ignore
		 * the return value and always report the URL as handled.
		 */
		private boolean launchIntent(String action, Uri uri, int failMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (failMessage != 0) {
					Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean launchExternalUri(Uri uri, String type) {
			lastUrl = uri.toString();
			try {
				Intent intent = DeviceIntents.buildIntent(uri, type);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean handleUrlLoading(final WebView view, final Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();
			final boolean special = UriChecker.isSpecialUri(uri);
			if (special) {
				boolean handled = DeviceIntents.handleUri(Custompage251334.this, uri);
				if (!handled) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// The number is normalised before encoding. ACTION_DIAL only fills in the dialer
				// and places no call.
				launchIntent(Intent.ACTION_DIAL, UriIntents.encode(UriChecker.normalize(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!handleIntentUrls && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalUri(UriIntents.encode(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriIntents.encode(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriIntents.encode(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriIntents.encode(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriIntents.encode(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (handleIntentUrls) {
				// URLs the web view should show itself stay in it; everything else is handed to another app
				Uri appUri = null;
				String appUrl = null;
				try {
					if (UriChecker.loadsInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					// appUri is assigned before opening so that the catch block can name it in its
					// message.
					appUri = UriIntents.toAppUri(uri);
					appUrl = appUri.toString();
					try {
						DeviceIntents.openUrl(view.getContext(), appUrl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = appUrl;
					return true;
				}
				catch (Exception e) {
					// The toast names the original URI, the app URI, or the original again,
					// depending on how far the try block got. The code returns true in every case,
					// so the web view never loads a URL that failed here.
					if (UriChecker.loadsInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.formatForDisplay(UriChecker.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					}
					else if (appUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(appUri)), Toast.LENGTH_SHORT).show();
						lastUrl = appUrl;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url)) {
				// Go back to the last requested URL instead of staying on about:blank
				Uri lastUri = Uri.parse(lastUrl);
				// These schemes match the scheme branches above, so a last URL such as "tel:123"
				// is dispatched again to the dialer instead of being loaded into the web view. Any
				// other last URL is simply reloaded.
				boolean specialUri = false;
				if (lastUri != null) {
					final String lastUriScheme = lastUri.getScheme();
					if ("mivorio".equals(lastUriScheme)) {
						specialUri = true;
					}
					else if ("tel".equals(lastUriScheme)) {
						specialUri = true;
					}
					else if ("mailto".equals(lastUriScheme)) {
						specialUri = true;
					}
					else if ("geo".equals(lastUriScheme)) {
						specialUri = true;
					}
					else if ("market".equals(lastUriScheme)) {
						specialUri = true;
					}
					else if ("vnd.youtube".equals(lastUriScheme)) {
						specialUri = true;
					}
					else if ("sms".equals(lastUriScheme)) {
						specialUri = true;
					}
					else if ("smsto".equals(lastUriScheme)) {
						specialUri = true;
					}
				}
				if (specialUri) {
					handleUrlLoading(view, lastUri);
				}
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Any other URL, when handleIntentUrls is false, is recorded and loaded by the web
			// view.
			lastUrl = url;
			return false;
		}

		/**
		 * The description is passed as null because showConnectionError uses only the failing URL.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
			// Handled the same way as the deprecated callback
			onReceivedError(view, rerr.getErrorCode(), null, req.getUrl().toString());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		private void showConnectionError(final WebView view, final String failingUrl) {
			// Only a failure of the current page counts; failures of images, scripts and other
			// subresources have a different URL and are ignored. The failed page is replaced by
			// about:blank.
			if (Custompage251334.this.pageUrl != null && Custompage251334.this.pageUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// No dialog is shown while the activity is not in front or is finishing. Retry
				// reloads pageUrl, which still holds the failed URL because about:blank is never
				// recorded.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Custompage251334.this);

					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (Custompage251334.this.pageUrl != null) {
								view.loadUrl(Custompage251334.this.pageUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					builder.create().show();
				}
			}
		}
	}

	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimated, for example 10 MB for a 5 MB estimate.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// If location permission has been granted allow the web view to provide the user's location
				if (ContextCompat.checkSelfPermission(Custompage251334.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage251334.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The last argument, false, means the decision is not retained, so the page
					// asks again next time.
					callback.invoke(origin, true, false);
					return;
				}
				// A second prompt before the result arrives replaces the first one.
				geoCallback = callback;
				geoOrigin = origin;
				// When the system says a rationale is due, OK starts the permission request, while
				// Cancel or dismissing the dialog denies the page's request.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage251334.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage251334.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// Positive button click
								ActivityCompat.requestPermissions(Custompage251334.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Negative button click
								geoCallback.invoke(geoOrigin, false, false);
								break;
							}
						}
					};
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							geoCallback.invoke(geoOrigin, false, false);
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(Custompage251334.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
					builder.create().show();
				}
				else {
					ActivityCompat.requestPermissions(Custompage251334.this, locationPermissions, 1);
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem; onPageFinished collapses the
	 * item again.
	 */
	protected final void animateRefreshIcon() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage251334_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent screen is reachable only when the "material" theme is available.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isThemeAvailable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle bundle) {
		// The clients and settings are installed before any load, so the first navigation is
		// already routed through handleUrlLoading.
		super.onCreate(bundle);
		// The app name id is only resolved while it still holds its -1 default.
		if (appNameId == -1) {
			appNameId = AppName.getResourceId(this);
		}
		setToolbarTitle(R.string.Custompage251334_activity_title);
		// Must run before onResume and onPageFinished call CookieSyncManager.getInstance, which
		// throws if no instance was created.
		CookieSyncManager.createInstance(this);
		this.webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies need API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)  {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are offered to any app that views the URL with its MIME type; if none exists,
		// the URL is opened through DeviceIntents instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, mimetype);
				try {
					startActivity(intent);
					return;
				}
				catch (ActivityNotFoundException ex) {
				}
				DeviceIntents.openUrl(Custompage251334.this.webView.getContext(), url);
			}
		});
		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.mivorio.dev449071.app469452.NAVIGATION_PAGE");
		}
		if (url == null || url.equals("")) {
			if (bundle != null) {
				webView.restoreState(bundle);
			}
			else {
				webView.loadUrl(getString(R.string.Custompage251334_webview_content));
			}
		}
		else {
			url = "file:///android_asset/Custompage251334" + url;
			webView.loadUrl(url);
		}
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The menu can be created after a load has begun, so the animation is started here if one
		// is running.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			this.animateRefreshIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key walks the web view history before leaving the activity; with no web view
		// left (its renderer is gone) Back leaves at once.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Loading pageUrl rather than calling reload() re-fetches the failed page after an error has
	 * left about:blank showing; reload is used only before any page has started.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				if (pageUrl != null) {
					webView.loadUrl(pageUrl);
				}
				else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Marks the activity as not in front, which suppresses the connection-error dialog.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Access is allowed only if at least one result came back and every result is granted; an
		// empty result array denies it. The pending prompt is cleared so it is answered once.
		if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
			// If location permission has been granted allow the web view to provide the user's location
			boolean allowed = false;
			if (grantResults.length > 0) {
				allowed = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			}
			geoCallback.invoke(geoOrigin, allowed, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts web view work and cookie sync that onPause stopped.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Pairs with restoreState in onCreate; nothing is saved once the renderer is gone.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
