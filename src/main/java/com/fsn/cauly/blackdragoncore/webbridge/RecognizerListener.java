package com.fsn.cauly.blackdragoncore.webbridge;

public abstract interface RecognizerListener {}
