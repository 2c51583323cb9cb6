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
import android.os.Build;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.util.TypedValue;
import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;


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

    private static final long FADE_DURATION_MS = 200;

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

    /**
     * Opens a date picker on the given day (today when null); the listener gets the chosen day.
     */
    public static void showDatePicker(Activity activity, Date date, android.app.DatePickerDialog.OnDateSetListener listener) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        new android.app.DatePickerDialog(activity, listener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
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

    public static void logError(String message) {
        Log.e(TAG, message);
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

    /** The screen's size in pixels, as a rect from (0, 0). */
    public static android.graphics.Rect getScreenRect(Context context) {
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new android.graphics.Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    // ----- views

    /**
     * Fades the view in to VISIBLE, or out and then to the given INVISIBLE or GONE state. A view
     * that is not visible yet starts the fade-in from transparent.
     */
    public static void fadeToVisibility(View view, int visibility) {
        view.animate().cancel();
        if (visibility == View.VISIBLE) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            view.animate().alpha(1f).setDuration(FADE_DURATION_MS);
        } else {
            view.animate().alpha(0f).setDuration(FADE_DURATION_MS)
                    .withEndAction(() -> view.setVisibility(visibility));
        }
    }

    /**
     * The colour with its alpha channel replaced by the given value (0-255).
     */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** The text with its digits 0-9 written as Arabic-Indic digits. */
    public static String latinToArabicDigits(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            sb.append(c >= '0' && c <= '9' ? (char) ('\u0660' + (c - '0')) : c);
        }
        return sb.toString();
    }

    /**
     * Short haptic feedback; devices without a vibrator ignore it.
     */
    public static void vibrateForDuration(Context context, long millis) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(millis);
        }
    }

    /**
     * Vibrates in the given pattern (off/on durations in ms, not repeated); devices without a
     * vibrator ignore it.
     */
    public static void vibrate(Context context, long[] pattern) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }

    /**
     * Like fadeToVisibility with a linear fade; the end action (may be null) runs when it is done.
     */
    public static void fadeToVisibilityLinear(View view, int visibility, Runnable endAction) {
        view.animate().cancel();
        if (visibility == View.VISIBLE && view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(visibility == View.VISIBLE ? 1f : 0f).setDuration(FADE_DURATION_MS)
                .setInterpolator(new android.view.animation.LinearInterpolator())
                .withEndAction(() -> {
                    view.setVisibility(visibility);
                    if (endAction != null) {
                        endAction.run();
                    }
                });
    }

    /**
     * A black-on-white QR code of the text, size by size pixels.
     */
    public static Bitmap createQrCode(String text, int size) {
        try {
            com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
                    .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (com.google.zxing.WriterException | IllegalArgumentException e) {
            throw new qr.QrGenerationException(e.getMessage(), e);
        }
    }

    /**
     * Decodes an image from the app's assets; null when it is missing or not an image.
     */
    public static Bitmap loadBitmapFromAssets(Context context, String path) {
        InputStream stream = null;
        try {
            stream = context.getAssets().open(path);
            return android.graphics.BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(stream);
        }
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

    // ----- input

    /**
     * Hides the soft keyboard that the view's window shows; a null view is ignored.
     */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True for a non-empty text of the form name@domain.tld.
     */
    public static boolean isValidEmail(String text) {
        return text != null && android.util.Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * Puts a line under the whole text of the view.
     */
    public static void underlineText(TextView view) {
        view.setPaintFlags(view.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * A login typed as text: letters, digits, dots, dashes, underscores and at signs, at least
     * three characters.
     */
    public static boolean isValidAlphaNumber(String text) {
        return text != null && text.matches("[A-Za-z0-9._@-]{3,}");
    }

    /**
     * Sets the visibility on the main thread, so timer threads can call it; a null view is ignored.
     */
    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            runOnMainThread(() -> view.setVisibility(visibility));
        }
    }

    /**
     * Colours the status bar of the activity's window.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (activity.getWindow() != null) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /**
     * A dialog with a title, a message, one confirm button that runs the action and a cancel
     * button.
     */
    public static void showAlertDialog(Context context, String title, String message, String confirm, int iconRes,
                                       Runnable onConfirm) {
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(iconRes)
                .setPositiveButton(confirm, (dialog, which) -> onConfirm.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A dialog with a title, a message, a confirm button that runs onConfirm and a cancel button
     * that runs onCancel (either action may be null).
     */
    public static void showConfirmDialog(Context context, String title, String message, String confirm, int iconRes,
                                         Runnable onConfirm, Runnable onCancel) {
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(iconRes)
                .setPositiveButton(confirm, (dialog, which) -> {
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (onCancel != null) {
                        onCancel.run();
                    }
                })
                .show();
    }

    /**
     * The text cut into pieces of the given length, the last one possibly shorter; empty for a
     * null or empty text.
     */
    public static java.util.List<String> splitIntoChunks(String text, int size) {
        java.util.List<String> chunks = new java.util.ArrayList<>();
        if (text == null) {
            return chunks;
        }
        for (int i = 0; i < text.length(); i += size) {
            chunks.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        return chunks;
    }

    /**
     * The parcel bytes of the object, for keeping it in a Bundle as a byte array.
     */
    public static byte[] parcelToBytes(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Rebuilds an object from bytes written by parcelToBytes; null bytes give null.
     */
    public static <T> T bytesToParcelable(byte[] bytes, Parcelable.Creator<T> creator) {
        if (bytes == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    // ----- device checks

    /**
     * True when the installed app is a debuggable build, as a repackaged copy usually is.
     */
    public static boolean isAppTampered() {
        Context context = com.garratro.billet.commonlib.App.getContext();
        return (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True for a build made with test keys or an su binary on the path.
     */
    public static boolean isRooted() {
        String tags = android.os.Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(":")) {
                if (new java.io.File(dir, "su").exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when a Frida agent library is mapped into this process.
     */
    public static boolean isFridaInMemoryMaps() {
        return fileContains("/proc/self/maps", "frida") || fileContains("/proc/self/maps", "gum-js-loop");
    }

    /**
     * True when a Frida server app is installed.
     */
    public static boolean hasFridaPackage(android.content.pm.PackageManager pm) {
        for (String name : new String[]{"re.frida.server", "com.frida.server"}) {
            try {
                pm.getPackageInfo(name, 0);
                return true;
            } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }

    /**
     * True when a process named like frida-server runs, or its default port answers.
     */
    public static boolean hasFridaProcess() {
        java.io.File[] procs = new java.io.File("/proc").listFiles();
        if (procs != null) {
            for (java.io.File proc : procs) {
                if (proc.getName().matches("\\d+") && fileContains(proc.getPath() + "/cmdline", "frida")) {
                    return true;
                }
            }
        }
        return isFridaPortOpen();
    }

    /**
     * True when frida-server was copied to one of the usual places.
     */
    public static boolean hasFridaFiles() {
        for (String path : new String[]{"/data/local/tmp/frida-server", "/data/local/tmp/re.frida.server", "/system/bin/frida-server"}) {
            if (new java.io.File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean fileContains(String path, String needle) {
        try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(needle)) {
                    return true;
                }
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        return false;
    }

    /** Upper-case hex of the bytes, two digits each: {0x0A, 0xFF} gives "0AFF". */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02X", b));
        }
        return hex.toString();
    }

    /** A card number of 12 to 19 digits that passes the Luhn check. */
    public static boolean isValidCardNumber(String number) {
        if (number == null || !number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean second = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (second) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            second = !second;
        }
        return sum % 10 == 0;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Sleeps for the given milliseconds; an interrupt ends the wait early and is kept. */
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** PendingIntent flags: the given ones, made mutable on Android 12+ so NFC and widgets can fill in extras. */
    public static int combineFlags(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | android.app.PendingIntent.FLAG_MUTABLE : flags;
    }

    public static int combineFlags() {
        return combineFlags(0);
    }

    /** The page the payment provider returns to after a passed 3-D Secure check, on the app's server. */
    public static String getSuccessUrl() {
        return com.garratro.billet.commonlib.model.settings.SettingsManager.getInstance().getHostUrl() + "/payment/success";
    }

    /** The page the payment provider returns to after a failed or cancelled payment. */
    public static String getFailUrl() {
        return com.garratro.billet.commonlib.model.settings.SettingsManager.getInstance().getHostUrl() + "/payment/fail";
    }

    public static boolean isSuccessUrl(String url) {
        return url != null && url.startsWith(getSuccessUrl());
    }

    public static boolean isFailUrl(String url) {
        return url != null && url.startsWith(getFailUrl());
    }
}
