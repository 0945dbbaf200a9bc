/*
 * Helpers for the QQ channel. QQListener is a base callback whose subclasses handle only JSON
 * responses. Null or non-JSON responses, errors and cancels become MSDKRet results, which are
 * passed to IT.onPluginRetCallback with the listener's observer ID and seqID. The createResult
 * overloads fill omitted fields with empty strings and choose the result class from the label.
 * Static methods read the QQ app ID from config and forward install checks to the given mTencent.
 */
package com.tencent.gcloud.msdk;

import android.app.Activity;
import android.content.Context;

import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.tauth.b;
import com.tencent.tauth.c;
import com.tencent.tauth.d;

import org.json.JSONObject;

public class QQAgent {
    public static final String MSDK_QQ_CHANNEL = "QQ";
    public static final int MSDK_QQ_CHANNEL_ID = 2;
    public static final String MSDK_QQ_APP_ID = "QQ_APP_ID";
    public final static int LABEL_QQ_LOGIN = 1;
    public final static int LABEL_QQ_FRIEND = 2;

    /**
     * Keeps seqID, methodID and observerID from construction so each callback result can be routed
     * back with them; labelType decides the result class in createResult.
     */
    public abstract static class QQListener implements b
    {
        protected String seqID;

        protected int observerID, methodID;

        int labelType;

        public QQListener(int labelType, String seqID, int methodID, int observerID)
        {
            this.labelType = labelType;
            this.seqID = seqID;
            this.methodID = methodID;
            this.observerID = observerID;
        }

        /**
         * 接收返回数据
         *
         * @param response
         */
        protected abstract void doReceiveData(JSONObject response);

        @Override
        public void onComplete(final Object response)
        {
            MSDKLog.d("[ " + seqID + " ] QQListener onComplete, response : " + response
                            + ", observerId :" + observerID);

            // A null response and a response of any other type end in the same kind of result:
            // flag 9999, error code 11, with the cause as the fail reason. Only a JSONObject
            // reaches doReceiveData.
            if (response != null)
            {
                JSONObject json = null;

                if (response instanceof JSONObject)
                {
                    json = (JSONObject) response;
                }

                if (json != null)
                {

                    doReceiveData(json);
                }
                else
                {
                    MSDKLog.e("[ " + seqID + " ] QQ return response is not JSONObject type in onComplete");
                    IT.onPluginRetCallback(observerID,
                                    createResult(methodID, labelType, 9999, 11, "QQ return response is not JSONObject type in onComplete"), seqID);
                }
            }
            else
            {
                MSDKLog.e("[ " + seqID + " ] QQ return response null in onComplete");
                IT.onPluginRetCallback(observerID,
                                createResult(methodID, labelType, 9999, 11, "QQ return response null in onComplete"), seqID);
            }
        }

        @Override
        public void onError(d ret)
        {
            MSDKLog.e("[ " + seqID + " ] onError, code : " + ret.a + ", msg : " + ret.b
                            + ", detail : " + ret.c);

            // Error code is -1, the resultData slot carries the fixed text "QQ error occur", and
            // ret.b goes into the fail reason.
            IT.onPluginRetCallback(observerID,
                            createResult(methodID, labelType, 9999, "QQ error occur", -1, "onError msg : " + ret.b), seqID);

        }


        @Override
        public void onCancel()
        {
            MSDKLog.d("[ " + seqID + " ] onCancel");

            // Cancel uses flag 2 and error code -1. For labelType 1 this yields
            // MSDKLoginRet(methodID, 2, "", -1, "onCancel").
            IT.onPluginRetCallback(observerID,
                            createResult(methodID, labelType, 2, -1, "onCancel"), seqID);

        }
    }

    public static  boolean isQQInstalled(Activity activity, c mTencent)
    {
        // The result comes wholly from mTencent, which must be non-null.
        return mTencent.b(activity);
    }

    public static boolean isQQorTimInstalled(Activity activity, c mTencent)
    {
        return mTencent.a(activity);
    }

    private static MSDKRet createResult(int methodID, int labelType, int flag, int errorCode)
    {

        return createResult(methodID, labelType, flag, errorCode, "");

    }

    /**
     * 创建MSDKRet，供QQListener回调使用
     *
     * @param methodID
     * @param errorCode
     * @param failReason
     * @return
     */
    private static MSDKRet createResult(int methodID, int labelType, int flag, int errorCode, String failReason)
    {

        // The shorter overloads pass "" for resultData, and the four-argument form also passes ""
        // for failReason.
        return createResult(methodID, labelType, flag, "", errorCode, failReason);

    }

    private static MSDKRet createResult(int methodID, int labelType, int flag, String resultData, int errorCode, String failReason)
    {
        MSDKRet ret;

        // Labels 1 and 2 both build an MSDKLoginRet. Any other label drops flag, data and error
        // code and returns an MSDKRet with 11 and -1 plus a fixed message.
        switch (labelType)
        {
            case LABEL_QQ_LOGIN:
            case LABEL_QQ_FRIEND:
                ret = new MSDKLoginRet(methodID, flag, resultData, errorCode, failReason);
                break;
            default:
                ret = new MSDKRet(methodID, 11, -1, "action is error, neither login nor friend");
        }

        return ret;

    }

    public static String  getQQAppId(Context context)
    {
        // Returns "" when QQ_APP_ID is absent from the config. The empty case is only logged, so
        // callers must check the result.
        String QQAppId = IT.getConfig(MSDK_QQ_APP_ID, "");

        MSDKLog.d("QQ appId = " + QQAppId);
        if (IT.isEmpty(QQAppId))
        {
            MSDKLog.d("make sure '" + MSDK_QQ_APP_ID + "' have included in assets/MSDKConfig.ini");
        }

        return  QQAppId;
    }

}
