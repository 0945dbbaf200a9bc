package org.cocos2dx.lib;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test helper: collects the JavaScript the engine stand-in is handed while it is open. */
public class EvalCapture implements AutoCloseable {
    private final PrintStream original = System.out;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public EvalCapture() {
        System.setOut(new PrintStream(bytes, true));
    }

    /** The statements evaluated so far, one a line, once the GL thread has run what it was given. */
    public String js() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        Cocos2dxHelper.runOnGLThread(drained::countDown);
        drained.await(10, TimeUnit.SECONDS);
        StringBuilder sb = new StringBuilder();
        for (String line : bytes.toString().split("\n")) {
            if (line.startsWith(Cocos2dxJavascriptJavaBridge.PREFIX)) {
                sb.append(line.substring(Cocos2dxJavascriptJavaBridge.PREFIX.length())).append('\n');
            }
        }
        return sb.toString();
    }

    @Override
    public void close() {
        System.setOut(original);
        original.print(bytes);
    }
}
