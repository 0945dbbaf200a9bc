/*
 * Builds a row of login-channel icons from a comma-separated channel list, taken from the
 * constructor or, when that is null, from the MSDK_LOGIN_UI_CHANNELS_LIST config entry. At most
 * four icons are shown, and when there are more than four channels the fourth is a "more" icon.
 * Tapping a channel icon tells the listener with "" and then starts MSDKPlatform.Login.login for
 * that channel. Tapping "more" only tells the listener with "more". Without a listener, taps only
 * log.
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.core.R;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.util.Arrays;
import java.util.List;

public class MSDKLoginUIChannelsLayout implements View.OnClickListener {
    /**
     * Icons are found by drawable name, built from this prefix plus the lower-cased channel, e.g.
     * "Facebook" becomes "msdk_img_icon_facebook".
     */
    private final String MSDK_LOGIN_UI_ICON_PREFIX = "msdk_img_icon_";
    private final String MSDK_LOGIN_UI_MORE_ICON_NAME = MSDK_LOGIN_UI_ICON_PREFIX + "more";
    private final Activity activity;
    private ViewGroup mChannelListLayout;
    private ViewStub mLoginUIChannelsViewStub;
    private LinearLayout mChannelsHorizontalListLayout;
    /**
     * Arrays.asList gives a fixed-size list backed by the split array.
     */
    private List<String> mChannels;
    // to handle callback event
    private OnClickListener listener;

    public interface OnClickListener {
        void onChannelButtonClicked(String channel_icon_id);
    }

    public MSDKLoginUIChannelsLayout(Activity context, ViewStub channelViewStub
            , String channels) {
        this.activity = context;

        // 当前优先展示传入的参数channels，传入参数为空时，则从配置文件加载
        if(channels == null) {
            // Only null falls back to config; an empty string passed in means no channels.
            channels = IT.getConfig("MSDK_LOGIN_UI_CHANNELS_LIST", "");
        }
        // The empty case is handled apart because "".split(",") yields one empty element, which
        // would produce an icon with no channel.
        mChannels = Arrays.asList(channels.isEmpty() ? new String[0] : channels.split(","));

        mLoginUIChannelsViewStub = channelViewStub;
        mLoginUIChannelsViewStub.setLayoutResource(R.layout.layout_msdk_login_channels_container);
        mChannelListLayout = (ViewGroup) mLoginUIChannelsViewStub.inflate();

        mChannelsHorizontalListLayout = mChannelListLayout.findViewById(R.id.msdk_login_ui_channels_horizontal_list);

        if (mChannels.size() > 0) {
            List<String> finalChannelList = mChannels;
            // subList is a view of the first four entries, so channels past the fourth get no icon
            // of their own.
            if (mChannels.size() > 4) {
                finalChannelList = mChannels.subList(0, 4);
            }

            for (int i = 0; i < finalChannelList.size(); i++) {
                String icon;
                // With six channels A to F, the row shows A, B, C and then "more"; with exactly
                // four, all four channel icons are shown.
                if (i == 3 && finalChannelList.size() == 4 && mChannels.size() != 4) {
                    icon = MSDK_LOGIN_UI_MORE_ICON_NAME;
                } else {
                    icon = MSDK_LOGIN_UI_ICON_PREFIX + finalChannelList.get(i).toLowerCase();
                }

                // Copies are needed so the anonymous click listener can capture the list and the
                // index.
                final List<String> finalChannelList1 = finalChannelList;
                final int finalI = i;

                int iconId = ResourceUtil.getDrawableId(activity, icon);
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ImageView item = (ImageView) inflater.inflate(
                        R.layout.msdk_login_ui_channels_list_item, mChannelsHorizontalListLayout, false);
                item.setImageResource(iconId);
                if (icon != null && icon.equals(MSDK_LOGIN_UI_MORE_ICON_NAME)) {
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MSDKLog.d("more button clicked: " + icon);
                            if(listener == null) {
                                MSDKLog.d("Please set MSDKLoginUIChannelsLayout.OnClickListener if you want to handle the more button click event");
                                return;
                            }
                            listener.onChannelButtonClicked("more");
                        }
                    });
                } else {
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MSDKLog.d("channel button clicked: " + icon);
                            if(listener == null) {
                                MSDKLog.d("Please set MSDKLoginUIChannelsLayout.OnClickListener if you want to handle the click event");
                                return;
                            }
                            // The listener hears "" first, then the login call for the tapped
                            // channel is made.
                            listener.onChannelButtonClicked("");
                            String channel = finalChannelList1.get(finalI);
                            String scope = "";
                            // Facebook and WeChat get a fixed scope string; every other channel
                            // logs in with an empty scope.
                            if (channel != null && "Facebook".equals(channel)) {
                                scope = "public_profile";
                            } else if (channel != null && "WeChat".equals(channel)) {
                                scope = "scope_what_you_want";
                            } else {
                                scope = "";
                            }
                            MSDKPlatform.Login.login(channel, scope, "", "");
                        }
                    });
                }
                mChannelsHorizontalListLayout.addView(item);
            }
        } else {
            MSDKLog.d("no channels to show, please config MSDK_LOGIN_UI_CHANNELS_LIST in MSDKConfig.ini file");
        }
    }

    /**
     * Only the container and stub references are dropped, so setVisibility must not be called
     * after this since it dereferences the container without a check.
     */
    public void destroyView() {
        MSDKLog.d("MSDKLoginUIChannelsLayout destroyed.");
        mChannelListLayout = null;
        mLoginUIChannelsViewStub = null;
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void setVisibility(int v) {
        mChannelListLayout.setVisibility(v);
    }

    @Override
    public void onClick(View v) {

    }
}
