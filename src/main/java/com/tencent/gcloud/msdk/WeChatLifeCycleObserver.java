/*
 * Turns an incoming Intent into a wake-up login result, and does so only through
 * notifyReceiveIntent. MSDKPlatform calls that method with the Intent the game activity starts
 * with and with each onNewIntent Intent. Intents that fail the checks are dropped without a log
 * line, while JSON failures are logged. Every other lifecycle callback is empty.
 */
package com.tencent.gcloud.msdk;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.core.interfaces.ILifeCycle;
import com.tencent.gcloud.msdk.core.interfaces.IWakeup;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the Intent that WeChatAgentActivity.onReq hands the game activity (openid, platform
 * "WeChat", THIRD_REQ_RESULT 0) and reports the WeChat user as a wake-up login on 107.
 */
public class WeChatLifeCycleObserver implements ILifeCycle, IWakeup
{

    /**
     * The key under which extraJson keeps the whole extras JSON, stored as a string.
     */
    public static final String PARAMS = "params";

    public WeChatLifeCycleObserver()
    {
    }

    @Override
    public void notifyReceiveIntent(Intent intent)
    {
        MSDKLog.d("WeChatlifeCycle notifyReceiveIntent start");
        try
        {
            String data = IT.bundleToJson(intent.getExtras());
            // Parsing gives an object whose fields can be tested, while data itself stays as text
            // for extraJson below.
            JSONObject extraIntent = new JSONObject(data);

            // A missing THIRD_REQ_RESULT reads as -1 and a missing platform as empty, so Intents
            // without these extras return here.
            if (!"WeChat".equals(extraIntent.optString("platform")) || extraIntent.optInt("THIRD_REQ_RESULT", -1) != 0)
            {
                return;
            }

            MSDKLoginPluginInfo wxInfo = new MSDKLoginPluginInfo();

            // The same seqID serves as the info's own id and as the callback's, which ties the
            // result to this wake-up.
            wxInfo.seqID = IT.createSequenceId();
            wxInfo.channel = "WeChat";
            wxInfo.channelID = 1;
            // Unlike the opt calls above, getString throws JSONException when openid is missing;
            // the catch below logs it and no result is sent.
            wxInfo.channelOpenID = extraIntent.getString("openid");

            JSONObject extraJson = new JSONObject();
            extraJson.put("openid", wxInfo.channelOpenID);
            wxInfo.pluginData = extraJson.toString();

            JSONObject extraData = new JSONObject();
            // The extras JSON is nested as a string value, so it arrives escaped inside extraJson
            // rather than as an object.
            extraData.put(PARAMS, data);
            wxInfo.extraJson = extraData.toString();
            IT.onPluginRetCallback(107, wxInfo, wxInfo.seqID);
        }
        catch (JSONException e)
        {
            MSDKLog.e("WeChat makeLoginWakeupRet json op error : " + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    }

    @Override
    public void onNewIntent(Intent intent)
    {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onStop()
    {
    }

    @Override
    public void onDestroy()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }
}
