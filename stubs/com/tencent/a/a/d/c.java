/* Stand-in for the WeChat SDK's create-chat-room request (obfuscated name d.c.a). */
package com.tencent.a.a.d;

import android.os.Bundle;

public class c {
    public static class a extends com.tencent.a.a.c.a {
        /** group (union) id */
        public String c;
        /** chat room name */
        public String d;
        /** the creator's name in the room */
        public String e;

        @Override
        public int type() {
            return com.tencent.a.a.g.c.TYPE_CREATE_CHATROOM;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_wxapi_create_chatroom_group_id", c);
            bundle.putString("_wxapi_create_chatroom_chatroom_name", d);
            bundle.putString("_wxapi_create_chatroom_chatroom_nickname", e);
        }
    }
}
