/*
 * Shows one image under a semi-transparent overlay action bar and lets the user accept or reject
 * it. The image path comes from the fragment arguments in onCreate, and view setup loads it with a
 * placeholder and a progress bar. The accept menu item closes with RESULT_OK, while up navigation
 * and back both close with RESULT_CANCELED; results carry no data and are tagged with the
 * CONFIRM_IMAGE request code.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenvobex.meet.R;

public class ImageConfirmationFragment extends AbstractFragment {

	/* Constants */
	public static final String PARAMETER_IMAGE_PATH = "image_path";

	/* Variables */
	private String mImageURL;

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setFragmentRequestCode(FragmentRequestCode.CONFIRM_IMAGE);

    	Bundle args = getArguments();
		// Arguments must be present; a missing bundle throws here, while a missing
		// PARAMETER_IMAGE_PATH key leaves mImageURL null for displayImage.
		mImageURL = args.getString(PARAMETER_IMAGE_PATH);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		mFragmentContentView = (ViewGroup) inflater.inflate(R.layout.image_confirmation_fragment, container, false);

		// Runs right after inflation because setupFragmentViews looks up its views in
		// mFragmentContentView.
		setupFragmentViews();

        return mFragmentContentView;
    }

	@Override
    public void setupFragmentViews() {
		ImageView imageView = (ImageView) mFragmentContentView.findViewById(R.id.ImageGalleryPage_Image);
		ProgressBar imageProgress = (ProgressBar) mFragmentContentView.findViewById(R.id.ImageGalleryPage_ImageProgress);
		displayImage(imageView, imageProgress, mImageURL, R.drawable.ic_photo_placeholder);
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		setUpActionBarMenu(menu, R.menu.menu_image_confirmation_default);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()) {
	        case android.R.id.home:
			    closeFragmentWithResult(Activity.RESULT_CANCELED, null);
			    return true;

			case R.id.action_accept:
				closeFragmentWithResult(Activity.RESULT_OK, null);
				return true;

	        default:
	        	return false;
	    }
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed and treated like up navigation, as a rejection.
		closeFragmentWithResult(Activity.RESULT_CANCELED, null);
		return true;
	}

	@Override
	public int getActionBarBackgroundResId() {
	    return R.color.background_black_semitransparent;
	}

	@Override
	public boolean requiresOverlayActionBar() {
	    return true;
	}
}
