/*
 * Lifecycle observer for the QQ channel. It turns an incoming intent whose platform extra is
 * "qq_m" into a login plugin result. It also relays activity results and destroy events to every
 * handler held in the shared static mQQMessageQueue; the other lifecycle callbacks do nothing. The
 * queue is public and static, so handlers put there from anywhere in the process receive these
 * events, in ascending key order.
 */
package com.tencent.gcloud.msdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;
import com.tencent.gcloud.msdk.core.interfaces.ILifeCycle;
import com.tencent.gcloud.msdk.core.interfaces.IWakeup;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLifeCycleObserver implements ILifeCycle, IWakeup
{

    public QQLifeCycleObserver()
    {
    }

    public static final String PARAMS = "params";
    public static final int QQ_LOGIN_CALLBACK = 1;
    public static final int QQ_FRIEND_CALLBACK = 2;

    /**
     * Holds handlers keyed by int that receive onActivityResult and onDestroy; null entries are
     * skipped.
     */
    public static SparseArray<IActivityEventHandler> mQQMessageQueue = new SparseArray<IActivityEventHandler>();

    @Override
    public void notifyReceiveIntent(Intent intent)
    {
        MSDKLog.d("QQlifeCycle notifyReceiveIntent start");
        try
        {
            // All extras become one JSON object. If the platform, openid, atoken, ptoken or
            // gamedata key is missing, get or getString throws JSONException; that is caught
            // below, so no callback is sent.
            String data = IT.bundleToJson(intent.getExtras());
            JSONObject extraIntent = new JSONObject(data);

            Object platform = extraIntent.get("platform");
            // Only intents whose platform extra equals "qq_m" are handled; anything else returns
            // quietly.
            if (!platform.equals("qq_m"))
            {
                return;
            }

            MSDKLoginPluginInfo qqInfo = new MSDKLoginPluginInfo();

            qqInfo.seqID = IT.createSequenceId();
            qqInfo.channel = QQAgent.MSDK_QQ_CHANNEL;
            qqInfo.channelID = QQAgent.MSDK_QQ_CHANNEL_ID;
            qqInfo.channelOpenID = extraIntent.getString("openid");

            // The tokens are renamed here: atoken becomes access_token and ptoken becomes
            // pay_token in pluginData.
            JSONObject extraJson = new JSONObject();
            extraJson.put("openid", extraIntent.get("openid"));
            extraJson.put("access_token", extraIntent.get("atoken"));
            extraJson.put("pay_token", extraIntent.get("ptoken"));
            qqInfo.pluginData = extraJson.toString();

            // extraJson keeps the full extras JSON string under params, alongside game_data.
            JSONObject extraData = new JSONObject();
            extraData.put(PARAMS, data);
            extraData.put("game_data", extraIntent.get("gamedata"));

            qqInfo.extraJson = extraData.toString();
            // Uses a newly created sequence ID rather than one taken from a pending request.
            IT.onPluginRetCallback(107, qqInfo, qqInfo.seqID);
        }
        catch (JSONException e)
        {
            MSDKLog.e("QQ makeLoginWakeupRet json op error : " + e.getMessage());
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
        MSDKLog.d("onActivityResult requestCode : " + requestCode + ", resultCode : " + resultCode + ", mQQMessageQueue.size() : " + mQQMessageQueue.size());

        // Every non-null handler receives the same requestCode, resultCode and data; any filtering
        // by request code is left to each handler.
        for (int i = 0; i < mQQMessageQueue.size(); i++)
        {
            IActivityEventHandler temp = mQQMessageQueue.valueAt(i);
            if (temp != null)
            {
                temp.onActivityResult(requestCode, resultCode, data);
            }
        }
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
        MSDKLog.d("onDestroy, mQQMessageQueue.size() : " + mQQMessageQueue.size());

        // The loop notifies handlers but does not remove any entries from the map.
        for (int i = 0; i < mQQMessageQueue.size(); i++)
        {
            IActivityEventHandler temp = mQQMessageQueue.valueAt(i);
            if (temp != null)
            {
                temp.onDestroy();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }
}
