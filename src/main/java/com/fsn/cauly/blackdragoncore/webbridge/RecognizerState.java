/*
 * States a VoiceRecognizer can be in; a new recognizer begins in DEFAULT.
 */
package com.fsn.cauly.blackdragoncore.webbridge;

enum RecognizerState {
	DEFAULT,

	READY,

	BEGIN_SPEECH,

	END_SPEECH;
}
