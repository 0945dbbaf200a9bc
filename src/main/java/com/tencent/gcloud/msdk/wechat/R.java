package com.tencent.gcloud.msdk.wechat;

public final class R {
    private R() {
    }

    public final static class layout {
        public static final int com_tencent_msdk_qrcode_window = 0x7f09001a;

        private layout() {
        }
    }


    public final static class string {
        public static final int app_name = 0x7f0b001d;
        public final static int wx_qrcode_status_ready = 0x7f0b0054;
        public final static int wx_qrcode_status_scanned = 0x7f0b0055;
        public final static int wx_qrcode_status_scanned_prompt = 0x7f0b0056;

        private string() {
        }
    }

    public final static class id {
        public final static int qrcode_bt = 0x7f070093;
        public final static int qrcode_iv = 0x7f070094;
        public final static int qrcode_status_tv = 0x7f070095;
        public final static int qrcode_status_tv_prompt = 0x7f070096;

        private id() {
        }
    }
}
