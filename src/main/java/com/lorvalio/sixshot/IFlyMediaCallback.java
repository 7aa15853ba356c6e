/*
 * Reports a media engine's start, stop, pause, resume and errors to the app.
 */
package com.lorvalio.sixshot;

public interface IFlyMediaCallback {
	public void engineStart();
	public void engineStop();
	public void enginePause();
	public void engineResume();
	public void engineError(int errCode, String errMsg);
}
