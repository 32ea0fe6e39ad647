package com.fenvobex.meet.ui.common.fragment;

/**
 * Tags a fragment with why it was opened, so that the result it closes with can be matched to the
 * request. NONE is the base value.
 */
public enum FragmentRequestCode {
    /* Base codes */
    NONE,

	/* General codes */
	LOGIN_FOR_COMMENT,
	LOGIN_FOR_MEET_CREATION,
	LOGIN_FOR_PHOTO_POST,
	LOGIN_FOR_REFERRAL,
	CONFIRM_IMAGE,
	
	/* Meet creation request codes */
	SELECT_OPERATOR,
	SELECT_TOUR,
	SELECT_DATE,
	CREATE_MEET
}
