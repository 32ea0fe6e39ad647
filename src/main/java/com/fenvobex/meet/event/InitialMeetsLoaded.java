package com.fenvobex.meet.event;

import com.fenvobex.meet.model.Meet;

import java.util.List;

/**
 * Event which notifies that the initial meets have been loaded
 */
public class InitialMeetsLoaded {
	List<Meet> mMeets;

	/**
	 * Stores the given list reference, so later changes to that list show through getMeets.
	 */
	public InitialMeetsLoaded(final List<Meet> meets) {
		mMeets = meets;
	}

	public List<Meet> getMeets() {
		return mMeets;
	}
}
