package com.tencent.gcloud.transceivertool.json;

import java.util.HashMap;

/** One task of the cloud-config answer: its name (log, signal, ping, ...), id and parameters. */
public class CCTaskConfigSub {
    public String name;
    public long taskID;
    public HashMap<String, String> msg = new HashMap<>();
}
