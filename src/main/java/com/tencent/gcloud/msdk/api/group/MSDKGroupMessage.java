/*
 * A title and content pair that MSDKGroup serializes with toJSONObject into the messageInfo key of
 * a backend request.
 */
package com.tencent.gcloud.msdk.api.group;

import com.tencent.gcloud.msdk.tools.json.JsonProp;
import com.tencent.gcloud.msdk.tools.json.JsonSerializable;

/**
 * A message to a union's group.
 */
public class MSDKGroupMessage extends JsonSerializable {
    @JsonProp("title")
    public String title;
    @JsonProp("content")
    public String content;

    @Override
    public String toString() {
        return "MSDKGroupMessage{title='" + title + "', content='" + content + "'}";
    }
}
