/*
 * Decodes a bitmap into barcode text with ZXing and returns an RxJava Single that does the work on
 * the io scheduler. decode copies the pixels into a luminance source and runs decodeImpl up to
 * three times: on the image as it is, on its inverted luminance, and, when supported, on the image
 * turned a quarter turn counterclockwise. Each decodeImpl call tries a hybrid binarizer and then a
 * global histogram one, and returns null when both fail. The first result that is not null is
 * emitted as text; if there is none, a QrDecodeException goes to onError.
 */
package com.selnonor.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class QrCodeDecoder {
    private static final String TAG = "QrCodeDecoder";
    /**
     * Hint sets shared by all callers: ALL_FORMAT_HINTS allows every listed format and
     * QR_CODE_HINTS only QR codes, and both ask for TRY_HARDER and UTF-8 text.
     */
    public static final Map<DecodeHintType, Object> ALL_FORMAT_HINTS = new EnumMap<>(DecodeHintType.class);
    public static final Map<DecodeHintType, Object> QR_CODE_HINTS = new EnumMap<>(DecodeHintType.class);
    static {
        List<BarcodeFormat> allFormats = new ArrayList<>();
        allFormats.add(BarcodeFormat.AZTEC);
        allFormats.add(BarcodeFormat.CODABAR);
        allFormats.add(BarcodeFormat.CODE_39);
        allFormats.add(BarcodeFormat.CODE_93);
        allFormats.add(BarcodeFormat.CODE_128);
        allFormats.add(BarcodeFormat.DATA_MATRIX);
        allFormats.add(BarcodeFormat.EAN_8);
        allFormats.add(BarcodeFormat.EAN_13);
        allFormats.add(BarcodeFormat.ITF);
        allFormats.add(BarcodeFormat.MAXICODE);
        allFormats.add(BarcodeFormat.PDF_417);
        allFormats.add(BarcodeFormat.QR_CODE);
        allFormats.add(BarcodeFormat.RSS_14);
        allFormats.add(BarcodeFormat.RSS_EXPANDED);
        allFormats.add(BarcodeFormat.UPC_A);
        allFormats.add(BarcodeFormat.UPC_E);
        allFormats.add(BarcodeFormat.UPC_EAN_EXTENSION);
        ALL_FORMAT_HINTS.put(DecodeHintType.POSSIBLE_FORMATS, allFormats);
        ALL_FORMAT_HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        ALL_FORMAT_HINTS.put(DecodeHintType.CHARACTER_SET, "UTF-8");

        QR_CODE_HINTS.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE));
        QR_CODE_HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        QR_CODE_HINTS.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    }

    private QrCodeDecoder() {
    }

    public static Single<String> decode(Bitmap bitmap) {
        return Single.<String>create(subscriber -> {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Log.i(TAG, String.format("decode: %d, %d", width, height));
            // Holds one ARGB int per pixel with a row stride of width, so a 640x480 bitmap needs
            // 307,200 ints.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            // 用于尝试解析二维码
            MultiFormatReader reader = new MultiFormatReader();
            // Only QR codes are looked for, and decodeWithState in decodeImpl reuses these hints
            // on every attempt.
            reader.setHints(QR_CODE_HINTS);
            Result result;
            try {
                result = decodeImpl(reader, source);
                if (result == null) {
                    Log.i(TAG, "decode: 失败，反转后重试");
                    result = decodeImpl(reader, source.invert());
                }
                // The rotation is applied to the original, non-inverted source.
                if (result == null && source.isRotateSupported()) {
                    Log.i(TAG, "decode: 失败，旋转后尝试");
                    source = source.rotateCounterClockwise();
                    result = decodeImpl(reader, source);
                    Log.d(TAG, "decode: " + result);
                }
            } finally {
                // reset clears the reader's per-decode state whether or not an attempt threw.
                reader.reset();
            }
            if (result == null) {
                subscriber.onError(new QrDecodeException("二维码图片解析失败"));
            } else {
                subscriber.onSuccess(result.getText());
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * A failed decode throws, for example NotFoundException, so the catch is how the second
     * binarizer gets tried. An exception from that second try is logged, and null is returned.
     */
    private static Result decodeImpl(MultiFormatReader reader, LuminanceSource source) {
        Result result = null;
        try {
            // 0 次尝试
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            try {
                // 1 次尝试
                Log.e(TAG, "decodeImpl: 再次尝试", e);
                result = reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
            } catch (Exception e1) {
                Log.w(TAG, "decodeImpl: ", e1);
            }
        }
        return result;
    }

    /**
     * This error is emitted when no attempt finds a code; its constructor is package-private, so
     * only this package creates it.
     */
    public static class QrDecodeException extends RuntimeException {
        QrDecodeException(String msg) {
            super(msg);
        }
    }

}
