package com.fsn.cauly.Y;

/** The layout an ad view is shown in, handed to the bridge's layout check. */
public class ViewLayout {
}
