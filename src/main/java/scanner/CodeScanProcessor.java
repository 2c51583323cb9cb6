/*
 * Reads card numbers from camera frames (CameraTagDialog): a printed code whose text is a number of
 * the expected length (numberLength; 0 takes any text) is outlined with the "good" label and handed
 * to the listener once; any other code is outlined with the "bad" label. Every frame is closed
 * after it is read.
 */
package scanner;

import androidx.camera.core.ImageProxy;

import com.garratro.billet.clientv2.control.GraphicOverlay;
import com.google.zxing.Result;

public class CodeScanProcessor {

    public interface ReadCodeListener {
        void onCodeScanned(String codeText);
    }

    private final int numberLength;
    private final ReadCodeListener listener;
    private final String goodLabel;
    private final String badLabel;
    private final FrameDecoder decoder = new FrameDecoder();
    private boolean done;

    public CodeScanProcessor(int numberLength, ReadCodeListener listener, String goodLabel, String badLabel) {
        this.numberLength = numberLength;
        this.listener = listener;
        this.goodLabel = goodLabel;
        this.badLabel = badLabel;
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
            String text = result.getText().trim();
            boolean good = numberLength <= 0 || text.matches("\\d{" + numberLength + "}");
            overlay.show(FrameDecoder.area(result), good ? goodLabel : badLabel, good);
            if (good) {
                done = true;
                listener.onCodeScanned(text);
            }
        } finally {
            image.close();
        }
    }
}
