package com.htc.lib1.duallens;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Photos the tests make: JPEGs from Bitmap.compress, and depth maps of known values. */
final class TestPhotos {

    static Bitmap bitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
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
            depth[i] = (byte) ((i % width) * 3 + (i / width) * 7);
        }
        return depth;
    }

    static File dimensionPlusFile(File file, int width, int height) {
        new ImageMergeSplitUtils().mergeImages(bitmap(width, height), depth(320, 180), file.getPath());
        return file;
    }

    private TestPhotos() {
    }
}
