/*
 * Activity that hands incoming intents to the shared mWXApi and fans onReq and onResp calls out to
 * handlers. onCreate and onNewIntent first check for a game-stick launch. Such a launch is
 * forwarded to a companion package after that package's signing certificate is checked. Otherwise
 * the intent goes to mWXApi with this activity as handler, falling back to IT.goBackToMainActivity
 * when that call fails or mWXApi is null. onReq and onResp pass each request or response to every
 * handler in the static mWeChatMessagesQueue. onReq then returns to the main activity with a
 * wake-up intent, while onResp finishes this activity.
 */
package com.tencent.gcloud.msdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;

import com.tencent.a.a.c.a;
import com.tencent.a.a.e.b;
import com.tencent.a.a.e.e;
import com.tencent.a.a.g.c;
import com.tencent.a.a.g.d;
import com.tencent.a.a.g.f;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.gcloud.msdk.tools.NDKHelper;

import java.security.MessageDigest;

public class WeChatAgentActivity extends Activity implements d
{

    public static final String WECHAT_APP_ID = "WECHAT_APP_ID";

    public static final int WECHAT_GROUP_CALLBACK = 1;
    public static final int WECHAT_FRIEND_CALLBACK = 2;
    public static final int WECHAT_LOGIN_CALLBACK = 3;
    /**
     * Handlers that receive every onReq and onResp; null entries are skipped.
     */
    public static SparseArray<d> mWeChatMessagesQueue = new SparseArray<d>();

    /**
     * Shared across instances; it stays null until initialWXEnv finds a non-empty app ID.
     */
    public static c mWXApi = null;

    /**
     * Returns true only when three things hold: the intent carries a transaction starting with
     * gamestick_launch, the companion package's first signing certificate digest matches one of
     * two fixed values, and the forwarding activity starts. When it returns true, this activity is
     * already finishing.
     */
    private boolean handleGameStickIntent(Intent intent)
    {
        MSDKLog.d("handleGameStickIntent start");
        try
        {
            if (intent == null || intent.getExtras() == null)
            {
                MSDKLog.d("intent is null");
                return false;
            }

            String transaction = intent.getStringExtra("_wxapi_baseresp_transaction");
            MSDKLog.d("WXEntryActivity _wxapi_baseresp_transaction:" + transaction);
            if (transaction == null || !transaction.startsWith("gamestick_launch"))
            {
                MSDKLog.d("transaction error");
                return false;
            }

            PackageManager packageManager = getPackageManager();
            // getPackageInfo throws when the package is not installed; the catch below turns that
            // into false.
            PackageInfo appInfo  = packageManager.getPackageInfo("com.tencent.gamestick", PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS);
            if(appInfo  != null && appInfo.signatures.length > 0)
            {
                StringBuilder builder = new StringBuilder();
                byte[] digested = null;
                MessageDigest e = MessageDigest.getInstance("MD5");
                e.reset();
                e.update(appInfo.signatures[0].toByteArray());
                digested =  e.digest();

                byte[] digestBytes = digested;
                int length = digested.length;

                // Hex-encodes the MD5 digest with two lowercase digits per byte. For example, byte
                // 0x0A gives "a", which is padded to "0a", and byte -1 masks to 255, giving "ff".
                // The comparison ignores case.
                for(int index = 0; index < length; ++index) {
                    byte singleByte = digestBytes[index];
                    if(Integer.toHexString(singleByte & 255).length() == 1) {
                        builder.append("0").append(Integer.toHexString(singleByte & 255));
                    } else {
                        builder.append(Integer.toHexString(singleByte & 255));
                    }
                }

                String certMd5 = builder.toString();
                MSDKLog.d("certMd5 : " + certMd5);
                if("7CC749CFC0FB5677E6ABA342EDBDBA5A".equalsIgnoreCase(certMd5) || "00B1208638DE0FCD3E920886D658DAF6".equalsIgnoreCase(certMd5))
                {
                    MSDKLog.d("certMd5 is match");
                }
                else
                {
                    return  false;
                }

            }
            else
            {
                return  false;
            }

            // The forwarding intent names this app's package as AuthPackageName and targets the
            // companion package by action.
            final Intent it = new Intent();
            it.setComponent(null);
            it.setAction("com.tencent.gamestick.wxtransactionac");
            it.putExtra("AuthPackageName", this.getPackageName());
            it.setPackage("com.tencent.gamestick");

            startActivityForResult(it, 1);
            finish();
            return true;
        }
        catch (Exception e)
        {
            MSDKLog.e(e.getMessage());
        }
        return false;
    }


    public static void initialWXEnv(Activity activity)
    {
        MSDKLog.d("initialWXEnv start");

        // A null activity falls back to MSDKPlatform.getActivity(); if that is also null, nothing
        // is created.
        if (activity == null)
        {

            activity = MSDKPlatform.getActivity();

        }

        if (activity != null)
        {
            if (mWXApi == null)
            {
                Context context = activity.getApplicationContext();

				String wxAppId = IT.getConfig(WECHAT_APP_ID,"");
				// With an empty app ID mWXApi stays null, so a later call tries again.
				// reportPlugin still runs on every call made while mWXApi is null.
				if(IT.isNonEmpty(wxAppId))
				{
					mWXApi = f.a(context, wxAppId);
					MSDKLog.d("WeChat initialize success with sdk version : android 5.5.8");
				}
				else
				{
					MSDKLog.e("make sure '" + WECHAT_APP_ID + "' have included in assets/MSDKConfig.ini");
				}

				IT.reportPlugin("5.9.000.2018", "WeChat", "android 5.5.8", null ,null);

			}

		}
        else
        {
            MSDKLog.e("Must execute MSDKPlatform.initialize() first !!!");
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		MSDKLog.d("onConfigurationChanged");

	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        MSDKLog.d("onCreate start");
        super.onCreate(savedInstanceState);

        MSDKPlatform.setActivityCur(this);

		NDKHelper.loadSO();

		// A handled game-stick intent has already finished this activity, so the normal path is
		// skipped.
		if(handleGameStickIntent(getIntent()))
		{
			return ;
		}

		initialWXEnv(this);

        String wxAppId = IT.getConfig(WECHAT_APP_ID, "");

        // finish() only marks the activity as finishing, so the next check still runs and the
        // intent may still reach mWXApi or the main activity.
        if (mWXApi == null || !mWXApi.a(wxAppId))
        {
            if (!isFinishing())
            {
                MSDKLog.e("register WeChat error , current app id is " + wxAppId);

                finish();
            }
        }
        if (mWXApi == null || !mWXApi.a(getIntent(), this))
        {
            IT.goBackToMainActivity(this, getIntent());
        }
    }

    @Override
    protected void onDestroy()
    {
        MSDKLog.d("onDestroy start");
        super.onDestroy();

        MSDKPlatform.setActivityCur(null);
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        MSDKLog.d("onNewIntent start");
        super.onNewIntent(intent);

        // setIntent makes getIntent return the new intent, which getWakeupIntent later reads and
        // changes.
        setIntent(intent);

        if(handleGameStickIntent(getIntent()))
        {
            return ;
        }

        if (mWXApi == null || !mWXApi.a(intent, this))
        {
            IT.goBackToMainActivity(this, intent);
        }
    }

    @Override
    public void onReq(a req)
    {
        MSDKLog.d("onReq mWeChatMessagesQueue.size : " + mWeChatMessagesQueue.size());

        // Dispatch walks a clone, so a handler that adds or removes entries during the callback
        // does not shift the loop.
        SparseArray<d> handlers = mWeChatMessagesQueue.clone();
        for (int i = 0; i < handlers.size(); i++)
        {
            d temp = handlers.valueAt(i);
            if (temp != null)
            {
                temp.onReq(req);
            }
        }

        IT.goBackToMainActivity(this, getWakeupIntent(req));
    }

    private Intent getWakeupIntent(a req)
    {
        MSDKLog.d("getWakeupIntent start");

        // Extras are added to the activity's own intent object, not to a copy.
        Intent intent = getIntent();

        String openId = "";

        if (req instanceof e.a)
        {
            openId = req.b_3;
        }
        else if (req instanceof b.a)
        {
            openId = req.b_3;
        }
        // THIRD_REQ_RESULT is 0, with openid and platform extras, only when req is one of the two
        // accepted types and has a non-empty b_3; otherwise it is -1.
        int result = -1;

        if(IT.isNonEmpty(openId))
        {
            result = 0;
            intent.putExtra("openid", req.b_3);
            intent.putExtra("platform", "WeChat");
        }
        intent.putExtra("THIRD_REQ_RESULT", result);

        return intent;


    }

    @Override
    public void onResp(com.tencent.a.a.c.b resp)
    {
        MSDKLog.d("onResp mWeChatMessagesQueue.size : " + mWeChatMessagesQueue.size());
        // The current activity is cleared before dispatch, and this activity finishes afterward
        // unless it is already finishing.
        MSDKPlatform.setActivityCur(null);
        SparseArray<d> handlers = mWeChatMessagesQueue.clone();
        for (int i = 0; i < handlers.size(); i++)
        {
            d temp = handlers.valueAt(i);
            if (temp != null)
            {
                temp.onResp(resp);
            }
        }

        if (!isFinishing())
        {
            this.finish();
        }
    }

}
