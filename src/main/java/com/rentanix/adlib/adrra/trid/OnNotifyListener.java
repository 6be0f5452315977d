/*
 * Callback that receives an event name with its data and returns an int.
 */
package com.rentanix.adlib.adrra.trid;

public abstract interface OnNotifyListener
{
  public abstract int onNotify(String event, String data);
}
