/*
 * Shows how many images the image cache holds and its size, and clears it on request. The fragment
 * is the ImageManager listener from onResume to onPause. The clear button shows a progress dialog
 * and calls clearCacheAsync, and onCacheCleared posts mCacheModified to the UI thread, which
 * reloads the figures, updates the button and hides the progress.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.common.image.ImageManager;

import java.text.NumberFormat;

public class CacheSettingsFragment extends AbstractFragment implements ImageManager.ImageCacheListener {
	
	private TextView mNumberOfImages;	
	private TextView mCurrentSize;
	private Button mClearCache;
	
	private NumberFormat mCacheSizeFormat;
	private Runnable mCacheModified;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Always two decimals with locale grouping, e.g. 1536 / 1024 shows as 1.50 in an English
		// locale.
		mCacheSizeFormat = NumberFormat.getNumberInstance();
		mCacheSizeFormat.setMinimumFractionDigits(2);
		mCacheSizeFormat.setMaximumFractionDigits(2);
		
		mCacheModified = new Runnable() {
			@Override
			public void run() {
				loadCacheValues();
				handleClearButtonState();
				hideProgressLoading();
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		
		getImageManager().setListener(this);
	}
	
	@Override
	public void onPause() {
		// Unset here so the manager holds no listener while the fragment is paused.
		getImageManager().setListener(null);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragmentContentView = (ViewGroup) inflater.inflate(R.layout.cache_settings_fragment, container, false);
		
		// Views are bound in onCreateView itself, so the figures are filled in before the view is
		// returned.
		setupFragmentViews();
		
		return mFragmentContentView;
	}
	
	@Override
	public void setupFragmentViews() {
		mNumberOfImages = (TextView) mFragmentContentView.findViewById(R.id.CacheSettings_NumberOfImages);		
		mCurrentSize = (TextView) mFragmentContentView.findViewById(R.id.CacheSettings_CurrentSize);
		mClearCache = (Button) mFragmentContentView.findViewById(R.id.CacheSettings_Button_ClearCache);		
		
		mClearCache.setOnClickListener(this);
		
		handleClearButtonState();	
		loadCacheValues();
	}
	
	private void loadCacheValues() {
		mNumberOfImages.setText(String.valueOf(getImageManager().getCount()));
		mCurrentSize.setText(getString(R.string.universal_unit_megabyte,
				mCacheSizeFormat.format(getImageManager().size() / 1024f)));
	}
	
	private void handleClearButtonState() {
		// Disabled when the cache holds no image, so a clear is only offered when there is
		// something to clear.
		mClearCache.setEnabled(getImageManager().getCount() > 0);
	}
	
	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
			case R.id.CacheSettings_Button_ClearCache:
				showProgressLoading(R.string.cache_settings_progress_clearing_cache);
				getImageManager().clearCacheAsync();
				break;
		}
	}

	@Override
	public void onCacheCleared() {
		runOnUiThread(mCacheModified);
	}
	
	@Override
	public void onDestroyView() {
		// Released so the destroyed view is not kept alive until the fragment itself goes.
		mNumberOfImages = null;
		mCurrentSize = null;
		mClearCache = null;
		
		super.onDestroyView();
	}
}
