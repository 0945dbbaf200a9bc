/*
 * Holds the parsed cloud-config answer. parseJson fills these fields from the server's JSON and
 * turns each task's parameters into a flat string map.
 */
package com.tencent.gcloud.transceivertool.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The cloud-config server's answer: {"code":0,"ip":"client ip","task":[{"name","taskID","msg":{}}]}. */
public class CCTaskConfig {
    public int code = -1;
    public String ip = "";
    public List<CCTaskConfigSub> task = new ArrayList<>();

    public void parseJson(JSONObject json) throws JSONException {
        // A missing or non-numeric code throws before ip and task are touched.
        code = json.getInt("code");
        ip = json.optString("ip", "");
        // A fresh list is made on each call, so tasks from an earlier parse don't stay; a missing
        // task array gives an empty list.
        task = new ArrayList<>();
        JSONArray tasks = json.optJSONArray("task");
        for (int i = 0; tasks != null && i < tasks.length(); i++) {
            // An item lacking name, taskID or msg throws, and the tasks parsed before it stay in
            // task.
            JSONObject item = tasks.getJSONObject(i);
            CCTaskConfigSub sub = new CCTaskConfigSub();
            sub.name = item.getString("name");
            sub.taskID = item.getLong("taskID");
            JSONObject msg = item.getJSONObject("msg");
            for (Iterator<String> keys = msg.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each value becomes text: 5 gives "5", and a nested object gives its JSON text.
                sub.msg.put(key, String.valueOf(msg.get(key)));
            }
            task.add(sub);
        }
    }
}
