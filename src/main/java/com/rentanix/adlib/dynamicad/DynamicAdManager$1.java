package com.rentanix.adlib.dynamicad;

import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the result of one request for adKey. The listener travels inside the request JSON under
 * "adListener".
 */
public final class DynamicAdManager$1
  extends Handler
{
  final DynamicAdManager manager;
  private final JSONObject request;
  private final String adKey;

  public DynamicAdManager$1(DynamicAdManager manager, JSONObject request, String adKey)
  {
    super();
    this.manager = manager;
    this.request = request;
    this.adKey = adKey;
  }

  @Override
  public final void handleMessage(Message paramMessage)
  {
    AdResponseListener localAdResponseListener = null;
    try
    {
      // A missing adListener leaves this null. Cache updates still happen, but callbacks are
      // skipped.
      localAdResponseListener = (AdResponseListener)this.request.get("adListener");
    }
    catch (JSONException localJSONException)
    {
    }
    switch (paramMessage.what)
    {
    // connection error
    case 1:
      LogUtil.getInstance().debug(getClass(), "HTTP Connection : Error - " + (paramMessage.obj != null ? paramMessage.obj.toString() : ""));
      // Only this path and the parse failure below touch the cache. Success and status 200 leave
      // it unchanged.
      this.manager.saveCacheEntry(this.adKey, 300);
      if (localAdResponseListener != null) localAdResponseListener.onError(300);
      break;
    // response received
    case 2:
      LogUtil.getInstance().debug(getClass(), "HTTP Connection : Success");
      String str = (String)paramMessage.obj;
      try
      {
        JSONObject localJSONObject = new JSONObject(str);
        boolean failed;
        // Only result "0" with data.count exactly 1 reaches onSuccess. Everything else reports
        // 200.
        if (localJSONObject.getString("result").equals("0"))
        {
          JSONObject localJSONObject2 = localJSONObject.getJSONObject("data");
          // throws when the interval is missing
          localJSONObject2.getInt("interval");
          if (localJSONObject2.isNull("count") || localJSONObject2.getInt("count") != 1)
          {
            failed = true;
          }
          else if (localAdResponseListener == null)
          {
            failed = false;
          }
          else
          {
            try
            {
              localAdResponseListener.onSuccess(localJSONObject2);
              failed = false;
            }
            catch (Exception localException2)
            {
              // An exception thrown by onSuccess becomes onError(200) instead of escaping the
              // handler.
              failed = true;
            }
          }
        }
        else
        {
          failed = true;
        }
        if (failed && localAdResponseListener != null) localAdResponseListener.onError(200);
      }
      catch (Exception localException1)
      {
        // Invalid JSON, missing result, data or interval, and an exception thrown by onError(200)
        // all land here as 400.
        LogUtil.getInstance().error(getClass(), "[Receive Data Parsing Error] e:" + localException1.toString() + ", msg:" + localException1.getMessage());
        this.manager.saveCacheEntry(this.adKey, 400);
        if (localAdResponseListener != null) localAdResponseListener.onError(400);
      }
      break;
    // Other message codes are ignored.
    default:
      break;
    }
  }
}
