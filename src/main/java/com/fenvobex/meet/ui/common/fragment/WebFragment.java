/*
 * Shows HTML in a WebView, either a bundled resource rendered against a local base URL or a remote
 * page, as chosen by the MODE argument. onCreateView binds the view, then reads the arguments,
 * then loads. That order matters because loading needs both the view and the mode. Every link the
 * page tries to open goes to an external app through openInBrowser, which first tags links on the
 * app's own domain with campaign parameters. The title is applied again on each resume.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvobex.meet.R;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.ResourceUtils;
import com.fenvobex.meet.util.StringUtils;

public class WebFragment extends AbstractFragment {
	// Common fields
	private WebView mWebView;
	private WebViewClient mClient;

	// State fields
	private WebMode mMode;
	private int mDataResourceId;
	private String mURL;

	@Override
	public void onResume() {
		super.onResume();
		setWebFragmentTitle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hides the loading indicator that onCreateView turned on.
				WebFragment.this.showContentLoading(false);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				openInBrowser(getActivity(), url);
				// Returning true stops the WebView from following the link itself.
				return true;
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragmentContentView = (ViewGroup) inflater.inflate(R.layout.web_fragment, null);
		setupLoadingIndicator();
		showContentLoading(true);

		setupFragmentViews();
		loadArguments();
		loadData();

		return mFragmentContentView;
	}

	@Override
	public void setupFragmentViews() {
		mWebView = (WebView) mFragmentContentView.findViewById(R.id.WebFragment_WebView);
		checkForFlickering();
		mWebView.setWebViewClient(mClient);
	}

	private void loadData() {
		// Any mode other than LOCAL is loaded as a URL.
		if (mMode == WebMode.LOCAL) {
			mWebView.loadDataWithBaseURL(ResourceUtils.getLocalHTMLBase(),
					ResourceUtils.getLocalWebResource(getActivity(), mDataResourceId), Constants.MIME_TYPE_TEXT_HTML, Constants.ENCODING_UTF_8, null);
		} else {
			mWebView.loadUrl(mURL);
		}
	}

	private void loadArguments() {
		mMode = (WebMode) getArguments().getSerializable(WebFragmentParameter.MODE.toString());
		if (WebMode.LOCAL.equals(mMode)) {
			// SOURCE shares one key for two types: an int resource id in LOCAL mode and a URL
			// string in REMOTE mode.
			mDataResourceId = getArguments().getInt(WebFragmentParameter.SOURCE.toString());
		} else if (WebMode.REMOTE.equals(mMode)) {
			mURL = getArguments().getString(WebFragmentParameter.SOURCE.toString());
		}
	}

	@Override
	public void onDestroyView() {
		// clearCache(true) also removes disk-cached files. mMode is reset so loadArguments reads
		// it again for the next view.
		mWebView.setWebViewClient(null);
		mWebView.clearCache(true);
		mWebView = null;
		mMode = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The client is made in onCreate only, so a view created again still needs it.
		mClient = null;
		super.onDestroy();
	}

	/**
	 * Look for title info in fragment arguments
	 */
	private void setWebFragmentTitle() {
		// Assign title
		int titleResId = getArguments().getInt(WebFragmentParameter.TITLE.toString());
		// getInt returns 0 when TITLE is absent or holds a String, so a string title is tried only
		// when no resource id was given. A null or empty string leaves the title unchanged.
		if (titleResId != 0) {
			setTitle(titleResId);
		} else {
			String title = getArguments().getString(WebFragmentParameter.TITLE.toString());
			if (!StringUtils.isEmptyOrNull(title))
				setTitle(title);
		}
	}

	@SuppressLint("NewApi")
	private void checkForFlickering() {
		// Software layer for WebView on Android 3.0 up to (not including) 4.1
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB &&
				android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			// setLayerType exists only from API 11, which the lower bound guarantees; the
			// SuppressLint annotation silences lint's NewApi check for it.
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public static void openInBrowser(Activity activityContext, String url) {
		// A null url does nothing.
		if (url != null) {
			// Analytics tags are added only to our own domain
			if (activityContext.getResources().getBoolean(R.bool.site_campaign_tracking_enabled)
					&& url.contains(activityContext.getString(R.string.server_domain))) {
				// Tags are added only when the tracking flag is on and the url contains the server
				// domain as a plain substring. In that case the source, medium and campaign
				// parameters are appended in that order.
				url = StringUtils.addURLParameter(url,
						activityContext.getString(R.string.analytics_utm_parameter_source),
						activityContext.getString(R.string.analytics_utm_source_mobile_meet_app));
				url = StringUtils.addURLParameter(url,
						activityContext.getString(R.string.analytics_utm_parameter_medium),
						activityContext.getString(R.string.analytics_utm_medium_in_app_links));
				url = StringUtils.addURLParameter(url,
						activityContext.getString(R.string.analytics_utm_parameter_campaign),
						activityContext.getString(R.string.analytics_utm_campaign_android_meet_app_links));
			}
			Intent browserIntet = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activityContext.startActivity(browserIntet);
		}
	}

	public static enum WebMode {
		REMOTE, LOCAL
	}

	public static enum WebFragmentParameter {
		/**
		 * Used through toString() as Bundle keys; TITLE may hold either an int resource id or a
		 * String.
		 */
		MODE, SOURCE, TITLE
	}
}
