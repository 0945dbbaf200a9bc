/*
 * Trampoline activity for links whose scheme starts with "tencentmsdk". It parses the link's query
 * into extras, marks them with fromShemeActivity=true, launches the game's activity with them and
 * finishes itself on every path. The link is left in the static SCHEME_URI for
 * SchemeLifeCycleObserver to read.
 */
package com.tencent.gcloud.msdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

public class SchemeActivity extends Activity {

	public final static String SCHEME = "tencentmsdk";
	public static Uri SCHEME_URI;

	public final static String FROM_MSDK_SCHEME_ACTIVITY = "fromShemeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MSDKLog.e("SchemeActivity is onStart");

		Intent intent = getIntent();
		String scheme = "";
		if (intent == null)
		{
			MSDKLog.e("form scheme intent is null");
			this.finish();
			return;
		}

		Uri uri = intent.getData();
		if (uri == null) {
			finish();
			return;
		}
		scheme = uri.getScheme();
		MSDKLog.d("Uri from scheme is : " + scheme);


		// Because startsWith is used, any scheme that begins with tencentmsdk, such as
		// tencentmsdk1234, is accepted.
		if(!IT.isEmpty(scheme) && scheme.startsWith(SCHEME)){
			try {

				Bundle bundle = SchemeLifeCycleObserver.parseUrl2Bundle(uri.getQuery());
				bundle.putString(FROM_MSDK_SCHEME_ACTIVITY, "true");
				MSDKLog.d(bundle.toString());

				// A class name from the MSDK_GAME_ACTIVITY_CLASS_NAME meta-data takes priority.
				// Otherwise the package's launch intent is used, and that can be null.
				String gameActivityClassName = IT.Meta.readFromAppLN(this, "MSDK_GAME_ACTIVITY_CLASS_NAME", "");
				Intent startActivity;
				if(IT.isNonEmpty(gameActivityClassName))
				{
					MSDKLog.d("Use game's startActivity : " + gameActivityClassName);
					startActivity = new Intent();
					startActivity.setClassName(this, gameActivityClassName);
				}
				else
				{
					PackageManager pm = this.getPackageManager();
					String packageName =  this.getPackageName();
					MSDKLog.d("Use packageName : " + packageName);
					startActivity = pm.getLaunchIntentForPackage(packageName);
				}

				if (startActivity != null) {
					startActivity.putExtras(bundle);
					// SCHEME_URI is set only when an activity is actually started, and before it
					// starts, so the link is already in place when the started activity runs.
					SCHEME_URI = uri;
					MSDKLog.d("SCHEME_URI is : " + uri.toString());
					startActivity(startActivity);
				}
				finish();
			} catch (Exception e) {
				finish();
				MSDKLog.e("SchemeActivity get startActivity catch error: " + e.getMessage());
			}
		}else
		{
			MSDKLog.e("scheme fail for Uri : " + scheme + ", SCHEME : " + SCHEME);
			finish();
		}
	}
}
