/*
 * Shows the nested fragment in a dialog with a close button and an optional title bar. The owner
 * sets the id, title flag and previous id through the setters before showing; onViewCreated builds
 * the fragment class named by mId through MainActivity, passes it this dialog's arguments and
 * request code, and commits it into the container. Any dismissal is forwarded to the MainActivity
 * host.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

/**
 * Hosts one AbstractFragment, chosen by mId, as a child fragment. setId must be called before the
 * view is created, because mId is dereferenced there; a dialog created again keeps it in its saved
 * state.
 */
public class ContainerDialogFragment extends DialogFragment implements View.OnClickListener {
	
	private FragmentRequestCode mCode;
	private FragmentId mId;

	private View mCloseButton;
	
	private boolean mShowTitle;
	/**
	 * Saved and restored with the dialog; the shown code only hands it back through getPrevious.
	 */
	private FragmentId mPrevious;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog the system creates again (after a rotation, say) gets its fields back here.
		if (savedInstanceState != null) {
			mId = (FragmentId) savedInstanceState.getSerializable(FragmentId.class.getSimpleName());
			mPrevious = (FragmentId) savedInstanceState.getSerializable("previous");
			mShowTitle = savedInstanceState.getBoolean("show_title");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(FragmentId.class.getSimpleName(), mId);
		outState.putSerializable("previous", mPrevious);
		outState.putBoolean("show_title", mShowTitle);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.dialog_fragment_layout, null);

		mCloseButton = view.findViewById(R.id.DialogFragmentLayout_ButtonClose);
		mCloseButton.setOnClickListener(this);
		// The title bar is hidden when the flag is off or the id has no title resource (0).
		if (mShowTitle && mId.getTitleResId() != 0) {
			final TextView title = (TextView) view.findViewById(R.id.DialogFragmentLayout_Title);
			title.setText(mId.getTitleResId());
		} else {
			view.findViewById(R.id.DialogFragmentLayout_TitleBar).setVisibility(View.GONE);
		}
		
		getDialog().getWindow().requestFeature(1);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Child fragment manager, so the nested fragment lives and is restored with this dialog.
		FragmentManager fragmentManager = getChildFragmentManager();
		super.onViewCreated(view, savedInstanceState);
		
		final AbstractFragment fragment = (AbstractFragment) MainActivity.instantiateFragment(mId.getFragmentClass());
		fragment.setFragmentRequestCode(mCode);
		fragment.setId(mId);
		fragment.setArguments(getArguments());
		fragment.setIsDialog(true);
		// Replacing drops the child the system restored with this dialog, if any.
		fragmentManager.beginTransaction()
			.replace(R.id.DialogFragmentLayout_FragmentViewContainer, fragment, mId.toString())
			.commit();
	
		// Runs the commit now, so the child is attached before trackView and getNestedFragment can
		// find it by tag.
		fragmentManager.executePendingTransactions();
		
		fragment.trackView(getActivity());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Applied in onStart, once the dialog's window is about to be shown.
		getDialog().getWindow().setLayout(-1, -1);
	}
	
	@Override
	public void onDestroyView() {
		mCloseButton = null;
		
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// Cancelling also dismisses the dialog, so onDismiss still reaches the activity.
		getDialog().cancel();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		final MainActivity activity = (MainActivity) getActivity();
		// The activity is null once the fragment is detached; the forward is then skipped.
		if (activity != null) {
			activity.onDismiss(dialog);
		}
		
		super.onDismiss(dialog);
	}
	
	public final AbstractFragment getNestedFragment() {
		// Looked up by the same mId tag used at commit; null before onViewCreated has run.
		final AbstractFragment fragment = (AbstractFragment) getChildFragmentManager().findFragmentByTag(mId.toString());
		return fragment;
	}

	public void setId(FragmentId id) {
		mId = id;
	}

	public void setPrevious(FragmentId id) {
		mPrevious = id;
	}

	public void setShowTitle(boolean showTitle) {
		mShowTitle = showTitle;
	}

	public FragmentId getPrevious() {
		return mPrevious;
	}
}
