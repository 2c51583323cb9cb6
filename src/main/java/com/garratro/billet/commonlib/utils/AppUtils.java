/*
 * Static helpers shared by the whole app: posting work to the main thread, unit conversion,
 * logging, byte and char conversions that wipe their sources, digit and phone-number handling,
 * bitmaps, dates, raw resources and a few environment checks. ViewUtils extends this class, so the
 * same helpers answer under both names.
 */
package com.garratro.billet.commonlib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    private static final String TAG = "billet";

    /**
     * The port frida-server listens on unless told otherwise.
     */
    private static final int FRIDA_DEFAULT_PORT = 27042;

    protected AppUtils() {
    }

    // ----- threads

    /**
     * Always posts, so the runnable runs after the current main-thread work even when called on
     * the main thread.
     */
    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void postDelayedOnMain(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    // ----- logging

    /**
     * Debug line on standard output (logcat tag System.out).
     */
    public static void debugPrint(String message) {
        System.out.println(message);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    // ----- units

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int spToPx(Context context, int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }

    // ----- bytes and chars

    public static boolean isNullOrEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    /**
     * Decodes UTF-8 without making a String, so the result can be wiped by the caller. With wipe
     * true the source bytes are zeroed afterwards.
     */
    public static char[] utf8BytesToChars(byte[] bytes, boolean wipe) {
        CharBuffer buffer = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
        char[] chars = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        Arrays.fill(buffer.array(), '\0');
        if (wipe) {
            Arrays.fill(bytes, (byte) 0);
        }
        return chars;
    }

    /**
     * Encodes the builder's text as UTF-8. With wipe true the builder is overwritten and emptied.
     */
    public static byte[] builderToBytes(StringBuilder builder, boolean wipe) {
        char[] chars = new char[builder.length()];
        builder.getChars(0, chars.length, chars, 0);
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        byte[] bytes = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        Arrays.fill(buffer.array(), (byte) 0);
        Arrays.fill(chars, '\0');
        if (wipe) {
            for (int i = 0; i < builder.length(); i++) {
                builder.setCharAt(i, '\0');
            }
            builder.setLength(0);
        }
        return bytes;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignore) {
        }
    }

    // ----- text

    /**
     * Keeps only the characters 0-9; null gives "".
     */
    public static String extractDigits(CharSequence text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Shows a login made of a phone number in international form, e.g. "966501234567" as
     * "+966 50 123 4567". A login with letters, or one that does not format, comes back as given.
     */
    public static String formatPhoneNumber(Context context, String number) {
        if (number == null) {
            return "";
        }
        String digits = extractDigits(number);
        if (digits.isEmpty() || number.matches(".*[A-Za-z].*")) {
            return number;
        }
        String formatted = PhoneNumberUtils.formatNumber("+" + digits, Locale.getDefault().getCountry());
        return formatted != null ? formatted : "+" + digits;
    }

    // ----- resources

    /**
     * The whole raw resource as UTF-8 text, or null when it cannot be read.
     */
    public static String readRawResource(Context context, int resId) {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(resId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logException(e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    // ----- bitmaps

    /**
     * A new bitmap of the same size with corners rounded to the radius in pixels; the source is
     * left as it is.
     */
    public static Bitmap toRoundedBitmap(Bitmap source, int radiusPx) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()),
                radiusPx, radiusPx, paint);
        return output;
    }

    // ----- dates

    /**
     * 00:00:00.000 of the date's day when start is true, otherwise 23:59:59.999, in the default
     * time zone.
     */
    public static Date startOrEndOfDay(Date date, boolean start) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (start) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
        }
        return calendar.getTime();
    }

    // ----- environment

    /**
     * TRUE or FALSE from the active network, or null when connectivity cannot be queried.
     */
    public static Boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return null;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when something accepts connections on frida-server's default port on this device.
     */
    public static boolean isFridaPortOpen() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", FRIDA_DEFAULT_PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
