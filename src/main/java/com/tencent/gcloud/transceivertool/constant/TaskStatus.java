package com.tencent.gcloud.transceivertool.constant;

/** Life of a task: TODO, DOING, REDO while it may run; DONE, FAILED, DISCARD once it ended; UPLOAD once reported. */
public enum TaskStatus {
    TODO(0),
    DOING(1),
    REDO(2),
    DONE(3),
    FAILED(4),
    DISCARD(5),
    UPLOAD(6);

    private final int key;

    TaskStatus(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
