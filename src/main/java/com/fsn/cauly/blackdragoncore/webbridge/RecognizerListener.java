/*
 * Empty marker type, taken as the listener argument of VoiceRecognizer's constructor.
 */
package com.fsn.cauly.blackdragoncore.webbridge;

public interface RecognizerListener {}
