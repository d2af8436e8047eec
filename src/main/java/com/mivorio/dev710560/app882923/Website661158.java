/*
 * An activity that shows a page in a WebView and decides, link by link, whether a navigation stays
 * in the WebView or goes to another app by its URI scheme. onCreate configures the WebView,
 * installs ApiWebViewClient for navigation and errors and ChromeWebClient for storage quota and
 * geolocation prompts, then loads a page. The page comes from an intent extra, saved state or a
 * string resource, in that order. ApiWebViewClient keeps currentUrl and the loading flag, which
 * the refresh menu item and the retry dialog read. The geolocation flow parks the WebView callback
 * in pendingCallback and pendingOrigin until onRequestPermissionsResult answers it for request
 * code 1.
 */
package com.mivorio.dev710560.app882923;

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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

public class Website661158 extends MivorioActivity {
	WebView webView;

    /**
     * Requested together under request code 1; the WebView is told location is allowed only when
     * every entry is granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Shared by all instances; isParentReachable asks it about "material" for this activity.
     */
    private static ParentChecker helper = new ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website661158_activity_title);
    }
    
    /**
     * Only delegates; stepping back through WebView history is handled earlier, in onKeyDown.
     */
    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * -1 means not resolved yet; onCreate sets it to this class's position in
     * activity_000_classes, or leaves -1 when the class is not listed.
     */
    int parentIndex = -1;

    private int selectedIndex = -1;
    
    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Null until onCreateOptionsMenu runs; its action view is expanded while a page loads and
     * collapsed in onPageFinished.
     */
    MenuItem refreshItem;
	/**
	 * The last URL whose load started, excluding about:blank; refresh, the retry button and the
	 * error filter in showErrorDialog all depend on it.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause; the error dialog is shown only while it is true.
	 */
	private boolean resumed;
	/**
	 * When true, ordinary links leave the WebView for an external app, and sms and smsto links
	 * take that path too instead of their own branch.
	 */
	private boolean openExternally = false;
	private boolean loading = false;
	/**
	 * While false, the WebView's geolocation setting is never turned on and every prompt is denied
	 * at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds five zoom and viewport settings in onCreate at once.
	 */
	private boolean zoomEnabled = true;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	// Invokes a no-argument WebView method by name, ignoring any failure.
	private void callWebViewMethod(String name){
		if(this.webView!=null){
			try{
				Method method;
				method=WebView.class.getMethod(name);
				method.invoke(this.webView);
			}catch(NoSuchMethodException e){}
			catch(IllegalAccessException e){}
			catch(InvocationTargetException e){}
		}
	}

	/**
	 * Expanding the action view is how the refresh item signals that a load is in progress.
	 */
	protected final void updateRefreshIcon() {
		if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	final class ApiWebViewClient extends WebViewClient {
		
		/**
		 * The URL most recently loaded or handed to another app; it starts empty and is replayed
		 * when a navigation to about:blank is intercepted.
		 */
		String lastUrl = "";

        /**
         * Returns true only when the activity started; any exception becomes a toast and false.
         * lastUrl is recorded before the attempt either way.
         */
        private boolean openUriExternally(Uri uri, final String scheme) {
            lastUrl = uri.toString();

			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch(Exception e){
				String message = getApplicationContext().getString(R.string.no_app_found_to_open_url);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Returning true keeps the WebView from loading the URI; false lets it load. Checks run in
		 * order: internal links, fixed schemes, the external-browser mode, then the asset and
		 * about:blank cases.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

            // Internal links are always consumed, even when opening them fails, and the failure
            // only shows a toast.
            if (UriUtils.isInternalLink(uri)) {
                if (!IntentUtils.openInternalLink(Website661158.this, uri)) {
                    String message = getApplicationContext().getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // tel links always go to the dialer, whatever openExternally says.
            if("tel".equals(scheme)) {
                launchIntent(
                        Intent.ACTION_DIAL,
                        IntentBuilder.prepareUri(UriUtils.getPhoneUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            // Returns true whether or not an app was found; openUriExternally reports the failure
            // itself.
            if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openUriExternally(IntentBuilder.prepareUri(uri, 5432), scheme);
                return true;
            }
            // Each branch returns true even if launchIntent found no app, so these schemes are
            // never loaded by the WebView.
            if ("mailto".equals(scheme)) {
                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentBuilder.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentBuilder.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentBuilder.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentBuilder.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

			// Video embeds stay in the WebView. Everything else is converted with toExternalUri
			// and opened outside, and true is returned even when no app could take it.
			if (openExternally) {
                Uri pending = null;
                try {
                    boolean doesVideoEmbed = UriUtils.isVideoEmbed(uri);
                    if (doesVideoEmbed) {
                        lastUrl = url;
                        return false;
                    }

                    pending = IntentBuilder.toExternalUri(uri);
                    url = pending.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), url);
                    }
                    catch (ActivityNotFoundException e) {
                        String message = getApplicationContext().getString(R.string.no_app_found_to_open_url);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
                catch (Exception e) {
                    // A non-null pending means the conversion succeeded and a later step threw, so
                    // the converted URI is shown. Otherwise the video form or the raw URI is
                    // shown. Every path consumes the navigation.
                    String message = "";
                    if (UriUtils.isVideoEmbed(uri)) {
                        message = getApplicationContext().getString(R.string.failed_to_open_url, UriUtils.formatVideoUrl(UriUtils.getDisplayUrl(uri)));
                    } else if (pending != null) {
                        message = getApplicationContext().getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(pending));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else {
                        message = getApplicationContext().getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
                    }
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
			}
			// This asset page is always left for the WebView to load.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			// A navigation to about:blank is never loaded; lastUrl is replayed instead. For
			// example, if lastUrl is "mailto:a@b", its scheme is in the set, so handleUrl opens
			// the mail app again; an http lastUrl is reloaded in the WebView.
			if ("about:blank".equalsIgnoreCase(url)) {
				HashSet<String> schemes = new HashSet<>(
                        Arrays.asList(
                            "mivorio",
                            "tel",
                            "mailto",
                            "geo",
                            "market",
                            "vnd.youtube",
                            "sms",
                            "smsto"));
				// An empty lastUrl parses to a null scheme, which is not in the set, so it takes
				// the loadUrl branch.
				Uri originalUri = Uri.parse(lastUrl);
				boolean handleOriginal = false;
				if (originalUri != null) {
					String originalScheme = originalUri.getScheme();
					if (schemes.contains(originalScheme)) {
						handleOriginal = true;
					}
				}
				if (handleOriginal) {
					handleUrl(view, originalUri);
				}
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Any other URI is recorded and loaded normally.
			lastUrl = url;
			return false;
		}
		
		@Override
		public void onLoadResource(final WebView view, final String url) {

		}

		/**
		 * Acts only when the failing URL is the main page in currentUrl, so errors from images or
		 * scripts with other URLs are ignored. The page is replaced with about:blank, and because
		 * onPageStarted skips about:blank, currentUrl still names the failed page for Retry.
		 */
		private void showErrorDialog(final WebView view, String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				//Stop loading url
				view.loadUrl("about:blank");
				
				// The dialog is skipped while paused or finishing, but the blank page is still
				// loaded.
				if (resumed && !Website661158.this.isFinishing()) {
                    AlertDialog.Builder builder =
                        new AlertDialog.Builder(Website661158.this);

                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
			}
		}
		
		/**
		 * Clearing history after about:blank leaves onKeyDown no back entry that leads to the
		 * failed page.
		 */
		@Override
		public void onPageFinished(final WebView view, final String url) {
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Cookies set by the page are flushed once it finishes loading.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		/**
		 * about:blank is excluded so refresh and Retry keep targeting the real page that failed.
		 */
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			if (!url.equals("about:blank")) {
				currentUrl = url;	
			}
			loading = true;
			updateRefreshIcon();
		}

		/**
		 * Older callback, kept with the request-based one below; both go to showErrorDialog with
		 * the failing URL.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(final WebView view, final int errorCode,
				final String description, final String failingUrl) {
			showErrorDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showErrorDialog(view, request.getUrl().toString());
		}

		/**
		 * Returning true tells the framework the app handled the lost renderer, so the process is
		 * not killed. The WebView is destroyed and nulled, and later uses check for null.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url){
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * The request-based callback on newer platforms; both overloads reach handleUrl.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * A null or empty URL is recorded and blocked rather than loaded.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
			}

			lastUrl = url;
			return true;
		}

		/**
		 * lastUrl is set before the attempt, so an intercepted about:blank can replay this URI. A
		 * toast is shown only for a non-zero message id, and the result tells whether the activity
		 * started.
		 */
		private boolean launchIntent(String intent, Uri uri, int errorMessageId) {
			boolean launched = false;
            lastUrl = uri.toString();
			try {
				Intent voipIntent;
				voipIntent = new Intent(intent, uri);
				startActivity(voipIntent);
				launched = true;
			}
			catch(Exception e){
				if (errorMessageId != 0 ) {
					String message = getApplicationContext().getString(errorMessageId);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
			}
			return launched;
		}
	}

	final class ChromeWebClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        @Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
                int granted = PackageManager.PERMISSION_GRANTED;
                // Both permissions must already be granted to allow at once; the location is not
                // retained by the WebView.
                if (ContextCompat.checkSelfPermission(Website661158.this, Manifest.permission.ACCESS_FINE_LOCATION) == granted &&
                    ContextCompat.checkSelfPermission(Website661158.this, Manifest.permission.ACCESS_COARSE_LOCATION) == granted) {
                    // Location permissions granted
                    callback.invoke(origin, true, false);
                }
                else {
                    // Stash the callback & show permission request dialog
                    pendingCallback = callback;
                    pendingOrigin = origin;
                    // Without a rationale to show, the system request appears at once. Otherwise
                    // an explanation dialog comes first: OK requests the permissions, and Cancel
                    // or dismissal denies through the parked callback.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website661158.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Website661158.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(
                            Website661158.this,
                            locationPermissions,
                            1);
                    } else {
                        String promptText = Website661158.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(
                                                    Website661158.this,
                                                    locationPermissions,
                                                    1);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            pendingCallback.invoke(pendingOrigin, false, false);
                                            break;
                                    }

                                }
                            };
                        DialogInterface.OnCancelListener cancelListener =
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    pendingCallback.invoke(pendingOrigin, false, false);
                                }
                            };
                        AlertDialog.Builder dialog = new AlertDialog.Builder(Website661158.this)
                            .setMessage(promptText)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener);
                        dialog.create().show();
                    }
                }
            }
            else {
                // With geolocation off, the origin is denied without asking.
                callback.invoke(origin, false, false);
			}
		}
	}
	
	/**
	 * Set only when a prompt needs the system request. A second prompt before the answer
	 * overwrites the first, and onRequestPermissionsResult clears both fields after answering.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results for other codes, or with nothing parked, go to the base class.
        if (requestCode != 1 || pendingCallback == null || pendingOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean hasGrantedPermissions = true;
        // An empty result array, as from an interrupted request, counts as denial; [GRANTED,
        // DENIED] also yields false.
        if (grantResults.length > 0) {
            for (int grantResult:grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    hasGrantedPermissions = false;
                    break;
                }
            }
        } else {
            hasGrantedPermissions = false;
        }

        // The grant is passed without retain, so the WebView asks again on a later visit.
        pendingCallback.invoke(pendingOrigin, hasGrantedPermissions, false);
        pendingCallback = null;
        pendingOrigin = null;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// WebView history is saved only while the view exists; onCreate restores it when no page
		// extra is given.
		if(this.webView != null) {
			this.webView.saveState(outState);
		}
	}
	
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// Matches the package name plus "." plus each array entry against this class name; the
		// first match wins, and without one the index stays -1.
		if (this.parentIndex == -1) {
			int parentIdx = -1;
			String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
			String currentClsName = getClass().getName();
			String packageFullName = this.getPackageName() + ".";
			int count = parentClassNamesArray.length;
			for(int i=0;i<count;++i) {
				String parentClsName = parentClassNamesArray[i];
				if (currentClsName.equals(packageFullName + parentClsName)) {
					parentIdx = i;
					break;
				}
			}
			this.parentIndex = parentIdx;
		}
        setToolbarTitle(R.string.Website661158_activity_title);
		
		// The instance must exist before getInstance is called in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		this.webView =
            (WebView) findViewById(R.id.webView1);
        // Both clients are installed before any loadUrl below, so the first navigation already
        // goes through handleUrl.
        this.webView.setWebChromeClient(new ChromeWebClient());
		if (geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new ApiWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept under this app's own data directory.
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed content and third-party cookies need API 21 or later.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > 7) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// With zoomEnabled, pinch zoom works without on-screen controls and pages open fitted to
		// the wide viewport.
		this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Tries an app that can view the MIME type first; if none exists, the URL goes to
		// IntentUtils.openUrl.
		this.webView.setDownloadListener(new DownloadListener(){
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try
				{ Website661158.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
			}
		});

		String pageId = "";
		Intent activityIntent = this.getIntent();
		if (activityIntent != null) {
			pageId = activityIntent.getStringExtra("com.mivorio.dev710560.app882923.NAVIGATION_PAGE");
		}
		if (pageId != null && !pageId.equals("")) {
			String pageUrl = "file:///android_asset/Website661158" + pageId;
			this.webView.loadUrl(pageUrl);
		} else {
			if (savedInstanceState != null) {
				this.webView.restoreState(savedInstanceState);
			} else {
				this.webView.loadUrl(getString(R.string.Website661158_webview_content));
			}
		}

        // The same ad placement is loaded again in onDelayedAdLoad.
        LinearLayout collapsingLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, collapsingLayout, AdConfig.AdPlacement.CONTENT);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout collapsingLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, collapsingLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A load may have started before the menu existed, so the progress state is applied here
		// too.
		if (loading) {
			updateRefreshIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		// Nulling the field after destroy makes the lifecycle and menu methods skip the WebView.
		if (this.webView != null) {
			this.webView.destroy();
			this.webView = null;
		}
		super.onDestroy();
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks WebView history first and reaches the base class only when there is none or
		// the view is gone.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Loading currentUrl rather than calling reload brings back the failed page after an error
		// has replaced it with about:blank; reload is used only before any page has started.
		if (id == R.id.refresh) {
				  if (this.webView != null) {
					  if (currentUrl != null) {
						  this.webView.loadUrl(currentUrl);
					  }
					  else {
						  this.webView.reload();
					  }
				  }
				  return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView and cookie syncing, and clears resumed so no error dialog shows while
		// hidden.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: the WebView and cookie sync resume, and error dialogs are allowed
		// again.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
