/*
 * Implements the friend interface for QQ. The share and sendMessage methods filter the request
 * type, then shareToQQ or sendToQQ turn the request fields into a Bundle and pass it to
 * sendMessageToQQ, which calls one of three methods on the static mTencent object. For image
 * requests, dealImgToshare first resolves the comma-separated imagePath without blocking. The send
 * then carries on from a callback. Results go back to the caller through IT.onPluginRetCallback
 * with the observer id: at once when a check fails, or later through QQFriendListener after the
 * activity result arrives. mTencent is shared by all instances, and mQQFriendListener is replaced
 * on each send.
 */
package com.tencent.gcloud.msdk.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Patterns;

import com.tencent.gcloud.msdk.QQAgent;
import com.tencent.gcloud.msdk.QQLifeCycleObserver;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriend;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendRet;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.tools.MSDKTools;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.tauth.c;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QQFriend implements IFriend {

    /**
     * Tag passed as the first argument of every IT.reportLog call in this class.
     */
    private final String MSDK_QQ_FRIEND_REPORT_TYPE = "QQFriend";

    /**
     * Static, so it is shared by every instance. It stays null until an instance is constructed
     * while MSDKPlatform.getActivity() returns an activity.
     */
    private static c mTencent;
    /**
     * Application context of the activity that was current at construction, or null if there was
     * none. It is used for the app id, for saving bitmaps and for IT.getAppName.
     */
    private Context mCurCtx = null;

    /**
     * Selectors for the switch in sendMessageToQQ. Any other value makes that method return
     * without calling mTencent or reporting.
     */
    private static final int TYPE_SHARE_TO_QQ = 1;
    private static final int TYPE_SHARE_TO_QZONE = 2;
    private static final int TYPE_PUBLISH_TO_QZONE = 3;

    /**
     * Keys read from the JSON string in reqInfo.extraJson.
     */
    public static final String EXTRA_KEY_MINI_APPID = "mini_appid";
    public static final String EXTRA_KEY_MINI_PATH = "mini_path";
    public static final String EXTRA_KEY_MINI_PROGRAM_TYPE = "mini_program_type";
    public static final String EXTRA_KEY_GAME_DATA = "game_data";
    public static final String EXTRA_KEY_TAIL_SCENE = "tail_scene";

    /**
     * Query parameter name under which the game_data value from extraJson is added to the target
     * link.
     */
    public static final String PARAMETER_KEY_GAME_DATA = "gamedata";

    /**
     * Set by sendMessageToQQ just before each send and read by the activity-result handler, so a
     * result is always dispatched to the listener of the most recent send.
     */
    private QQFriendListener mQQFriendListener = null;

    /**
     * Only the first construction that finds an activity creates mTencent. Later instances reuse
     * it but still take their own mCurCtx.
     */
    public QQFriend(String logID) {
        MSDKLog.d("[ " + logID + " ] QQFriend init");
        mCurCtx = null == MSDKPlatform.getActivity() ? null : MSDKPlatform.getActivity().getApplicationContext();

        if (null == mTencent) {
            MSDKLog.d("[ " + logID + " ] QQFriend initialize, cur activity = " + MSDKPlatform.getActivity());
            if (null != MSDKPlatform.getActivity()) {
                // Reads the app id from mCurCtx, so mCurCtx has to be assigned on the line above
                // before this runs.
                mTencent = c.a(QQAgent.getQQAppId(mCurCtx), mCurCtx);
            } else {
                MSDKLog.e("[ " + logID + " ] current context is null, Must execute MSDKPlatform.initialize() first !!!");
            }
        }
    }

    /**
     * Registers the handler under the single QQ_FRIEND_CALLBACK key, and captures the logID of
     * this call. sendMessageToQQ calls it before each send, so the handler exists before any
     * result can return.
     */
    private void setQQFriendCallback(final String logID) {
        QQLifeCycleObserver.mQQMessageQueue.put(QQLifeCycleObserver.QQ_FRIEND_CALLBACK, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                MSDKLog.d("[ " + logID + " ] onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);
                // only the QQ share / publish request codes are handled here
                if (10103 == requestCode || 10104 == requestCode) {
                    // The entry is deleted before dispatch. onDestroy only calls mTencent.a()
                    // while an entry for this key is still present.
                    QQLifeCycleObserver.mQQMessageQueue.delete(QQLifeCycleObserver.QQ_FRIEND_CALLBACK);
                    // Hands the raw activity result to c.a with the listener stored by the latest
                    // sendMessageToQQ.
                    c.a(requestCode, resultCode, data, mQQFriendListener);
                }
            }

            @Override
            public void onDestroy() {
                MSDKLog.d("[ " + logID + " ] onDestroy");
                // Both checks are needed: mTencent may never have been created, and the call
                // should happen only while this key is still registered, for example when the
                // activity is destroyed before a matching request code arrived.
                if (null != mTencent && null != QQLifeCycleObserver.mQQMessageQueue.get(QQLifeCycleObserver.QQ_FRIEND_CALLBACK)) {
                    mTencent.a();
                }
            }
        });
    }

    /**
     * Turns reqInfo.imagePath into a list of paths in the same order and delivers it through
     * callback.onNotify. Failures go to callback.onResult. Example: for "a.png" followed by a
     * comma and a web URL, imageList starts as [a.png, url] and only the URL is passed to
     * IT.queryBitmap. On success the URL's slot becomes the absolute path of the saved file and
     * a.png stays as it was.
     */
    private void dealImgToshare(final MSDKFriendReqInfo reqInfo,
                                final String logID,
                                final int methodID,
                                final MSDKInnerCallback<ArrayList<String>> callback) {
        MSDKLog.d("[ " + logID + " ] shareNetWorkImg, methodID : " + methodID + ", info : " + reqInfo.toString());
        // An empty imagePath produces onNotify(null), not an error result. The callers differ
        // here: shareToQQ then reports an error, while sendToQQ sends with an empty imageLocalUrl.
        if (IT.isEmpty(reqInfo.imagePath)) {
            MSDKLog.e("[ " + logID + " ] shareNetWorkImg, info.imagePath is null");
            callback.onNotify(null);
            return;
        }
        // The split does no trimming, so a space after a comma stays in the next entry and makes
        // that entry fail the full WEB_URL match. Trailing empty entries are dropped by
        // String.split.
        final String[] images = reqInfo.imagePath.split(",");
        final ArrayList<String> imageList = new ArrayList<>();
        Collections.addAll(imageList, images);

        final ArrayList<String> netImages = new ArrayList<>();
        String[] netImagesArray;
        for (String url : images) {
            // Only entries that match Android's WEB_URL pattern in full go to the bitmap query.
            // Every other entry is treated as a local path and passed through unchanged.
            if (Patterns.WEB_URL.matcher(url).matches()) {
                netImages.add(url);
            }
        }

        // When there are no network entries, the original list is returned at once and nothing is
        // saved.
        if (0 == netImages.size()) {
            MSDKLog.d("[ " + logID + " ] all is local image");
            callback.onNotify(imageList);
            return;
        }
        netImagesArray = netImages.toArray(new String[0]);

        // Callback for IT.queryBitmap. onNotify gets a map from keys to bitmaps, and onResult gets
        // a failure.
        MSDKInnerCallback<HashMap<String, Bitmap>> imgCallBack = new MSDKInnerCallback<HashMap<String, Bitmap>>() {
            @Override
            public void onNotify(HashMap<String, Bitmap> keyUrlMapResult) {
                // An empty or missing map fails the whole request with 11, -2.
                if (IT.isEmpty(keyUrlMapResult)) {
                    MSDKLog.e("[ " + logID + " ] failed to deal image : " + reqInfo.imagePath);
                    callback.onResult(new MSDKRet(methodID, 11, -2, "fail to deal image"));
                    return;
                }
                // replace each downloaded network image with its saved local file path
                for (String key : keyUrlMapResult.keySet()) {
                    // One null or recycled bitmap ends the request with an error, even if keys
                    // handled earlier in this loop were already saved to files.
                    if (null == keyUrlMapResult.get(key) || keyUrlMapResult.get(key).isRecycled()) {
                        MSDKLog.e("[ " + logID + " ] image is null or recycled");
                        callback.onResult(new MSDKRet(methodID, 11, -2, "image is null or recycled"));
                        return;
                    }
                    File bmpFile = IT.saveBitmapToLocal(mCurCtx, keyUrlMapResult.get(key), "QQShareImage", "share", 80);
                    // The slot is found with indexOf against the original entries, so when a URL
                    // appears twice only its first occurrence is replaced.
                    int index = imageList.indexOf(key);
                    imageList.set(index, bmpFile.getAbsolutePath());
                    // The file is only marked for deletion when the Java VM exits. It is not
                    // removed after the share completes.
                    bmpFile.deleteOnExit();
                }
                MSDKLog.d("[ " + logID + " ] image deal success");
                callback.onNotify(imageList);
            }

            @Override
            public void onResult(MSDKRet retObj) {
                MSDKLog.d("[ " + logID + " ] queryBitmap onResult");
                // Overwrites the method id with the share or send method of this call before
                // forwarding, so the caller can match the result to its request.
                retObj.methodNameID = methodID;
                callback.onResult(retObj);
            }
        };

        IT.queryBitmap(imgCallBack, netImagesArray);
    }

    /**
     * Last step of every share and send. It sets the QQ login openid on mTencent when there is
     * one, checks the activity again, installs the result handler and a fresh listener, then calls
     * mTencent.a, b or c depending on type. The activity check is repeated here because the image
     * callbacks also reach this method later, without blocking.
     */
    private void sendMessageToQQ(final int type, final Bundle params,
                                 final int observerId,
                                 final String logID,
                                 final int methodID) {
        MSDKLog.d("[ " + logID + " ] sendMessageToQQ with args sendType : " + type + ", paras : " + params.toString() + ", observerId : " + observerId);
        String qqOpenIdStr = MSDKTools.getLoginChannelOpenID("QQ");
        // The openid is passed to mTencent.a(String) only when it is non-empty; otherwise the
        // previous value, if any, is left in place.
        if (IT.isNonEmpty(qqOpenIdStr)) {
            mTencent.a(qqOpenIdStr);
            MSDKLog.d("[ " + logID + " ] sendMessageToQQ, set QQ openID");
        }

        final Activity currentActivity = MSDKPlatform.getActivity();
        if (null == currentActivity) {
            MSDKLog.e("[ " + logID + " ] sendMessageToQQ, current activity is null");
            IT.onPluginRetCallback(observerId,
                    new MSDKRet(methodID, 17, 17, "current activity is null"), logID);
            return;
        }
        // Order matters: the handler and the listener are set before the send call, so a returning
        // result carries this request's methodID and observerId.
        setQQFriendCallback(logID);
        mQQFriendListener = new QQFriendListener(QQAgent.LABEL_QQ_FRIEND, logID, methodID, observerId);
        String report_json = "";
        // Example: a link share from shareToQQ passes TYPE_SHARE_TO_QZONE (2), which calls
        // mTencent.b with the activity, the params and the listener, then reports the method name
        // shareToQzone.
        switch (type) {
            case TYPE_SHARE_TO_QQ: {
                MSDKLog.d("[ " + logID + " ] mTencent.shareToQQ, paras : " + params.toString());
                mTencent.a(currentActivity, params, mQQFriendListener);
                report_json = "{\"method\":\"shareToQQ\"}";
                break;
            }
            case TYPE_SHARE_TO_QZONE: {
                MSDKLog.d("[ " + logID + " ] mTencent.shareToQzone, paras : " + params.toString());
                mTencent.b(currentActivity, params, mQQFriendListener);
                report_json = "{\"method\":\"shareToQzone\"}";
                break;
            }
            case TYPE_PUBLISH_TO_QZONE: {
                MSDKLog.d("[ " + logID + " ] mTencent.publishToQzone, paras : " + params.toString());
                mTencent.c(currentActivity, params, mQQFriendListener);
                report_json = "{\"method\":\"publishToQzone\"}";
                break;
            }
            // An unknown type returns here, after the handler and listener are installed, without
            // sending anything or calling back.
            default:
                return;
        }
        // The report is written only after one of the three send calls was made.
        IT.reportLog(MSDK_QQ_FRIEND_REPORT_TYPE, logID, report_json);
    }

    /**
     * Builds the Bundle for a share. The req_type chosen by each branch picks the route at the
     * end. Image type 10002 is the exception: it sets its own req_type, returns early, and
     * continues in the dealImgToshare callback, always through publish. Every type that share
     * forwards is matched by a branch below, so req_type is never left at -1 on that path.
     * Exceptions thrown while building are reported as -1, -1 with the exception message.
     */
    private void shareToQQ(final MSDKFriendReqInfo info,
                           final String logID,
                           final int observerId,
                           final int methodID) {
        MSDKLog.d("[ " + logID + " ] shareToQQ with args reqInfo : " + info.toString() + ", observerId : " + observerId + ", methodID = " + methodID);
        final Activity currentActivity = MSDKPlatform.getActivity();
        if (null == currentActivity) {
            MSDKLog.e("[ " + logID + " ] sendMessageToQQ, current activity is null");
            IT.onPluginRetCallback(observerId,
                    new MSDKRet(methodID, 17, 17, "current activity is null"), logID);
            return;
        }
        // The install check takes the activity, so the null check above has to run first.
        if (!QQAgent.isQQorTimInstalled(currentActivity, mTencent)) {
            MSDKLog.e("[ " + logID + " ] sendMessageToQQ, need QQ or Tim App install");
            IT.onPluginRetCallback(observerId,
                    new MSDKRet(methodID, 15, 15, "need QQ or Tim App install"), logID);
            return;
        }
        try {
            Bundle params = new Bundle();
            params.putString("title", info.title);
            params.putString("summary", info.desc);

            int req_type = -1;
            ArrayList<String> images = new ArrayList<>();
            // Type 10000 adds no target or image. Its req_type of 3 sends it through publish with
            // only title and summary.
            if (10000 == info.type) {
                MSDKLog.d("[ " + logID + " ] shareToQQ, type : " + info.type + ", share Text to QZone");
                req_type = 3;
            } else if (10001 == info.type) {
                MSDKLog.d("[ " + logID + " ] shareToQQ, type : " + info.type + ", share Link to QZone");
                req_type = 1;
                String gameData = IT.getJsonString(info.extraJson, EXTRA_KEY_GAME_DATA);
                // The link gets game_data from extraJson added under the gamedata query parameter.
                params.putString("targetUrl", IT.addQueryParameter(info.link, PARAMETER_KEY_GAME_DATA, gameData));
                if (IT.isNonEmpty(info.thumbPath)) {
                    MSDKLog.d("[ " + logID + " ] share Link to QZone with thumbPath : " + info.thumbPath);
                    images.add(info.thumbPath);
                }
                // imageUrl is always put as a list, and it is empty when there is no thumbPath.
                params.putStringArrayList("imageUrl", images);
            } else if (10002 == info.type) {
                MSDKLog.d("[ " + logID + " ] shareToQQ, type : " + info.type + ", share Img to QZone");
                req_type = 3;
                // req_type is put here as well because this branch returns before the shared put
                // further down.
                params.putInt("req_type", req_type);
                // extMap forwards game_data and tail_scene under their own keys, and each one only
                // when it is non-empty.
                Bundle extMap = new Bundle();
                String game_data = IT.getJsonString(info.extraJson, EXTRA_KEY_GAME_DATA);
                if (!IT.isEmpty(game_data)) {
                    extMap.putString("hulian_call_back", game_data);
                }

                String tail_scene = IT.getJsonString(info.extraJson, EXTRA_KEY_TAIL_SCENE);
                if (!IT.isEmpty(tail_scene)) {
                    extMap.putString("hulian_extra_scene", tail_scene);
                }

                params.putBundle("extMap", extMap);
                // params is captured by the callback and receives the resolved paths only once
                // they arrive. The send then always goes through publish.
                dealImgToshare(info, logID, methodID, new MSDKInnerCallback<ArrayList<String>>() {
                    @Override
                    public void onNotify(ArrayList<String> filePaths) {
                        MSDKLog.d("[ " + logID + " ] dealImgToshare onNotify, result : " + String.valueOf(filePaths));
                        // A null or empty list, which includes the empty-imagePath case of
                        // dealImgToshare, stops here with 11, 11 and nothing is sent.
                        if (IT.isEmpty(filePaths)) {
                            MSDKLog.e("[ " + logID + " ] dealImgToshare onNotify, result is null");
                            IT.onPluginRetCallback(observerId,
                                    new MSDKRet(methodID, 11, 11, "info.imagePath is null"), logID);
                            return;
                        }
                        params.putStringArrayList("imageUrl", filePaths);
                        sendMessageToQQ(TYPE_PUBLISH_TO_QZONE, params, observerId, logID, methodID);
                    }

                    @Override
                    public void onResult(MSDKRet retObj) {
                        MSDKLog.e("[ " + logID + " ] dealImgToshare onResult, result : " + retObj.toString());
                        IT.onPluginRetCallback(observerId, retObj, logID);
                    }
                });
                // Skips the shared req_type put and the routing below, since the send happens in
                // the callback.
                return;
            } else if (10005 == info.type) {
                MSDKLog.d("[ " + logID + " ] shareToQQ, type : " + info.type + ", share Video to QZone");
                req_type = 4;
                // The media path is passed as videoPath. Its req_type of 4 routes it through
                // publish.
                params.putString("videoPath", info.mediaPath);
            } else if (10003 == info.type) {
                MSDKLog.d("[ " + logID + " ] shareToQQ, type : " + info.type + ", share Video to QZone");
                req_type = 1;
                String game_data = IT.getJsonString(info.extraJson, EXTRA_KEY_GAME_DATA);
                params.putString("targetUrl", IT.addQueryParameter(info.link, PARAMETER_KEY_GAME_DATA, game_data));
                // This branch uses imagePath as its single image, while 10001 and 10006 use
                // thumbPath.
                if (IT.isNonEmpty(info.imagePath)) {
                    images.add(info.imagePath);
                }
                params.putStringArrayList("imageUrl", images);
            } else if (10006 == info.type) {
                MSDKLog.d("[ " + logID + " ] shareToQQ, type : " + info.type + ", share miniProgram to QZone");
                req_type = 7;
                String miniAppid = IT.getJsonString(info.extraJson, EXTRA_KEY_MINI_APPID);
                String miniPath = IT.getJsonString(info.extraJson, EXTRA_KEY_MINI_PATH);
                // Mini program shares need appid, path and link. If any of them is empty, the
                // request fails with 11, -2 before anything is sent.
                if (miniAppid.isEmpty()
                        || miniPath.isEmpty()
                        || info.link.isEmpty()) {
                    MSDKLog.e("[ " + logID + " ] miniappid or minipath or link is empth " + "miniAppid is" + miniAppid + "miniPath is:" + miniPath + "link is:" + info.link);
                    IT.onPluginRetCallback(observerId,
                            new MSDKRet(methodID, 11, -2, "miniAppid or miniPath or  miniWebpageurl empth"), logID);
                    return;
                }
                params.putString("targetUrl", info.link);
                if (IT.isNonEmpty(info.thumbPath)) {
                    images.add(info.thumbPath);
                }
                params.putStringArrayList("imageUrl", images);
                params.putString("mini_program_appid", miniAppid);
                params.putString("mini_program_path", miniPath);
                // The type is read as an int from extraJson and sent as its decimal string, for
                // example 2 becomes "2".
                int miniType = IT.getJsonInt(info.extraJson, EXTRA_KEY_MINI_PROGRAM_TYPE);
                MSDKLog.d("[ " + logID + " ] miniAppid is" + miniAppid + " miniPath is:" + miniPath + " link is:" + info.link + " mini program type is string:" + Integer.toString(miniType));
                params.putString("mini_program_type", Integer.toString(miniType));
            }
            params.putInt("req_type", req_type);
            // link-style and mini program shares go through shareToQzone, the rest through publishToQzone
            if (req_type == 1 || req_type == 7) {
                sendMessageToQQ(TYPE_SHARE_TO_QZONE, params, observerId, logID, methodID);
            } else {
                sendMessageToQQ(TYPE_PUBLISH_TO_QZONE, params, observerId, logID, methodID);
            }
        } catch (Exception e) {
            MSDKLog.e("[ " + logID + " ] QQ share unknown exception : " + e.getMessage());
            IT.onPluginRetCallback(observerId,
                    new MSDKRet(methodID, -1, -1, e.getMessage()), logID);
        }
    }

    /**
     * Counterpart of shareToQQ for sending to a QQ conversation. It runs the same activity and
     * install checks, and sets cflag to 2 and the title and summary on every Bundle. Every path
     * ends in TYPE_SHARE_TO_QQ, so mTencent.a is called. Exceptions are reported as 11, -1, unlike
     * the -1, -1 in shareToQQ.
     */
    private void sendToQQ(final MSDKFriendReqInfo reqInfo,
                          final String logID,
                          final int observerId,
                          final int methodID) {
        MSDKLog.d("[ " + logID + " ] sendToQQ with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId + ", methodID : " + methodID);
        final Activity currentActivity = MSDKPlatform.getActivity();
        if (null == currentActivity) {
            MSDKLog.e("[ " + logID + " ] sendMessageToQQ, current activity is null");
            IT.onPluginRetCallback(observerId,
                    new MSDKRet(methodID, 17, 17, "current activity is null"), logID);
            return;
        }
        if (!QQAgent.isQQorTimInstalled(currentActivity, mTencent)) {
            MSDKLog.e("[ " + logID + " ] sendMessageToQQ, need QQ or Tim App install");
            IT.onPluginRetCallback(observerId,
                    new MSDKRet(methodID, 15, 15, "need QQ or Tim App install"), logID);
            return;
        }
        try {
            Bundle params = new Bundle();
            params.putString("title", reqInfo.title);
            params.putString("summary", reqInfo.desc);
            params.putInt("cflag", 2);

            int req_type = -1;
            if (10003 == reqInfo.type
                    || 10001 == reqInfo.type) {
                MSDKLog.d("[ " + logID + " ] sendToQQ, type : " + reqInfo.type + ", send Invite or Link to QQ");
                req_type = 1;
                // Same gamedata handling as the share path: the value from extraJson is added to
                // the link as a query parameter.
                String gameData = IT.getJsonString(reqInfo.extraJson, EXTRA_KEY_GAME_DATA);
                params.putString("targetUrl", IT.addQueryParameter(reqInfo.link, PARAMETER_KEY_GAME_DATA, gameData));
                if (IT.isNonEmpty(reqInfo.thumbPath)) {
                    MSDKLog.d("[ " + logID + " ] send Invite or Link to QQ with thumbPath : " + reqInfo.thumbPath);
                    if (reqInfo.thumbPath.startsWith("http://") || reqInfo.thumbPath.startsWith("https://")) {
                        params.putString("imageUrl", reqInfo.thumbPath);
                    } else {
                        params.putString("imageLocalUrl", reqInfo.thumbPath);
                    }
                }
            } else if (10002 == reqInfo.type) {
                MSDKLog.d("[ " + logID + " ] sendToQQ, type : " + reqInfo.type + ", send Img to QQ");
                // Image sends go through dealImgToshare and return early, like image shares. The
                // send itself happens in the callback.
                req_type = 5;
                params.putString("appName", IT.getAppName(mCurCtx));
                params.putInt("req_type", req_type);
                dealImgToshare(reqInfo, logID, methodID, new MSDKInnerCallback<ArrayList<String>>() {
                    @Override
                    public void onNotify(ArrayList<String> filePaths) {
                        MSDKLog.d("[ " + logID + " ] dealImgToshare onNotify, result : " + String.valueOf(filePaths));
                        // Only the first resolved path is sent. For example, "a.png,b.png" sends
                        // only a.png. A null or empty list sets imagePath to "" and the send still
                        // goes ahead. The caller's reqInfo is modified in place.
                        reqInfo.imagePath = IT.isEmpty(filePaths) ? "" : filePaths.get(0);
                        params.putString("imageLocalUrl", reqInfo.imagePath);
                        sendMessageToQQ(TYPE_SHARE_TO_QQ, params, observerId, logID, methodID);
                    }

                    @Override
                    public void onResult(MSDKRet retObj) {
                        MSDKLog.e("[ " + logID + " ] dealImgToshare onResult, result : " + retObj.toString());
                        IT.onPluginRetCallback(observerId, retObj, logID);
                    }
                });
                return;
            } else if (10004 == reqInfo.type) {
                MSDKLog.d("[ " + logID + " ] sendToQQ, type : " + reqInfo.type + ", send music to QQ");
                // Music sends pass mediaPath as audio_url and link as targetUrl, with no image.
                req_type = 2;
                params.putString("audio_url", reqInfo.mediaPath);
                params.putString("targetUrl", reqInfo.link);
                params.putString("appName", IT.getAppName(mCurCtx));
            } else if (10008 == reqInfo.type) {
                MSDKLog.d("[ " + logID + " ] sendToQQ, type : " + reqInfo.type + ", send ark to QQ");
                req_type = 1;
                params.putString("targetUrl", reqInfo.link);
                if (IT.isNonEmpty(reqInfo.imagePath)) {
                    MSDKLog.d("[ " + logID + " ] send ark to QQ with imagePath : " + reqInfo.imagePath);
                    if (reqInfo.imagePath.startsWith("http://") || reqInfo.imagePath.startsWith("https://")) {
                        params.putString("imageUrl", reqInfo.imagePath);
                    } else {
                        params.putString("imageLocalUrl", reqInfo.imagePath);
                    }
                }
                // The whole extraJson string is passed unparsed under share_to_qq_ark_info.
                params.putString("share_to_qq_ark_info", reqInfo.extraJson);
                params.putString("appName", IT.getAppName(mCurCtx));
            } else if (10006 == reqInfo.type) {
                MSDKLog.d("[ " + logID + " ] sendToQQ, type : " + reqInfo.type + ", send miniProgram to qq");
                req_type = 7;
                String miniAppid = IT.getJsonString(reqInfo.extraJson, EXTRA_KEY_MINI_APPID);
                String miniPath = IT.getJsonString(reqInfo.extraJson, EXTRA_KEY_MINI_PATH);
                // Same required fields as the mini program share: appid, path and link must all be
                // non-empty.
                if (miniAppid.isEmpty()
                        || miniPath.isEmpty()
                        || reqInfo.link.isEmpty()) {
                    MSDKLog.e("[ " + logID + " ] miniappid or minipath or link is empth " + "miniAppid is" + miniAppid + "miniPath is:" + miniPath + "link is:" + reqInfo.link);
                    IT.onPluginRetCallback(observerId,
                            new MSDKRet(methodID, 11, -2, "miniAppid or miniPath or  miniWebpageurl empth"), logID);
                    return;
                }
                params.putString("targetUrl", reqInfo.link);
                if (IT.isNonEmpty(reqInfo.thumbPath)) {
                    MSDKLog.d("[ " + logID + " ] send miniProgram to QQ with imagePath : " + reqInfo.thumbPath);
                    if (reqInfo.thumbPath.startsWith("http://") || reqInfo.thumbPath.startsWith("https://")) {
                        params.putString("imageUrl", reqInfo.thumbPath);
                    } else {
                        params.putString("imageLocalUrl", reqInfo.thumbPath);
                    }
                }
                params.putString("mini_program_appid", miniAppid);
                params.putString("mini_program_path", miniPath);
                int miniType = IT.getJsonInt(reqInfo.extraJson, EXTRA_KEY_MINI_PROGRAM_TYPE);
                params.putString("mini_program_type", Integer.toString(miniType));
                MSDKLog.d("[ " + logID + " ] miniAppid is" + miniAppid + " miniPath is:" + miniPath + " link is:" + reqInfo.link + " mini program type string:" + Integer.toString(miniType));
            }
            // Every type forwarded by sendMessage is matched above, so on that path req_type here
            // is 1, 2 or 7.
            params.putInt("req_type", req_type);
            sendMessageToQQ(TYPE_SHARE_TO_QQ, params, observerId, logID, methodID);
        } catch (Exception e) {
            MSDKLog.e("[ " + logID + " ] QQ send unknown exception : " + e.getMessage());
            IT.onPluginRetCallback(observerId,
                    new MSDKRet(methodID, 11, -1, e.getMessage()), logID);
        }
    }

    /**
     * Checks in order: current activity, installed app, non-empty user, then mTencent. Success
     * code 0 is reported right after mTencent.a(currentActivity, params) returns. No listener or
     * activity handler is registered, so what happens later in the other app is never reported.
     */
    @Override
    public void addFriend(MSDKFriendReqInfo reqInfo,
                          final String logID,
                          int observerId) {
        MSDKLog.d("[ " + logID + " ] with args reqInfo : " + reqInfo.toString());
        final Activity currentActivity = MSDKPlatform.getActivity();
        if (null == currentActivity) {
            MSDKLog.e("[ " + logID + " ] addFriend, current activity is null");
            IT.onPluginRetCallback(observerId,
                    new MSDKRet(MSDKFriend.METHOD_ADD_FRIEND, 17, 17, "current activity is null"), logID);
            return;
        }
        if (!QQAgent.isQQorTimInstalled(currentActivity, mTencent)) {
            MSDKLog.e("[ " + logID + " ] addFriend, need QQ or Tim App install");
            IT.onPluginRetCallback(observerId,
                    new MSDKRet(MSDKFriend.METHOD_ADD_FRIEND, 15, 15, "need QQ or Tim App install"), logID);
            return;
        }
        if (IT.isEmpty(reqInfo.user)) {
            MSDKLog.e("[ " + logID + " ] addFriend, reqInfo.user is null");
            IT.onPluginRetCallback(observerId,
                    new MSDKRet(MSDKFriend.METHOD_ADD_FRIEND, 11, 11, "reqInfo.user is null"), logID);
            return;
        }
        if (null == mTencent) {
            MSDKLog.e("[ " + logID + " ] addFriend, mTencent is null");
            IT.onPluginRetCallback(observerId,
                    new MSDKRet(MSDKFriend.METHOD_ADD_FRIEND, 17, 17, "mTencent is null"), logID);
            return;
        }
        Bundle params = new Bundle();
        // The target user id goes under fopen_id, title is the friend label and desc is the
        // message.
        params.putString("fopen_id", reqInfo.user);
        params.putString("friend_label", reqInfo.title);
        params.putString("add_msg", reqInfo.desc);

        String qqOpenIdStr = MSDKTools.getLoginChannelOpenID("QQ");
        if (IT.isNonEmpty(qqOpenIdStr)) {
            mTencent.a(qqOpenIdStr);
            MSDKLog.d("[ " + logID + " ] addFriend, set QQ openID");
            IT.reportLog(MSDK_QQ_FRIEND_REPORT_TYPE, logID, "{\"method\":\"setOpenId\"}");
        }

        MSDKLog.d("[ " + logID + " ] addFriend, Tencent makeFriend is start");
        mTencent.a(currentActivity, params);
        IT.onPluginRetCallback(observerId, new MSDKRet(MSDKFriend.METHOD_ADD_FRIEND, 0), logID);
        IT.reportLog(MSDK_QQ_FRIEND_REPORT_TYPE, logID, "{\"method\":\"addFriend\"}");
    }

    @Override
    public void queryFriends(String openID, int number, int pageNum, boolean reset, String logID, String sortMethod) {
        MSDKLog.d("[ " + logID + " ] QQ queryFriends support by sever not SDK");
        MSDKFriendRet ret = null;
        try {
            ret = new MSDKFriendRet(new JSONObject());
            ret.retCode = MSDKLogin.RET_NOT_SUPPORTED;
            ret.retMsg = IT.getRetMsg(ret.retCode);
            ret.methodNameID = MSDKFriend.METHOD_QUERY_FRIENDS;
        } catch (JSONException e) {
            MSDKLog.e("[ " + logID + " ] QQ queryFriends json exception, e = " + e.getMessage());
        }
        IT.onPluginRetCallback(202, ret, logID);
    }

    @Override
    public void share(MSDKFriendReqInfo reqInfo, String logID, int observerId) {
        MSDKLog.d("[ " + logID + " ] QQ share with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);
        // Accepts six types. Any other type is answered at once with RET_NOT_SUPPORTED, 7 and a
        // message.
        switch (reqInfo.type) {
            case 10000:
            case 10001:
            case 10002:
            case 10003:
            case 10005:
            case 10006: {
                shareToQQ(reqInfo, logID, observerId, MSDKFriend.METHOD_SHARE);
                break;
            }
            default: {
                MSDKLog.e("[ " + logID + " ] QQ share type : " + reqInfo.type + " is not support");
                IT.onPluginRetCallback(observerId,
                        new MSDKRet(MSDKFriend.METHOD_SHARE, MSDKLogin.RET_NOT_SUPPORTED, 7, "share type is not support"),
                        logID);
                break;
            }
        }
    }

    @Override
    public void sendMessage(MSDKFriendReqInfo reqInfo, String logID, int observerId) {
        MSDKLog.d("[ " + logID + " ] QQ send with args reqInfo : " + reqInfo.toString() + " observerId :" + observerId);
        // The accepted set differs from share: 10000 and 10005 are share-only, and 10004 and 10008
        // are send-only.
        switch (reqInfo.type) {
            case 10001:
            case 10002:
            case 10003:
            case 10004:
            case 10006:
            case 10008: {
                sendToQQ(reqInfo, logID, observerId, MSDKFriend.METHOD_SEND_MESSAGE);
                break;
            }
            default: {
                MSDKLog.e("[ " + logID + " ] QQ send type : " + reqInfo.type + " is not support");
                IT.onPluginRetCallback(observerId,
                        new MSDKRet(MSDKFriend.METHOD_SEND_MESSAGE, MSDKLogin.RET_NOT_SUPPORTED),
                        logID);
                break;
            }
        }
    }

    @Override
    public void sendToGameCenter(MSDKFriendReqInfo reqInfo, String logID, int observerId) {
        MSDKLog.d("[ " + logID + " ] QQ sendToGameCenter is not support");
        IT.onPluginRetCallback(201, new MSDKRet(MSDKFriend.METHOD_SEND_TO_GAME_CENTER, MSDKLogin.RET_NOT_SUPPORTED), logID);
    }

    @Override
    public boolean isBackendSupported(int methodID, int type, String logID) {
        if (MSDKFriend.METHOD_SEND_MESSAGE == methodID && 20003 == type) {
            MSDKLog.d("[ " + logID + " ] isBackendSupported, methodID : " + methodID + ", type = " + type + ", invite silent support by server");
            return true;
        } else if (MSDKFriend.METHOD_QUERY_FRIENDS == methodID) {
            MSDKLog.d("[ " + logID + " ] isBackendSupported, methodID : " + methodID + ", type : " + type + ", queryFriend support by Game server call MSDK server");
            return false;
        }
        MSDKLog.d("[ " + logID + " ] isBackendSupported, methodID : " + methodID + ", type : " + type + ", support by client");
        return false;
    }

    @Override
    public boolean needOpenid2Uid(int methodID, MSDKFriendReqInfo reqInfo, String logID) {
        if (MSDKFriend.METHOD_ADD_FRIEND == methodID) {
            MSDKLog.d("[ " + logID + " ] needOpenid2Uid, methodID : " + methodID + ", returns true");
            return true;
        }
        MSDKLog.d("[ " + logID + " ] needOpenid2Uid, methodID : " + methodID + ", returns false");
        return false;
    }

    /**
     * Listener created by sendMessageToQQ with the friend label and that request's logID, methodID
     * and observerId. It is handed both to the mTencent send call and to c.a in the
     * activity-result handler.
     */
    private class QQFriendListener extends QQAgent.QQListener {
        public QQFriendListener(int labelType, String logID, int methodID, int observerId) {
            super(labelType, logID, methodID, observerId);
        }

        @Override
        protected void doReceiveData(JSONObject jsonData) {
            // Any data delivered here is reported as success 0/"onSuccess". seqID is passed where
            // the other callbacks pass logID.
            MSDKLog.d("[ " + seqID + " ] doReceiveData, jsonData : " + jsonData.toString());
            IT.onPluginRetCallback(observerID,
                    new MSDKRet(methodID, 0, 0, "onSuccess"), seqID);
        }
    }
}
