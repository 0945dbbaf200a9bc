package com.tencent.gcloud.transceivertool.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/** Ids and digests for the transceiver's reports. */
public class CosSigUtil {
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /** @return the lower-case hex md5 of the bytes */
    public static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
