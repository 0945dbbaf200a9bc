/*
 * Turns a link handed over by SchemeActivity into a plugin result. onStart takes
 * SchemeActivity.SCHEME_URI and clears it so the link is reported once. It then parses the link's
 * encoded query into key/value pairs and sends them as a JSON string under params with an MSDKRet.
 * SchemeActivity uses parseUrl2Bundle as its query parser too.
 */
package com.tencent.gcloud.msdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.core.interfaces.ILifeCycle;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONObject;

public class SchemeLifeCycleObserver implements ILifeCycle
{

    public static Uri msavedUri;
    public static final String PARAMS = "params";

    /**
     * Splits on & and then on the first = only, so "a=1&b=x=y&c" gives a="1", b="x=y" and c="". A
     * repeated key keeps its last value, and a null or empty query yields an empty bundle.
     */
    public static Bundle parseUrl2Bundle(String uri)
    {
        Bundle bundle = new Bundle();

        try
        {
            if (uri == null || uri.isEmpty())
            {
                MSDKLog.e("url has no params");
                return bundle;
            }

            String[] kvlist = uri.split("[&]");
            for (String kv : kvlist)
            {
                String[] temp = kv.split("[=]", 2);
                if (temp.length > 1)
                {
                    bundle.putString(temp[0], temp[1]);

                }
                else
                {
                    bundle.putString(temp[0], "");
                }

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return bundle;


    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        if (MSDKPlatform.getActivity() == null)
        {
        }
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
        // Reading and then nulling the static makes the handoff one-shot; a second onStart without
        // a new link only logs and sends nothing.
        msavedUri = SchemeActivity.SCHEME_URI;

        SchemeActivity.SCHEME_URI = null;

        try
        {

            if (msavedUri != null)
            {
                MSDKLog.d("from SchemeActivity");

                MSDKRet res = new MSDKRet(120, 0);
                JSONObject additionalInfo = new JSONObject();

                JSONObject paramsObject = new JSONObject();

                Bundle bundle;
                // Uses the encoded query, so percent escapes stay as they are here, while
                // SchemeActivity parses the decoded query.
                bundle = parseUrl2Bundle(msavedUri.getEncodedQuery());

                for (String key : bundle.keySet())
                {
                    paramsObject.put(key, bundle.get(key));
                }

                // params holds the pairs as a JSON string, not as a nested object.
                additionalInfo.put(PARAMS, paramsObject.toString());

                res.extraJson = additionalInfo.toString();

                // Sends MSDKRet code 120 with 102 as the observer ID and a fresh sequence ID.
                IT.onPluginRetCallback(102, res, IT.createSequenceId());
            }
            else
            {
                MSDKLog.e("SchemeActivity intent no data");
            }
        }
        catch (Exception e)
        {
            MSDKLog.e("SchemeActivity catch error: " + e.getMessage());
        }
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
