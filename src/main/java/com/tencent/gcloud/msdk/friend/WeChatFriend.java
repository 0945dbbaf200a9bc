/*
 * Sends WeChat messages and shares for the friend API. sendMessage and share first filter the
 * request type, then processFriendRequest checks the API handle, registers a response listener and
 * asks IT.queryBitmap for the image and thumbnail bitmaps. When the bitmaps arrive,
 * handleWXMessage reads extraJson, picks a thumbnail and builds a media object chosen by
 * info.type. makeWXRequest then wraps that object in a send request with a scene, a transaction
 * and an openId. Results reach the caller through IT.onPluginRetCallback, either at once for
 * rejected input or later from the listener that setWeChatCallback registers, and every request
 * shares the API handle taken from WeChatAgentActivity at construction.
 */
package com.tencent.gcloud.msdk.friend;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.a.a.c.a;
import com.tencent.a.a.c.b;
import com.tencent.a.a.e.d;
import com.tencent.a.a.e.h;
import com.tencent.a.a.e.i;
import com.tencent.a.a.e.j;
import com.tencent.a.a.e.k;
import com.tencent.a.a.e.l;
import com.tencent.a.a.e.m;
import com.tencent.a.a.e.n;
import com.tencent.a.a.g.c;
import com.tencent.gcloud.msdk.WeChatAgentActivity;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriend;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendRet;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.tools.MSDKTools;
import com.tencent.gcloud.msdk.api.webview.MSDKWebView;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewReqInfo;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.tools.FileUtils;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IFriend for WeChat. addFriend, sendToGameCenter and queryFriends answer
 * RET_NOT_SUPPORTED at once, and isBackendSupported returns false for every method, so only
 * sendMessage and share build requests.
 */
public class WeChatFriend implements IFriend {

    /**
     * Size limit passed to IT.imageCompress for the thumbnail: 64 * 1000 = 64000.
     */
    private final int MSDK_WECHAT_THUMB_MAX_SIZE = 64 * 1000;
    private final int MSDK_WECHAT_IMG_MAX_SIZE = 30 * 1000 * 1000;
    /**
     * Lowest value of mIWXApi.b() at which type 10009 builds its request; lower values report code
     * 16 without sending anything.
     */
    private final int MSDK_WECHAT_OPEN_BUSINESS_VIEW_SDK_VERSION = 0x25030200;
    /**
     * Keys read from extraJson for type 10009. business_type is required, while query and ext_info
     * are optional.
     */
    private final String MSDK_WECHAT_BUSINESS_TYPE = "business_type";
    private final String MSDK_WECHAT_QUERY = "query";
    private final String MSDK_WECHAT_EXTINFO = "ext_info";
    /**
     * File name in the MSDK file directory where type 10010 writes its JPEG before opening the
     * share page. FileOutputStream truncates the file, so each share overwrites the previous
     * image.
     */
    private final String MSDK_WX_GAMELINE_PIC = "wxgameline.jpg";

    /**
     * Handle copied from WeChatAgentActivity.mWXApi. While it is null, processFriendRequest fails
     * every request with code 17.
     */
    private c mIWXApi = null;

    public WeChatFriend(String seqID) {
        // The field starts null, so this block runs on every construction. initialWXEnv runs with
        // the platform activity before the static handle is read, so the copy is taken after
        // setup.
        if (mIWXApi == null) {
            MSDKLog.d("[ " + seqID + " ] WeChat Friend initialize start ");
            WeChatAgentActivity.initialWXEnv(MSDKPlatform.getActivity());
            mIWXApi = WeChatAgentActivity.mWXApi;
        }
    }

    /**
     * @notes 处理微信消息，分享、发送
     */
    private void handleWXMessage(final int observerID, final int scene,
                                 final MSDKFriendReqInfo info, j wxMessage,
                                 HashMap<String, Bitmap> images, final String logID, final int methodNameID) {
        // Runs from the queryBitmap callback with a map of bitmaps keyed by path. It fills
        // wxMessage from extraJson and a thumbnail, then switches on info.type. Each branch then
        // does one of four things: calls makeWXRequest, sends a request through mIWXApi.a itself,
        // opens a web view, or reports an error through IT.onPluginRetCallback.
        MSDKLog.d(" [ " + logID + " ] handleWXMessage start");
        // 用extraJson封装各固定参数
        String user = "";
        if (IT.isNonEmpty(info.extraJson)) {
            try {
                JSONObject extraObject = new JSONObject(info.extraJson);
                // media_tag_name and message_action both write wxMessage.f_2. When both keys
                // exist, message_action is read second, so its value is the one kept.
                if (extraObject.has("media_tag_name")) {
                    wxMessage.f_2 = extraObject.getString("media_tag_name");
                }
                if (extraObject.has("message_action")) {
                    wxMessage.f_2 = extraObject.getString("message_action");
                }
                if (extraObject.has("weapp_id")) {
                    user = extraObject.getString("weapp_id");
                }
                // game_data is stored on the message here, and type 10003 later copies it into its
                // object's a field.
                wxMessage.h = IT.getJsonString(info.extraJson, "game_data");
            } catch (JSONException e) {
                MSDKLog.e("json parse error, message : " + e.getMessage());
            }
        }
        //分享的分别是imagePath,thumbPath如果有，thunmbPath分享的缩列图，如果没有用imagePath
        Bitmap picture = null;
        String tag = null;
        // The thumbPath bitmap takes precedence over the imagePath one. For example, when both are
        // present, only the thumbPath bitmap is compressed to the 64000 limit and attached. The
        // result stays in picture so that the type 10004 check can see it, and it is recycled
        // after the switch.
        if (images.containsKey(info.thumbPath) && images.get(info.thumbPath) != null) {
            tag = info.thumbPath;
            picture = images.get(tag);
            picture = IT.imageCompress(picture, MSDK_WECHAT_THUMB_MAX_SIZE);
            wxMessage.a(picture);
        } else if (images.containsKey(info.imagePath) && images.get(info.imagePath) != null) {
            tag = info.imagePath;
            picture = images.get(tag);
            picture = IT.imageCompress(picture, MSDK_WECHAT_THUMB_MAX_SIZE);
            wxMessage.a(picture);
        } else {
            MSDKLog.d("WeChat 发送或者分享没有缩略图");
        }

        MSDKLog.d("[ " + logID + " ] " + " wxScene : "
                + scene + (images.size() > 0 ? " , image found" : " , image not found"));

        // 指定了user时改用场景3，请求中会带上user
        int wxScene = scene;
        // Only sendMessage passes scene 0. So sendMessage with info.user set, for example, gives
        // wxScene 3, and makeWXRequest then copies info.user into the request; share passes 1,
        // which stays unchanged.
        if (IT.isNonEmpty(info.user) && wxScene == 0) {
            wxScene = 3;
        }

        switch (info.type) {
            case 10000:
                //文字消息
                m textObj = new m();

                // An empty desc fails here with code 11, before any request is built.
                if (IT.isNonEmpty(info.desc)) {
                    textObj.a = info.desc;
                    wxMessage.e = textObj;
                    //make request
                    makeWXRequest(observerID, wxScene, "text", wxMessage, logID, methodNameID, info.user);
                } else {
                    MSDKLog.e("[ " + logID + " ] info.desc must not empty");
                    MSDKRet initRet = new MSDKRet(methodNameID, 11, 1, "info.desc must not empty");
                    IT.onPluginRetCallback(observerID, initRet, logID);
                }
                break;
            case 10001:
                //链接消息
                if (IT.isNonEmpty(info.link)) {
                    // A title is required only when wxScene is 0, that is, sendMessage without a
                    // user. Share (scene 1) and scene 3 may send a link with an empty title.
                    if (wxScene == 0 && IT.isEmpty(info.title)) {
                        MSDKLog.d("[ " + logID + " ] info.title is empty");
                        MSDKRet initRet = new MSDKRet(methodNameID, 11, 1,
                                "info.title must not be empty");
                        IT.onPluginRetCallback(observerID, initRet, logID);
                        // Leaves the switch without sending anything.
                        break;
                    }
                    n webObject = new n();
                    webObject.a = info.link;
                    wxMessage.e = webObject;
                    //make request
                    makeWXRequest(observerID, wxScene, "webPage", wxMessage, logID, methodNameID, info.user);
                } else {
                    MSDKLog.d("[ " + logID + " ] not found link");
                    MSDKRet ret = new MSDKRet(methodNameID, 11, 1, "info.link must not be empty");
                    IT.onPluginRetCallback(observerID, ret, logID);
                }
                break;
            case 10002:
                //图片消息
                if (images.containsKey(info.imagePath)) {
                    i wxImage;
                    if (images.get(info.imagePath) != null) {
                        // 根据图片使用句柄
                        wxImage = new i(images.get(info.imagePath));
                        // 使用完后需要recycle
                        images.get(info.imagePath).recycle();
                        // 去掉缓存
                        images.remove(info.imagePath);
                    } else {
                        wxImage = new i();
                        wxImage.a(info.imagePath);
                    }
                    wxMessage.e = wxImage;
                    //make request
                    makeWXRequest(observerID, wxScene, "img", wxMessage, logID, methodNameID, info.user);
                } else {
                    MSDKLog.d("[ " + logID + " ] not found image from imagePath");
                    MSDKRet initRet = new MSDKRet(methodNameID, 11, "not found image from imagePath");
                    IT.onPluginRetCallback(observerID, initRet, logID);
                }
                break;
            case 10004:
                //音乐卡片消息
                if (methodNameID == MSDKFriend.METHOD_SHARE && picture == null) {
                    MSDKLog.e("[ " + logID + " ] make sure imagePath is not null while share");
                    MSDKRet ret = new MSDKRet(methodNameID, 11, -1, "make sure imagePath is not null while share");
                    IT.onPluginRetCallback(observerID, ret, logID);
                } else {
                    l musicObject = new l();
                    musicObject.a = info.link;  // 音乐地址
                    musicObject.c = info.mediaPath;  // 音乐数据url
                    wxMessage.e = musicObject;
                    //make request
                    makeWXRequest(observerID, wxScene, "music", wxMessage, logID, methodNameID, info.user);
                }
                break;
            case 10005:
                //视频消息
				h videoObject = new h();
				videoObject.b_3 = info.link;  //在低版本的网页地址
				videoObject.a = info.mediaPath;  //视频地址
				wxMessage.e = videoObject;
				//make request
				makeWXRequest(observerID, wxScene, "video", wxMessage, logID, methodNameID, info.user);
                break;
            case 10003:
                //业务消息
                com.tencent.a.a.e.f appDataObj = new com.tencent.a.a.e.f();
                appDataObj.a = wxMessage.h;
                appDataObj.b_3 = info.link;
                wxMessage.e = appDataObj;
                //make request
                makeWXRequest(observerID, wxScene, "appExt", wxMessage, logID, methodNameID, info.user);
                break;
            // Share rejects this type, so only sendMessage builds it. The id comes from weapp_id,
            // and extraJson is parsed a second time here for with_share_ticket and
            // mini_program_type.
            case 10006:
                k miniAppObj = new k();
                miniAppObj.a = info.link; //兼容低版本的网页链接
                miniAppObj.b_3 = user;//小程序的id
                miniAppObj.c = info.mediaPath;//小程序页面的路径
                if (IT.isNonEmpty(info.extraJson)) {
                    try {
                        JSONObject extraObject = new JSONObject(info.extraJson);
                        if (extraObject.has("with_share_ticket")) {
                            miniAppObj.d = extraObject.getBoolean("with_share_ticket");
                        }
                        if (extraObject.has("mini_program_type")) {
                            miniAppObj.e = extraObject.getInt("mini_program_type");
                        }
                    } catch (JSONException e) {
                        MSDKLog.e("json parse error, message : " + e.getMessage());
                    }
                }
                wxMessage.e = miniAppObj;
                // The object is attached before the id check, but with an empty id the request is
                // never sent and code 11 is reported instead.
                if (IT.isEmpty(user)) {
                    MSDKLog.e("[ " + logID + " ] userName in extraJson must not empty");
                    MSDKRet initRet = new MSDKRet(methodNameID, 11, 11,
                            "userName in extraJson must not empty");
                    IT.onPluginRetCallback(observerID, initRet, logID);
                } else {
                    //make request
                    makeWXRequest(observerID, wxScene, "miniProgram", wxMessage, logID, methodNameID, info.user);
                }
                break;
            case 10007:
                // This request is sent through mIWXApi.a directly, not through makeWXRequest. So
                // no scene, transaction or openId is set, and no report log is written.
                com.tencent.a.a.d.j.a launchMiniProgramReq = new com.tencent.a.a.d.j.a();
                launchMiniProgramReq.c = user;
                // 拉起的小程序的username
                launchMiniProgramReq.d = info.mediaPath;
                //拉起小程序页面的路径
                try {
                    // There is no emptiness check here. If extraJson does not parse, the
                    // JSONException is caught and logged, and mini_program_type stays unset.
                    JSONObject extraObject = new JSONObject(info.extraJson);
                    if (extraObject.has("mini_program_type")) {
                        launchMiniProgramReq.e = extraObject.getInt("mini_program_type");
                    }
                } catch (JSONException e) {
                    MSDKLog.e("json parse error, message : " + e.getMessage());
                }

                if (IT.isEmpty(user)) {
                    MSDKLog.e("[ " + logID + " ] userName in extraJson must not empty");
                    MSDKRet initRet = new MSDKRet(methodNameID, 11, 11,
                            "userName in extraJson must not empty");
                    IT.onPluginRetCallback(observerID, initRet, logID);
                } else {
                    // A false return is reported as 9999 with inner code -2. A true return reports
                    // nothing here, and the outcome is left to the listener registered by
                    // setWeChatCallback.
                    if (mIWXApi.a(launchMiniProgramReq)) {
                        MSDKLog.d("[ " + logID + " ] wechat sendReq success");
                        MSDKLog.d("[ " + logID + " ] if wechat not pull up, please check signature and the package name");
                    } else {
                        IT.onPluginRetCallback(observerID, new MSDKRet(methodNameID, 9999,
                                -2, "please check signature and the package name"), logID);
                        MSDKLog.d("[ " + logID + " ] something wrong with wechat sendReq");
                    }
                }
                break;
            case 10009:
                // Compared with MSDK_WECHAT_OPEN_BUSINESS_VIEW_SDK_VERSION. A lower value skips
                // building the request and reports code 16.
                if (mIWXApi.b() >= MSDK_WECHAT_OPEN_BUSINESS_VIEW_SDK_VERSION) {
                    com.tencent.a.a.d.m.a openWebviewReq = new com.tencent.a.a.d.m.a();
                    openWebviewReq.b_3 = MSDKTools.getLoginChannelOpenID("WeChat");//WeChat openId
                    try {
                        JSONObject extraObject = new JSONObject(info.extraJson);
                        if (extraObject.has(MSDK_WECHAT_BUSINESS_TYPE)) {
                            openWebviewReq.c = extraObject.getString(MSDK_WECHAT_BUSINESS_TYPE);
                        }
                        if (extraObject.has(MSDK_WECHAT_QUERY)) {
                            openWebviewReq.d = extraObject.getString(MSDK_WECHAT_QUERY);
                        }
                        if (extraObject.has(MSDK_WECHAT_EXTINFO)) {
                            openWebviewReq.e = extraObject.getString(MSDK_WECHAT_EXTINFO);
                        }
                    } catch (JSONException e) {
                        MSDKLog.e("[ " + logID + " ] json parse error, message : " + e.getMessage());
                    }

                    MSDKLog.d("[ " + logID + " ] WXOpenBusinessView.Req businessType : " + openWebviewReq.c
                            + ", query : " + openWebviewReq.d + ", extInfo : " + openWebviewReq.e);

                    // business_type is the only required field; query and ext_info may stay unset.
                    if (IT.isEmpty(openWebviewReq.c)) {
                        MSDKLog.e("[ " + logID + " ] " + MSDK_WECHAT_BUSINESS_TYPE + " in extraJson must not empty");
                        MSDKRet initRet = new MSDKRet(methodNameID, 11, 11,
                                MSDK_WECHAT_BUSINESS_TYPE + " in extraJson must not empty");
                        IT.onPluginRetCallback(observerID, initRet, logID);
                    } else {
                        if (mIWXApi.a(openWebviewReq)) {
                            MSDKLog.d("[ " + logID + " ] wechat sendReq success");
                            MSDKLog.d("[ " + logID + " ] if wechat not pull up, please check signature and the package name");
                        } else {
                            IT.onPluginRetCallback(observerID, new MSDKRet(methodNameID, 9999,
                                    -2, "please check signature and the package name"), logID);
                            MSDKLog.d("[ " + logID + " ] something wrong with wechat sendReq");
                        }
                    }
                } else {
                    MSDKLog.e("[ " + logID + " ] current wechat app version is not support open business view");
                    MSDKRet ret = new MSDKRet(methodNameID, 16,
                            16, "current wechat app version is not support open business view");
                    IT.onPluginRetCallback(observerID, ret, logID);
                }
                break;
            case 10010:
                //分享朋友圈
                if (methodNameID == MSDKFriend.METHOD_SHARE) {
                    if (images.containsKey(info.imagePath)) {
                        try {
                            // The bitmap is written at JPEG quality 100 to wxgameline.jpg in the
                            // MSDK directory, and then the share page opens. Any failure in this
                            // block, including file or JSON errors, is reported as -2 with the
                            // exception message.
                            FileUtils fu = new FileUtils();
                            File appDir = new File(fu.filePathForMSDK(false));
                            File file = new File(appDir, MSDK_WX_GAMELINE_PIC);
                            FileOutputStream fos = new FileOutputStream(file);
                            images.get(info.imagePath).compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            fos.close();
                            // 打开朋友圈分享页，配置了WECHAT_APP_ID时带上appid
                            String url = "https://game.weixin.qq.com/cgi-bin/h5/static/circle/share_img.html";
                            String wxId = IT.getConfig("WECHAT_APP_ID", "");
                            if (!wxId.isEmpty()) {
                                url = url + "?appid=" + wxId;
                            }
                            // This is a plain substring test, so the JSON is parsed only when its
                            // text mentions gameextra. For example, WECHAT_APP_ID wx1 with
                            // extraJson {"gameextra":"abc"} makes the URL end in
                            // ?appid=wx1&gameextra=abc; without an app id it ends in
                            // ?gameextra=abc.
                            if (!info.extraJson.isEmpty() && info.extraJson.contains("gameextra")) {
                                if (url.contains("?")) {
                                    url += "&gameextra=";
                                } else {
                                    url += "?gameextra=";
                                }
                                JSONObject extraObject = new JSONObject(info.extraJson);
                                url += extraObject.getString("gameextra");
                            }
                            // On success no result callback is sent from this branch; only
                            // failures report back.
                            MSDKWebView.openUrl(url,
                                    MSDKWebViewReqInfo.WEBVIEW_SCREEN_DEFAULT,
                                    false,
                                    true,
                                    info.extraJson,
                                    false);
                        } catch (Exception e) {
                            MSDKLog.e("[ " + logID + " ] share wxgameline save image failed.");
                            IT.onPluginRetCallback(observerID, new MSDKRet(methodNameID,
                                    -2, -1, e.getMessage()), logID);
                        }
                    } else {
                        String errorMSG = "make sure the image path correct";
                        MSDKLog.e("[ " + logID + " ] share wxgameline : have no image data");
                        MSDKRet ret = new MSDKRet(methodNameID, 11, 11, errorMSG);
                        IT.onPluginRetCallback(observerID, ret, logID);
                    }
                } else {
                    // 发送给好友、微信群
                    String msg = "wxgameline picture can be shared but not sendmessage";
                    MSDKLog.e("[ " + logID + " ] " + msg);
                    MSDKRet ret = new MSDKRet(methodNameID, MSDKLogin.RET_NOT_SUPPORTED, 7, msg + ".");
                    IT.onPluginRetCallback(observerID, ret, logID);
                }
                break;
            // Any type not listed above, such as 10008, gets RET_NOT_SUPPORTED.
            default:
                MSDKRet ret = new MSDKRet(methodNameID, MSDKLogin.RET_NOT_SUPPORTED);
                IT.onPluginRetCallback(observerID, ret, logID);
                break;
        }

        // Recycles the compressed thumbnail after the switch, once every branch has finished with
        // the message.
        if (picture != null) {
            picture.recycle();
        }
    }

    private void makeWXRequest(int observerID, int wxScene, String shareType,
                               j wxMessage, String logID, int methodNameID, String user) {
        // Wraps wxMessage in a send request and hands it to mIWXApi.a. The media object's b() is
        // checked first; if it returns false, the caller gets code 11 and nothing is sent or
        // reported. Otherwise the request is sent, and the report log is written whether the send
        // returned true or false.
        MSDKLog.d(" [ " + logID + " ] makeWXRequest start");
        d.a req = new d.a();
        if (!wxMessage.e.b()) {
            MSDKLog.e("[ " + logID + " ] mediaObject checkArgs fail");
            IT.onPluginRetCallback(observerID, new MSDKRet(methodNameID,
                    11, "mediaObject checkArgs fail"), logID);
            return;
        }
        long time = System.currentTimeMillis();
        MSDKLog.d("[ " + logID + " ] curTimeMills : " + time + " ," + "transaction : " + shareType);
        req.c = wxMessage;
        req.d = wxScene;
        if (observerID == 201) {
            // The transaction is the share type followed by the current millis. For example,
            // "text" and 1234 give text1234, while any observer other than 201 gets webview1234.
            req.a_4 = IT.isNonEmpty(shareType) ? shareType + time : String.valueOf(time);
        } else {
            req.a_4 = "webview" + time;
        }
        // user is attached only for scene 3, which handleWXMessage chooses when info.user was
        // given with scene 0.
        if (wxScene == 3) {
            req.e = user;
        }
        // openId is added only when the WeChat login channel has one.
        String openId = MSDKTools.getLoginChannelOpenID("WeChat");
        if (IT.isNonEmpty(openId)) {
            req.b_3 = openId;//WeChat openId
            MSDKLog.d("[ " + logID + " ] WeChatFriend, set WeChat req.openId : " + openId);
        }
        if (mIWXApi.a(req)) {
          MSDKLog.d("[ " + logID + " ] wechat sendReq success");
            MSDKLog.d("[ " + logID + " ] if wechat not pull up, please check signature and the package name");
        } else {
            IT.onPluginRetCallback(observerID, new MSDKRet(methodNameID, 9999,
                    -2, "please check signature and the package name"), logID);
            MSDKLog.e("[ " + logID + " ] something wrong with wechat sendReq");
        }
        // The report payload is {"method":"sendReq","methodID":<id>}. If building it fails,
        // extraJson stays null and is still passed to IT.reportLog.
        JSONObject jsonObj = new JSONObject();
        String extraJson = null;
        try {
            jsonObj.put("method", "sendReq");
            jsonObj.put("methodID", methodNameID);
            extraJson = jsonObj.toString();
        } catch (JSONException e) {
            MSDKLog.e("json parse error, message : " + e.getMessage());
        }
        //上报请求日志
        IT.reportLog("WeChatFriend", logID, extraJson);
    }

    private void processFriendRequest(final int observerID, final int scene,
                                      final MSDKFriendReqInfo info, final String logID, final int methodNameID) {
        // Shared entry for sendMessage (scene 0) and share (scene 1). With no API handle it
        // reports 17. When mIWXApi.a() returns false, it logs that WeChat must be installed and
        // reports 15. Otherwise it registers the response listener before loading bitmaps, so the
        // listener already exists by the time a request is sent.
        MSDKLog.d("[ " + logID + " ] processFriendRequest with args reqInfo = " + info.toString());
        if (mIWXApi == null) {
            MSDKLog.e("make sure WECHAT_APP_ID have included in 'assets/MSDKConfig.ini'");
            MSDKRet initRet = new MSDKRet(methodNameID, 17, 13, "make sure WECHAT_APP_ID have included in 'assets/MSDKConfig.ini'");
            IT.onPluginRetCallback(observerID, initRet, logID);
        } else {
            if (mIWXApi.a()) {
                try {
                    // 设置微信回调
                    setWeChatCallback(observerID, logID, methodNameID);
                    // 设置message
                    final j wxMessage = new j();
                    // Only title and desc go on the message now. The thumbnail and media object
                    // are added in handleWXMessage once the bitmaps arrive.
                    wxMessage.b_3 = info.title;
                    wxMessage.c = info.desc;
                    // 查找图片
                    IT.queryBitmap(new MSDKInnerCallback<HashMap<String, Bitmap>>(logID) {

                        @Override
                        public void onNotify(HashMap<String, Bitmap> bms) {
                            handleWXMessage(observerID, scene, info, wxMessage, bms, logID, methodNameID);
                        }

                        @Override
                        public void onResult(MSDKRet ret) {
                            ret.methodNameID = methodNameID;
                            IT.onPluginRetCallback(observerID, ret, logID);
                        }
                    }, info.imagePath, info.thumbPath);
                } catch (Exception e) {
                    // Exceptions raised during this setup are reported as -2 with the exception
                    // message.
                    MSDKLog.d("[ " + logID + " ] unknown exception : " + e.getMessage());
                    IT.onPluginRetCallback(observerID, new MSDKRet(methodNameID,
                            -2, -1, e.getMessage()), logID);
                }
            } else {
                MSDKLog.e("[ " + logID + " ] need to install wechat app");
                MSDKRet initRet = new MSDKRet(methodNameID,
                        15);
                IT.onPluginRetCallback(observerID, initRet, logID);
            }
        }
    }

    private static void setWeChatCallback(final int observerID, final String logID, final int methodNameID) {
        // Stores a listener under WECHAT_FRIEND_CALLBACK in WeChatAgentActivity's message queue,
        // and both onReq and onResp delete that entry first. onResp maps the value it logs as
        // errCode: 0 gives result 0, -2 gives 2, and anything else gives 9999. In every case the
        // raw code and resp.b_3 are passed along.
        MSDKLog.d(" [ " + logID + " ] setWeChatCallback, observerID = " + observerID + " methodID = " + methodNameID);

        WeChatAgentActivity.mWeChatMessagesQueue.put(WeChatAgentActivity.WECHAT_FRIEND_CALLBACK,
                new com.tencent.a.a.g.d() {

                    @Override
                    public void onReq(a req) {
                        // 去除回调
                        WeChatAgentActivity.mWeChatMessagesQueue.delete(WeChatAgentActivity.WECHAT_FRIEND_CALLBACK);
                    }

                    @Override
                    public void onResp(b resp) {
                        // 去除回调
                        WeChatAgentActivity.mWeChatMessagesQueue.delete(WeChatAgentActivity.WECHAT_FRIEND_CALLBACK);
                        MSDKLog.d("[ " + logID + " ] onResp errCode : " + resp.a);
                        MSDKRet ret;
                        switch (resp.a) {
                            case 0:// 成功
                                ret = new MSDKRet(methodNameID,
                                        0, resp.a, resp.b_3);
                                break;
                            case -2:
                                ret = new MSDKRet(methodNameID,
                                        2, resp.a, resp.b_3);
                                break;
                            default:
                                ret = new MSDKRet(methodNameID,
                                        9999, resp.a, resp.b_3);
                        }
                        IT.onPluginRetCallback(observerID, ret, logID);
                    }

                });
    }

    @Override
    public void addFriend(MSDKFriendReqInfo reqInfo, String logID, int observerID) {
        // reqInfo is only logged; this call always reports RET_NOT_SUPPORTED.
        MSDKLog.d("[ " + logID + " ] with args reqInfo = " + reqInfo.toString());
        IT.onPluginRetCallback(observerID, new MSDKRet(MSDKFriend.METHOD_ADD_FRIEND, MSDKLogin.RET_NOT_SUPPORTED), logID);
    }

    @Override
    public boolean isBackendSupported(int methodId, int type, String logID) {
        // Fixed at false, so no method or type is treated as backend-handled here.
        boolean isBackendSupport = false;
        MSDKLog.d("[ " + logID + " ] methodID : " + methodId + ", type : " + type + ", isBackendSupport : " + isBackendSupport);
        return isBackendSupport;
    }

    @Override
    public boolean needOpenid2Uid(int methodNameId, MSDKFriendReqInfo info, String logID) {
        MSDKLog.d("[ " + logID + " ] methodID : " + methodNameId + ", user : " + info.user + ", type : " + info.type);
        boolean needOpenId2Uid = false;// 默认为false
        // The result is true only for sendMessage with a non-empty user and a type below 10007,
        // and then isFriendInGame decides it, defaulting to true. For example, extraJson
        // {"isFriendInGame":false} gives false, while text that mentions the key but fails to
        // parse keeps true.
        if (MSDKFriend.METHOD_SEND_MESSAGE == methodNameId
                && !TextUtils.isEmpty(info.user)
                && info.type < 10007) {
            String extraJson = info.extraJson;
            boolean isFriendInGame = true;        // 默认为true
            if (extraJson.contains("isFriendInGame")) {
                try {
                    JSONObject jsonObject = new JSONObject(extraJson);
                    isFriendInGame = jsonObject.getBoolean("isFriendInGame");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            needOpenId2Uid = isFriendInGame;
            MSDKLog.d("needOpenid2Uid isFriendInGame = " + isFriendInGame);
        }
        return needOpenId2Uid;
    }

    @Override
    public void queryFriends(String openId, int cmd, int offset, boolean bIsFirstPage, String logID, String offsetCtx) {
        // Answers RET_NOT_SUPPORTED with the message from IT.getRetMsg. The result goes to
        // observer 202, not a caller-supplied id, and if the JSONObject constructor throws, null
        // is passed on.
        MSDKLog.d("[ " + logID + " ] queryFriends is backend interface, it should not execute here");
        MSDKFriendRet result = null;
        try {
            result = new MSDKFriendRet(new JSONObject());
            result.retCode = MSDKLogin.RET_NOT_SUPPORTED;
            result.retMsg = IT.getRetMsg(result.retCode);
            result.methodNameID = MSDKFriend.METHOD_QUERY_FRIENDS;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IT.onPluginRetCallback(202, result, logID);
    }

    @Override
    public void sendMessage(MSDKFriendReqInfo reqInfo, String logID, int observerID) {
        MSDKLog.d("sendMessage start");
        // Types 20000 through 20006 inclusive are rejected. For example, 20006 is rejected while
        // 20007 is passed on and, if it gets past the handle checks, ends in handleWXMessage's
        // default branch.
        if (reqInfo.type >= 20000
                && reqInfo.type <= 20006) {
            IT.onPluginRetCallback(observerID, new MSDKRet(MSDKFriend.METHOD_SEND_MESSAGE, MSDKLogin.RET_NOT_SUPPORTED), logID);
            return;
        }
        // Scene 0 lets handleWXMessage switch to scene 3 when reqInfo.user is set.
        processFriendRequest(observerID, 0, reqInfo, logID, MSDKFriend.METHOD_SEND_MESSAGE);
    }

    @Override
    public void sendToGameCenter(MSDKFriendReqInfo reqInfo, String logID, int observerID) {
        MSDKLog.d("[ " + logID + " ] with args reqInfo = " + reqInfo.toString());
        IT.onPluginRetCallback(observerID, new MSDKRet(MSDKFriend.METHOD_SEND_TO_GAME_CENTER, MSDKLogin.RET_NOT_SUPPORTED), logID);
    }

    @Override
    public void share(MSDKFriendReqInfo reqInfo, String logID, int observerID) {
        MSDKLog.d(" [ " + logID + " ] share start");
        // Types 10003, 10006, 10007, 10009 and 20000–20006 are rejected before any bitmap loading.
        // So those branches of handleWXMessage run only for sendMessage.
        if (reqInfo.type == 10006
                || reqInfo.type == 10003
                || reqInfo.type == 10007
                || reqInfo.type == 10009
                || (reqInfo.type >= 20000
                && reqInfo.type <= 20006)) {
            //这些类型不支持分享
            IT.onPluginRetCallback(observerID, new MSDKRet(MSDKFriend.METHOD_SHARE, MSDKLogin.RET_NOT_SUPPORTED), logID);
            return;
        }
        // Scene 1 is never rewritten to 3, so info.user is never attached to a shared message.
        processFriendRequest(observerID, 1, reqInfo, logID, MSDKFriend.METHOD_SHARE);
    }
}
