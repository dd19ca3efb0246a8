package top.zibin.luban;

import java.io.File;

/**
 * Stand-in (stubs/) for Luban's compress listener: called on the main thread, onStart first.
 */
public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
