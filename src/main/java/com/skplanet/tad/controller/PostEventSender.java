/*
 * Sends one ad event as a JSON POST to the event logger on the thread that runs it. Nothing is
 * sent without a request ID. Type 0 events are first counted through PolicyManager.imp; the
 * server's status is only logged, and every error is swallowed.
 */
package com.skplanet.tad.controller;

import android.content.Context;
import android.text.TextUtils;

import com.skplanet.tad.common.AdLog;
import com.skplanet.tad.common.SdkContext;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PostEventSender implements Runnable {

    private boolean useTestServer = false;

    private final Context context;
    private final int eventType;
    private final AdInfo eventInfo;

    public PostEventSender(Context context, int eventType, AdInfo eventInfo) {
        this.context = context;
        this.eventType = eventType;
        this.eventInfo = eventInfo;
        if (eventInfo != null) {
            useTestServer = eventInfo.testMode;
        }
    }

    /**
     * Returns null when eventInfo is null or has no requestId. Otherwise k_event holds the type as
     * text, so requestId "r1", type 1 and products "p" give x_rid "r1", k_event "1" and x_products
     * "p".
     */
    public static String buildPayload(AdInfo eventInfo, int eventType) throws JSONException {
        String msg = null;
        if (eventInfo != null) {
            String xRid = eventInfo.requestId;
            String xProducts = eventInfo.products;

            if (!TextUtils.isEmpty(xRid)) {
                JSONObject jObjReq = new JSONObject();

                jObjReq.put("x_rid", xRid);
                jObjReq.put("k_event", eventType + "");
                jObjReq.put("x_products", xProducts);
                msg = jObjReq.toString();
            }
        }
        return msg;
    }

    @Override
    public void run() {
        try {
            String payload = buildPayload(eventInfo, eventType);

            if (payload == null || TextUtils.isEmpty(payload)) {
                AdLog.debug("EventSenderPostMethod.run(), check the required parameter.");
                return;
            }

            // The event is counted before the send, so it is recorded even when the POST fails.
            if (eventType == 0) {
                PolicyManager.imp(context, eventInfo.clientId);
            }

            // SdkContext.eventUrl wins when set; otherwise the AdInfo's testMode, which is false
            // when no AdInfo was given, picks the development host.
            String eventUrl = !TextUtils.isEmpty(SdkContext.getInstance(context).eventUrl) ? SdkContext.getInstance(context).eventUrl
                    : useTestServer ? "http://event-dev.adplatform.example:16000/logger"
                    : "http://event.adplatform.example:16000/logger";

            if (new HttpManager(eventUrl).send(payload) == HttpURLConnection.HTTP_OK) {
                AdLog.debug("EventSenderPostMethod.run(), Got HTTP_OK.");
            }
        }
        catch (Throwable t) {
            /* Ignore */
            AdLog.exception("EventSenderPostMethod.run()", t);
        }
    }


}
