/* Stand-in for the WeChat SDK's join-chat-room request (obfuscated name d.e.a). */
package com.tencent.a.a.d;

import android.os.Bundle;

public class e {
    public static class a extends com.tencent.a.a.c.a {
        /** group (union) id */
        public String c;
        /** the joiner's name in the room */
        public String d;

        @Override
        public int type() {
            return com.tencent.a.a.g.c.TYPE_JOIN_CHATROOM;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_wxapi_join_chatroom_group_id", c);
            bundle.putString("_wxapi_join_chatroom_chatroom_nickname", d);
        }
    }
}
