/*
 * Each call chain starts at with and collects the input file, size threshold and listener on one
 * instance; launch then starts a new thread that runs compress and posts its returned file, or any
 * thrown error, back through a main-looper Handler.
 */
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in (stubs/) for the Luban image compressor (not served): a file above ignoreBy KB is
 * downsampled (longest side at most MAX_SIDE px) and written as a JPEG into the cache dir; a
 * smaller one is handed back as it is; a file that cannot be read or decoded gives onError.
 * Works on a background thread; the listener is called on the main thread, onStart first.
 */
public class Luban {
    private static final int MAX_SIDE = 1600;
    private static final int QUALITY = 80;

    private final Context context;
    private File file;
    private int ignoreKb = 100;
    private OnCompressListener listener;

    private Luban(Context context) {
        this.context = context;
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban load(File file) {
        this.file = file;
        return this;
    }

    public Luban load(String path) {
        return load(path == null ? null : new File(path));
    }

    public Luban ignoreBy(int kb) {
        this.ignoreKb = kb;
        return this;
    }

    public Luban setCompressListener(OnCompressListener listener) {
        this.listener = listener;
        return this;
    }

    public void launch() {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (listener != null) {
                listener.onStart();
            }
        });
        new Thread(() -> {
            File result = null;
            Throwable error = null;
            try {
                result = compress();
            } catch (Throwable e) {
                error = e;
            }
            File done = result;
            Throwable failed = error;
            main.post(() -> {
                if (listener == null) {
                    return;
                }
                if (failed != null) {
                    listener.onError(failed);
                } else {
                    listener.onSuccess(done);
                }
            });
        }).start();
    }

    private File compress() throws IOException {
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new IOException("cannot read " + file);
        }
        if (file.length() <= ignoreKb * 1024L) {
            return file;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not an image: " + file);
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + file);
        }
        File out = new File(context.getCacheDir(), "luban_" + System.nanoTime() + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os)) {
                throw new IOException("cannot write " + out);
            }
        }
        return out;
    }
}
