/*
 * Lets clients bound in the same process reach the CommentReceiverService instance given at
 * construction.
 */
package com.fenvobex.meet.notification;

import android.os.Binder;

public class CommentReceiverBinder extends Binder{

	private CommentReceiverService mService;
	
	public CommentReceiverBinder(CommentReceiverService service) {
		mService = service;
	}
	
	public CommentReceiverService getService(){
		return mService;
	}

}
