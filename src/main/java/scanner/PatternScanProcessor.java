/*
 * Looks in camera frames for a value matching a pattern (PatternCameraTagDialog, card numbers
 * printed as digit groups). The frames are read with the code reader (FrameDecoder); the first
 * read text that contains a match of the pattern is handed to the listener once. Every frame is
 * closed after it is read.
 */
package scanner;

import androidx.camera.core.ImageProxy;

import com.garratro.billet.clientv2.control.GraphicOverlay;
import com.google.zxing.Result;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternScanProcessor {

    public interface ReadCodeListener {
        void onQrScanned(String value);
    }

    private final ReadCodeListener listener;
    private final Pattern pattern;
    private final FrameDecoder decoder = new FrameDecoder();
    private boolean done;

    public PatternScanProcessor(ReadCodeListener listener, String regex) {
        this.listener = listener;
        this.pattern = Pattern.compile(regex);
    }

    public void process(ImageProxy image, GraphicOverlay overlay) {
        try {
            if (done) {
                return;
            }
            Result result = decoder.decode(image);
            if (result == null) {
                overlay.clear();
                return;
            }
            Matcher m = pattern.matcher(result.getText());
            boolean found = m.find();
            overlay.show(FrameDecoder.area(result), found ? m.group() : result.getText(), found);
            if (found) {
                done = true;
                listener.onQrScanned(m.group());
            }
        } finally {
            image.close();
        }
    }
}
