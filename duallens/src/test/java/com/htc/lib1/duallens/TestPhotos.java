package com.htc.lib1.duallens;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

/** Photos the tests make: JPEGs from Bitmap.compress, and depth maps of known values. */
final class TestPhotos {

    static Bitmap bitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One flat colour: the tests check only sizes and depth values, never pixels.
        bitmap.eraseColor(Color.rgb(200, 60, 20));
        return bitmap;
    }

    static File jpeg(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap(width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A depth map whose every pixel tells its place. */
    static byte[] depth(int width, int height) {
        byte[] depth = new byte[width * height];
        for (int i = 0; i < depth.length; i++) {
            // The value is x*3 + y*7, kept to its low byte. In a 40x30 map, pixel (20, 15) holds
            // 60 + 105 = 165.
            depth[i] = (byte) ((i % width) * 3 + (i / width) * 7);
        }
        return depth;
    }

    /** A two-lens photo of the depth engine stand-in: a JPEG, then its depth as a PGM gray map. */
    static File twoLensPhoto(File file, int grayWidth, int grayHeight) throws IOException {
        // The JPEG is always 64x36 whatever the gray size, and the map is appended after it.
        jpeg(file, 64, 36);
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            // Binary PGM header: width, height and maximum value 255, then the raw bytes.
            out.write(("P5\n" + grayWidth + " " + grayHeight + "\n255\n").getBytes("US-ASCII"));
            out.write(depth(grayWidth, grayHeight));
        }
        return file;
    }

    /** Runs the main looper's posted events until the condition holds, for at most ten seconds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 10 ms. On timeout it returns quietly and the caller's assert fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static File dimensionPlusFile(File file, int width, int height) {
        new ImageMergeSplitUtils().mergeImages(bitmap(width, height), depth(320, 180), file.getPath());
        return file;
    }

    /** Flips a bit of the stored depth, so that it no longer matches its checksum. */
    static File changeDepthByte(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // after the stored depth come its width, height and the signature: 16 bytes
            long position = raf.length() - 16 - 1000;
            raf.seek(position);
            int value = raf.read();
            raf.seek(position);
            raf.write(value ^ 0x01);
        }
        return file;
    }

    private TestPhotos() {
    }
}
