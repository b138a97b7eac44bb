package com.htc.lib1.duallens;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads and writes a JPEG with a depth trailer after its end marker: tag (2 bytes), depth length
 * (2 bytes), MD5 of the plain depth (16 bytes), encrypted depth, width and height (4 bytes each,
 * big-endian), then the 8-byte signature.
 */
class ImageMergeSplitUtils {

    // Defines the enum type The constants define the error message.
    public enum ErrorMessage {
        NO_ERROR, NULL_PATH, INVALID_PATH, INVALID_EXIF, EXIF_IOEXECEPTION, INVALID_SIGNATURE, JPG_ERROR, INVALID_CHECKSUM, ENCRYPT_ERROR, DECRYPT_ERROR, MD5_ERROR, DATAOUTPUT_ERROR, READFILE_ERROR;
    }

    // tag = 0x1000
    private static final byte[] MACRO_IMAGE_TAG = {
            0x10, 0x00
    };

    /**
     * Always the last 8 bytes of a merged file; both checks compare only the file's tail against
     * it.
     */
    private static final byte[] MACRO_SIGNATURE = {
            0x68, 0x74, 0x63, 0x00, 0x74, 0x77, 0x74, 0x70
    };

    /**
     * Written as UserComment by mergeImages. On reading, a missing UserComment is accepted and
     * only a different value is rejected.
     */
    private static final String MACRO_EXIF_TAG = "hTC_3D";

    private boolean mIsPortrait = false;

    private boolean mIsMacroImage = false;

    private byte[] mByteBuffAll;

    private byte[] mByteBuffImg;

    private byte[] mByteBuffDep;

    private Bitmap mBmp;

    private boolean mDepthOnly = false;

    private ExifInterface mExif;

    /**
     * 1280 * 720 samples; a depth file of this size times 2 (2 bytes per sample) is taken as
     * 1280x720.
     */
    private static final int m720P = 921600;

    /**
     * 856 * 480 samples; a file of twice this many bytes is taken as 856x480.
     */
    private static final int m480P = 410880;

    /**
     * Depth sizes are static, so all instances share them and the last load, split or merge sets
     * them for everyone.
     */
    private static int mOriginDepthWidth = 1280;

    private static int mOriginDepthHeight = 720;

    private static int mDepthWidth = 320;

    private static int mDepthHeight = 180;

    /**
     * 180 * this gives 320, the long side of the depth size written by mergeImages.
     */
    private static float mDepthAspect = 1.7777778f;

    private static int mJPGCompressRate = 95;

    private static final byte[] JPEG_FEND = {
            (byte) 0xFF, (byte) 0xD9
    };

    private static final String USER_COMMENT = "UserComment";

    private byte[] mMD5;

    private final static int MD5_LENGTH = 16;

    public ImageMergeSplitUtils() {
    }

    /**
     * Import macro Image and separate it to depth buffer byte array and image
     * bmp if it is macro image. Or, just image bmp to show if the image is not
     * macro image.
     * 
     * @param imagePath absolute path for the image
     * @return the ErrorMessage for input image
     */
    public ErrorMessage importImage(String imagePath) {

        Log.d(Log.TAG, "MIMS importImage() +");

        return loadImage(imagePath, null, 0, 0);
    }

    /**
     * Import macro Image and separate it to depth buffer byte array and image
     * bmp if it is macro image. Or, just image bmp to show if the image is not
     * macro image.
     * 
     * @param imagePath absolute path for the image
     * @param depthPath absolute path for the depth file. If null, use the same
     *            file name with image to find for the depth file and detect
     *            the depth size by file size.
     * @param depthWidth width of the depth file. Used only when depthPath is
     *            not null.
     * @param depthHeight height of the depth file. Used only when depthPath is
     *            not null.
     * @return the ErrorMessage for input image
     */
    public ErrorMessage loadImage(String imagePath, String depthPath, int depthWidth, int depthHeight) {

        Log.d(Log.TAG, "MIMS importImage() +");

        if (imagePath == null) {
            return ErrorMessage.NULL_PATH;
        }

        // A failed split of any kind, including a plain JPEG, falls back to decoding the file and
        // reading a separate depth file.
        if (ErrorMessage.NO_ERROR == splitImage(imagePath, null)) {
            mIsMacroImage = true;
            // with depth only no bitmap is decoded; the stored depth size follows the image's
            if (mDepthOnly ? mDepthHeight > mDepthWidth : mBmp.getHeight() > mBmp.getWidth()) {
                mIsPortrait = true;
            } else {
                mIsPortrait = false;
            }
        } else {
            mIsMacroImage = false;
            mBmp = BitmapFactory.decodeFile(imagePath);
            if (mBmp == null) {
                Log.e(Log.TAG, "MIMS loadImage() filePath is invalid.");
                return ErrorMessage.INVALID_PATH;
            }
            if (depthPath == null) {

                // The depth file is found by name, e.g. "/x/a.jpg" becomes "/x/a_dm1.raw". A
                // missing file gives a zero-length buffer and then READFILE_ERROR.
                File depth = new File(imagePath.replace(".jpg", "_dm1.raw"));
                mByteBuffDep = new byte[(int) depth.length()];
                if (ErrorMessage.NO_ERROR != readFile(imagePath.replace(".jpg", "_dm1.raw"),
                        mByteBuffDep)) {

                    Log.e(Log.TAG, "MIMS loadImage() readFile error.");
                    return ErrorMessage.READFILE_ERROR;
                }
                // Only two sizes are known: 821760 bytes (856x480) and 1843200 bytes (1280x720),
                // at 2 bytes per sample.
                if (depth.length() == m480P * 2) {

                    ImageMergeSplitUtils.mOriginDepthWidth = 856;
                    ImageMergeSplitUtils.mOriginDepthHeight = 480;

                } else if (depth.length() == m720P * 2) {
                    ImageMergeSplitUtils.mOriginDepthWidth = 1280;
                    ImageMergeSplitUtils.mOriginDepthHeight = 720;
                } else {
                    Log.e(Log.TAG, "MIMS loadImage() depth size is unknown.");
                    return ErrorMessage.READFILE_ERROR;
                }
            } else {

                // readFully needs at least width * height * 2 bytes in the file, or it fails with
                // READFILE_ERROR. Extra bytes are ignored.
                mByteBuffDep = new byte[depthWidth * depthHeight * 2];
                if (ErrorMessage.NO_ERROR != readFile(depthPath, mByteBuffDep)) {

                    Log.e(Log.TAG, "MIMS loadImage() readFile error.");
                    return ErrorMessage.READFILE_ERROR;
                }
                ImageMergeSplitUtils.mOriginDepthWidth = depthWidth;
                ImageMergeSplitUtils.mOriginDepthHeight = depthHeight;
            }

            // For a portrait bitmap the depth is rotated to match, so 1280x720 is reported as
            // 720x1280.
            if (mBmp.getHeight() > mBmp.getWidth()) {

                // swap the depth W/H if depth buff need to roatate
                mByteBuffDep = rotateBuff(mByteBuffDep, ImageMergeSplitUtils.mOriginDepthWidth,
                        ImageMergeSplitUtils.mOriginDepthHeight);
                ImageMergeSplitUtils.mDepthWidth = ImageMergeSplitUtils.mOriginDepthHeight;
                ImageMergeSplitUtils.mDepthHeight = ImageMergeSplitUtils.mOriginDepthWidth;
                mIsPortrait = true;
            } else {
                ImageMergeSplitUtils.mDepthWidth = ImageMergeSplitUtils.mOriginDepthWidth;
                ImageMergeSplitUtils.mDepthHeight = ImageMergeSplitUtils.mOriginDepthHeight;
                mIsPortrait = false;
            }
        }
        Log.d(Log.TAG, "MIMS importImage() -");

        return ErrorMessage.NO_ERROR;
    }

    /**
     * Check the input image is crop macro image. It parse EXIF with tag
     * UserComment == hTC_3D and judge the signature to see if it is crop macro
     * image.
     * 
     * @param filePath absolute path for the image
     * @return true for crop macro image and false for normal image
     */
    public static boolean is3DMacroImage(String filePath) {

        // Checks only the EXIF tag and the 8-byte tail, not the embedded length or checksum, so it
        // can accept a file that splitImage rejects.
        Log.d(Log.TAG, "MIMS is3DMacroImage() +");

        if (filePath == null) {
            Log.e(Log.TAG, "MIMS splitImage() filePath is null.");

            return false;
        }

        try {
            ExifInterface exifTemp = new ExifInterface(filePath);

            String fileUserNotes = exifTemp.getAttribute(USER_COMMENT);

            if (fileUserNotes != null) {
                if (fileUserNotes.compareTo(MACRO_EXIF_TAG) != 0)
                {
                    Log.e(Log.TAG, "MIMS is3DMacroImage() Invalid EXIF.");

                    return false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(Log.TAG, "MIMS is3DMacroImage() EXIF IOException.");

            return false;
        }

        File f = new File(filePath);
        byte[] byteBuffs = new byte[(int) f.length()];
        readFile(filePath, byteBuffs);

        if (byteBuffs.length < MACRO_SIGNATURE.length) {
            Log.e(Log.TAG, "MIMS is3DMacroImage() Invalid signature.");

            return false;
        }

        byte[] fileSig = new byte[MACRO_SIGNATURE.length];
        System.arraycopy(byteBuffs, byteBuffs.length - MACRO_SIGNATURE.length, fileSig, 0,
                MACRO_SIGNATURE.length);

        if (!Arrays.equals(fileSig, MACRO_SIGNATURE)) {
            Log.e(Log.TAG, "MIMS is3DMacroImage() Invalid signature.");

            return false;
        }

        Log.d(Log.TAG, "MIMS is3DMacroImage() -");

        return true;
    }

    /**
     * Split the image to get depth byte array and bmp image. It parse EXIF with
     * tag UserComment == hTC_3D and judge the signature to see if it need to
     * split.
     * 
     * @param filePath absolute path for the image
     * @param path output path if you want to get the depth buffer file and image
     *            file
     * @return ErrorMessage.NO_ERROR for crop macro image, otherwise the error
     */
    public ErrorMessage splitImage(String filePath, String path) {

        Log.d(Log.TAG, "MIMS splitImage() +");
        if (filePath == null) {
            Log.e(Log.TAG, "MIMS splitImage() filePath is null.");
            return ErrorMessage.NULL_PATH;
        }

        try {
            mExif = new ExifInterface(filePath);

            String fileUserNotes = mExif.getAttribute(USER_COMMENT);

            if (fileUserNotes != null) {
                if (fileUserNotes.compareTo(MACRO_EXIF_TAG) != 0)
                {
                    Log.e(Log.TAG, "MIMS splitImage() Invalid EXIF.");

                    return ErrorMessage.INVALID_EXIF;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(Log.TAG, "MIMS splitImage() EXIF IOException.");
            return ErrorMessage.EXIF_IOEXECEPTION;
        }

        File f = new File(filePath);
        mByteBuffAll = new byte[(int) f.length()];
        readFile(filePath, mByteBuffAll);
        // Check signature
        if (mByteBuffAll.length < MACRO_SIGNATURE.length + 8) {
            Log.e(Log.TAG, "MIMS splitImage() Invalid signature.");

            mByteBuffAll = null;
            return ErrorMessage.INVALID_SIGNATURE;
        }
        byte[] fileSig = new byte[MACRO_SIGNATURE.length];
        System.arraycopy(mByteBuffAll, mByteBuffAll.length - MACRO_SIGNATURE.length, fileSig, 0,
                MACRO_SIGNATURE.length);

        if (!Arrays.equals(fileSig, MACRO_SIGNATURE)) {
            Log.e(Log.TAG, "MIMS splitImage() Invalid signature.");

            mByteBuffAll = null;
            return ErrorMessage.INVALID_SIGNATURE;
        }

        // Width is read from bytes length-16..length-13 and height from length-12..length-9,
        // big-endian as writeInt stores them. For example, 00 00 01 40 gives 320.
        mDepthWidth = 0;
        mDepthHeight = 0;
        for (int i = 0; i < 4; i++) {
            mDepthWidth |= (0xff & mByteBuffAll[mByteBuffAll.length
                    - 13 - i]) << (i * 8);
            mDepthHeight |= (0xff & mByteBuffAll[mByteBuffAll.length
                    - 9 - i]) << (i * 8);
        }
        // One byte per sample here, so 320x180 expects 57600 stored bytes.
        int depthByteLength = mDepthWidth * mDepthHeight;

        boolean bDecryption = false;
        byte[] imageTag = new byte[2];
        byte[] checkSum = new byte[MD5_LENGTH];
        int imageLength = -1;
        // Scans backward for the last FF D9 followed by the tag. i is the index of D9, so the JPEG
        // is bytes 0..i. The i + 4 bound keeps the two length bytes readable.
        for (int i = (int) (f.length() - 1); i >= 1; i--) {
            if (i + 4 < mByteBuffAll.length && mByteBuffAll[i - 1] == JPEG_FEND[0]
                    && mByteBuffAll[i] == JPEG_FEND[1]) {

                imageTag[0] = mByteBuffAll[i + 1];
                imageTag[1] = mByteBuffAll[i + 2];

                if (imageTag[0] == MACRO_IMAGE_TAG[0] && imageTag[1] == MACRO_IMAGE_TAG[1]) {
                    imageLength = i;
                    break;
                } else {

                    Log.d(Log.TAG, "MIMS splitImage() Invalid tag.");
                }

            } else if (i == 1) {

                Log.e(Log.TAG, "MIMS splitImage() Loading JPG error.");

                mByteBuffAll = null;
                return ErrorMessage.JPG_ERROR;
            }
        }

        if (imageLength < 0) {
            Log.e(Log.TAG, "MIMS splitImage() Loading JPG error.");

            mByteBuffAll = null;
            return ErrorMessage.JPG_ERROR;
        }

        if (!mDepthOnly) {
            // if just depth, no need to copy jpg bitmap
            mByteBuffImg = new byte[imageLength + 1];
            System.arraycopy(mByteBuffAll, 0, mByteBuffImg, 0, imageLength + 1);

        }

        // 16-bit unsigned length, so the depth block is 0..65535 bytes.
        int storedDepthLength = mByteBuffAll[imageLength + 3] & 0xff;
        storedDepthLength = (storedDepthLength << 8) | (mByteBuffAll[imageLength + 4] & 0xff);

        if (storedDepthLength != depthByteLength) {
            // The default AES transformation pads, and a length that is a multiple of 16 grows by
            // one full block, e.g. 57600 becomes 57616. Only that exact length is treated as
            // encrypted.
            if (storedDepthLength == depthByteLength + 16) {
                bDecryption = true;
            } else {

                // Any other mismatch is read as plain depth, with the size falling back to
                // 320x180.
                mDepthWidth = 320;
                mDepthHeight = 180;
            }

        }

        // From here the stored length alone decides how many bytes are copied.
        depthByteLength = storedDepthLength;

        // Long arithmetic keeps the sum from wrapping. This covers the tag, length, checksum and
        // depth, but not the trailing 16 bytes.
        if ((long) imageLength + 5 + MD5_LENGTH + depthByteLength > mByteBuffAll.length) {
            Log.e(Log.TAG, "MIMS splitImage() Loading JPG error.");

            mByteBuffAll = null;
            mByteBuffImg = null;
            return ErrorMessage.JPG_ERROR;
        }

        // checkSum16 + depthByteBuff
        System.arraycopy(mByteBuffAll, imageLength + 5, checkSum, 0, MD5_LENGTH);
        mByteBuffDep = new byte[depthByteLength];
        System.arraycopy(mByteBuffAll, imageLength + 5 + MD5_LENGTH, mByteBuffDep, 0, depthByteLength);
        if (bDecryption) {

            try {
                // Builds a 32-byte (AES-256) key from the stored checksum: key[0]=sum[0],
                // key[1]=sum[15], key[2]=sum[1], key[3]=sum[14], and so on. This must match
                // mergeImages exactly.
                byte[] myCustomKey = new byte[32];
                for (int i = 0; i < checkSum.length; i++) {
                    myCustomKey[i * 2] = checkSum[i];

                    myCustomKey[i * 2 + 1] = checkSum[checkSum.length - i - 1];

                }

                mByteBuffDep = doDecrypt(mByteBuffDep, myCustomKey);
                if (mByteBuffDep == null) {

                    Log.e(Log.TAG, "MIMS splitImage() decrypt depth error.");

                    return ErrorMessage.DECRYPT_ERROR;
                }
            } catch (Exception e) {

                e.printStackTrace();

                Log.e(Log.TAG, "MIMS splitImage() decrypt depth error.");

                return ErrorMessage.DECRYPT_ERROR;

            }
        }

        // The checksum covers the decrypted depth, so decryption has to come first.
        mMD5 = convertDepthToMD5(mByteBuffDep);
        /* Check the depth MD5 against the checksum stored in the file */
        if (null == mMD5) {
            Log.e(Log.TAG, "MIMS mergeImages() convertDepthToMD5 error");
            return ErrorMessage.MD5_ERROR;
        }
        if (!Arrays.equals(checkSum, mMD5)) {
            Log.e(Log.TAG, "MIMS splitImage() Invalid depth checksum.");

            mByteBuffAll = null;
            mByteBuffImg = null;
            mByteBuffDep = null;
            return ErrorMessage.INVALID_CHECKSUM;
        }

        // File names use the current milliseconds, so the .raw and .jpg may differ in name.
        if (path != null) {
            saveByteBuffer(mByteBuffDep,
                    path + "/Matrix_" + System.currentTimeMillis() + ".raw");
            if (!mDepthOnly) {

                // if just depth, no need to copy jpg bitmap
                saveByteBuffer(mByteBuffImg, path + "/Matrix_" + System.currentTimeMillis()
                        + ".jpg");
            }
        }

        if (!mDepthOnly) {
            // if just depth, no need to copy jpg bitmap
            mBmp = BitmapFactory.decodeByteArray(mByteBuffImg, 0, mByteBuffImg.length);
        }

        // On success only the depth buffer and the bitmap are kept.
        mByteBuffAll = null;
        mByteBuffImg = null;

        Log.d(Log.TAG, "MIMS splitImage() -");

        return ErrorMessage.NO_ERROR;
    }

    /**
     * Merge the depthPath and imgPath into a single JPG image and add to
     * outputPath.
     * 
     * @param imgPath absolute path for the image
     * @param depthPath absolute path for the depth buff
     * @param outputPath absolute path for the merged image path
     * @return ErrorMessage for merge result.
     */
    public ErrorMessage mergeImages(String imgPath, String depthPath, String outputPath) {

        // A null decode is reported by the next overload as NULL_PATH.
        mBmp = BitmapFactory.decodeFile(imgPath);
        File f = new File(depthPath);
        mByteBuffDep = new byte[(int) f.length()];
        if (ErrorMessage.NO_ERROR != readFile(depthPath, mByteBuffDep)) {
            return ErrorMessage.READFILE_ERROR;
        }
        return mergeImages(mBmp, mByteBuffDep, outputPath);
    }

    /**
     * Merge the depth buffer and image into a single JPG image and add to
     * outputPath.
     * 
     * @param img image bitmap
     * @param dep depth buffer byte array and add to image tail
     * @param outputPath absolute path for the merged image path
     * @return ErrorMessage for merge result.
     */
    public ErrorMessage mergeImages(Bitmap img, byte[] dep, String outputPath) {

        Log.d(Log.TAG, "MIMS mergeImages() +");

        if (img == null) {
            Log.e(Log.TAG, "MIMS mergeImages() input Bitmap is null");
            return ErrorMessage.NULL_PATH;
        }

        if (dep == null) {
            Log.e(Log.TAG, "MIMS mergeImages() input depth is null");
            return ErrorMessage.NULL_PATH;
        }

        mBmp = img;
        mByteBuffDep = dep;
        // The stored size is fixed (180x320 portrait, 320x180 landscape) whatever dep's length is.
        if (mBmp.getHeight() > mBmp.getWidth()) {
            ImageMergeSplitUtils.mDepthWidth = 180;
            ImageMergeSplitUtils.mDepthHeight = (int) (180 * mDepthAspect);
        } else {
            ImageMergeSplitUtils.mDepthWidth = (int) (180 * mDepthAspect);
            ImageMergeSplitUtils.mDepthHeight = 180;
        }

        // MD5 is taken before encryption because splitImage rebuilds the key from this checksum
        // and then checks it against the decrypted data.
        mMD5 = convertDepthToMD5(mByteBuffDep);

        if (null == mMD5) {
            Log.e(Log.TAG, "MIMS mergeImages() convertDepthToMD5 error");
            return ErrorMessage.MD5_ERROR;
        }
        // Derive the AES key from the MD5
        try {
            // Same interleaving as in splitImage. Both must stay identical or files can't be read
            // back.
            byte[] myCustomKey = new byte[32];
            for (int i = 0; i < mMD5.length; i++) {
                myCustomKey[i * 2] = mMD5[i];
                myCustomKey[i * 2 + 1] = mMD5[mMD5.length - i - 1];
            }

            mByteBuffDep = doEncrypt(mByteBuffDep, myCustomKey);
            if (mByteBuffDep == null) // encrypt error
            {
                Log.e(Log.TAG, "MIMS mergeImages() encrypt depth error.");

                return ErrorMessage.ENCRYPT_ERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(Log.TAG, "MIMS mergeImages() encrypt depth error.");

            return ErrorMessage.ENCRYPT_ERROR;
        }

        // data output
        try (DataOutputStream output = new DataOutputStream(new FileOutputStream(outputPath))) {
            mBmp.compress(Bitmap.CompressFormat.JPEG, mJPGCompressRate, output);
            Log.d(Log.TAG, "MIMS mergeImages() MACRO_IMAGE_TAG" + MACRO_IMAGE_TAG);
            output.write(MACRO_IMAGE_TAG);
            Log.d(Log.TAG, "MIMS mergeImages() Depth length:" + mByteBuffDep.length);
            // Only the low 16 bits are written; the reader treats them as 0..65535.
            output.writeShort((short) mByteBuffDep.length);
            Log.d(Log.TAG, "MIMS mergeImages() Depth MD5:" + new String(mMD5));
            output.write(mMD5);
            output.write(mByteBuffDep);
            output.writeInt(mDepthWidth);
            output.writeInt(mDepthHeight);
            output.write(MACRO_SIGNATURE);
            output.flush();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();

            Log.e(Log.TAG, "MIMS mergeImages() data output error.");
            return ErrorMessage.DATAOUTPUT_ERROR;
        }

        // The EXIF tag is added after the stream is closed, because ExifInterface works on the
        // finished file at outputPath.
        try {
            mExif = new ExifInterface(outputPath);
            mExif.setAttribute(USER_COMMENT, MACRO_EXIF_TAG);
            mExif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();

            Log.e(Log.TAG, "MIMS splitImage() Invalid EXIF.");

            return ErrorMessage.EXIF_IOEXECEPTION;
        }

        Log.d(Log.TAG, "MIMS mergeImages() -");
        return ErrorMessage.NO_ERROR;
    }

    /**
     * Release depth and image byte array.
     */
    public void releaseBuffer() {

        Log.d(Log.TAG, "MIMS releaseBuffer()");
        mByteBuffAll = null;

        mByteBuffImg = null;

        mByteBuffDep = null;

        mBmp = null;

    }

    /**
     * The buffer length decides how much is read. A shorter file fails with EOFException and gives
     * READFILE_ERROR.
     */
    private static ErrorMessage readFile(String fn, byte[] byteBuffs) {

        Log.d(Log.TAG, "MIMS readFile() filePath: " + fn);
        try (DataInputStream dis = new DataInputStream(new FileInputStream(fn))) {
            dis.readFully(byteBuffs);
            dis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(Log.TAG, "MIMS readFile() FileNotFoundException");

            return ErrorMessage.READFILE_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(Log.TAG, "MIMS readFile() IOException");

            return ErrorMessage.READFILE_ERROR;
        }
        return ErrorMessage.NO_ERROR;
    }

    /**
     * Returns the 16-byte digest, or null for null input or when MD5 is unavailable.
     */
    private byte[] convertDepthToMD5(byte[] depthByteBuff) {

        Log.d(Log.TAG, "MIMS convertDepthToMD5() +");
        if (depthByteBuff == null) {
            Log.e(Log.TAG, "MIMS convertDepthToMD5() buffIn is null");
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(depthByteBuff, 0, depthByteBuff.length);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.d(Log.TAG, "MIMS convertDepthToMD5() -");
        }
        return null;
    }

    /**
     * Failures are only printed; the caller is not told.
     */
    private void saveByteBuffer(byte[] byteBuff, String savePath) {
        try (FileOutputStream fos = new FileOutputStream(savePath)) {
            fos.write(byteBuff);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rotates 90° clockwise over 2-byte samples: sample (row i, col j) moves to row j, col h-1-i
     * of an h-wide buffer. With w=1280 and h=720, (0,0) lands at byte 1438.
     */
    private byte[] rotateBuff(byte[] depBuff, int w, int h) {
        byte[] newBuff = new byte[depBuff.length];

        // w - origin depth width
        // h - origin depth height
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                newBuff[2 * (j * h + (h - i - 1))] = depBuff[2 * (i * w + j)];

                newBuff[2 * (j * h + (h - i - 1)) + 1] = depBuff[2 * (i * w + j) + 1];
            }
        }
        return newBuff;
    }

    /**
     * Returns null for null input. Cipher failures, such as a wrong key or bad padding, are thrown
     * to the caller.
     */
    private byte[] doDecrypt(byte[] data, byte[] customKey) throws Exception {
        if (data == null) {
            Log.e(Log.TAG, "doDecrypt error: data == null.");

            return null;
        }
        if (customKey == null) {
            Log.e(Log.TAG, "doDecrypt error: customKey == null.");

            return null;
        }
        SecretKeySpec skeySpec = new SecretKeySpec(customKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");

        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(data);
    }

    /**
     * Returns null for null input. Cipher failures are thrown to the caller.
     */
    private byte[] doEncrypt(byte[] data, byte[] customKey) throws Exception {
        if (data == null) {
            Log.e(Log.TAG, "doEncrypt error: data == null.");

            return null;
        }
        if (customKey == null) {
            Log.e(Log.TAG, "doEncrypt error: customKey == null.");

            return null;
        }

        SecretKeySpec skeySpec = new SecretKeySpec(customKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(data);
    }

    public byte[] getDepthByteBuffer() {
        return mByteBuffDep;
    }

    public Bitmap getImageBitmap() {
        return mBmp;
    }

    public int getDepthWidth() {
        return mDepthWidth;
    }

    public int getDepthHeight() {
        return mDepthHeight;
    }

    public boolean isMacroImage() {
        return mIsMacroImage;
    }

    public boolean isPortrait() {
        return mIsPortrait;
    }

    /**
     * Static, so it changes the JPEG quality for every instance. Bitmap.compress accepts 0..100.
     */
    public void setJPGCompressRate(int comp) {
        mJPGCompressRate = comp;
    }

    /**
     * When set, splitImage skips the JPEG copy and bitmap decode, and mBmp keeps its previous
     * value.
     */
    public void setDepthOnly(boolean flag) {
        mDepthOnly = flag;
    }

}
