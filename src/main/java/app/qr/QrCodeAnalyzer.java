package app.qr;

import android.os.SystemClock;

import androidx.camera.core.ImageProxy;

import com.garratro.billet.clientv2.control.GraphicOverlay;
import com.google.zxing.Result;

import java.util.regex.Pattern;

import scanner.FrameDecoder;

/**
 * Reads QR codes from camera frames and hands on the first one whose text, less one of the known
 * prefixes, matches the pattern. A code that does not match is marked with the bad label and the
 * frames of the next pauseMs milliseconds are skipped.
 */
public class QrCodeAnalyzer {

    public interface QrCodeListener {
        void onCodeScanned(String productCode);
    }

    private final QrCodeListener listener;
    private final Pattern pattern;
    private final String[] prefixes;
    private final String badLabel;
    private final int pauseMs;
    private final FrameDecoder decoder = new FrameDecoder();
    private long pausedUntil;
    private boolean done;

    public QrCodeAnalyzer(QrCodeListener listener, String regex, String[] prefixes, String badLabel, int pauseMs) {
        this.listener = listener;
        this.pattern = Pattern.compile(regex);
        this.prefixes = prefixes == null ? new String[0] : prefixes;
        this.badLabel = badLabel;
        this.pauseMs = pauseMs;
    }

    public void process(ImageProxy image, GraphicOverlay overlay) {
        try {
            if (done || SystemClock.uptimeMillis() < pausedUntil) {
                return;
            }
            Result result = decoder.decode(image);
            if (result == null) {
                overlay.clear();
                return;
            }
            String code = withoutPrefix(result.getText().trim());
            if (pattern.matcher(code).matches()) {
                overlay.show(FrameDecoder.area(result), code, true);
                done = true;
                listener.onCodeScanned(code);
            } else {
                overlay.show(FrameDecoder.area(result), badLabel, false);
                pausedUntil = SystemClock.uptimeMillis() + pauseMs;
            }
        } finally {
            image.close();
        }
    }

    private String withoutPrefix(String text) {
        for (String prefix : prefixes) {
            if (prefix != null && !prefix.isEmpty() && text.startsWith(prefix)) {
                return text.substring(prefix.length());
            }
        }
        return text;
    }
}
