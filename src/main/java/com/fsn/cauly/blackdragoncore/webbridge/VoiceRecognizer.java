/*
 * Holds the context, view and result text for a voice recognizer. The constructor stores its
 * arguments and then calls start, and getResult returns the stored result, which begins as an
 * empty string.
 */
package com.fsn.cauly.blackdragoncore.webbridge;

import android.app.Activity;
import android.content.Context;

import com.fsn.cauly.blackdragoncore.controls.BDMRAView;

public class VoiceRecognizer {
	Context context;
	BDMRAView view;
	RecognizerState state = RecognizerState.DEFAULT;
	long startTime = 0L;
	String result = "";
	Activity activity;

	public VoiceRecognizer(Context context, BDMRAView view,
			RecognizerListener listener) {
		// The cast throws ClassCastException when the context is not an Activity.
		this.activity = (Activity) context;
		this.context = context;
		this.view = view;
		this.result = "";
		start();
	}

	public void start() {
	}

	public void handleError(int errorCode, String message) {
	}

	public void stop() {
	}

	public void cancel() {
	}

	public String getResult() {
		return result;
	}
}
