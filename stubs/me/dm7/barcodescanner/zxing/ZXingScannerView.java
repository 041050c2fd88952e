// Stand-in for the barcode scanner view library. The library is on Maven Central (me.dm7.barcodescanner:zxing:1.9.8,
// an aar), but its view needs a camera, which is a device, and the tests hand the app a scanned code through this
// view's resultHandler. So it stays a plain view: startCamera/stopCamera only mark it running.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.zxing.Result;

public class ZXingScannerView extends FrameLayout {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public ResultHandler resultHandler;
    public boolean cameraRunning;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    public void startCamera() {
        cameraRunning = true;
    }

    public void stopCamera() {
        cameraRunning = false;
    }
}
