/*
 * Lets callers supply their own way to load a native library by name.
 */
package com.tencent.edu.arm.player;

/**
 * ARM 库加载
 */
public interface ARMLibLoader {

    void loadLibrary(String libName);
}
