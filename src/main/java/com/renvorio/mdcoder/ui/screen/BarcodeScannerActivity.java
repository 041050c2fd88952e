/*
 * Shows a ZXing camera scanner inside the layout's content frame. The camera starts in onResume
 * and stops in onPause. The first decoded barcode's text is stored through
 * ActivityDataManager.setSelectedValue, the scan-OK result code is set, and the screen finishes.
 */
package com.renvorio.mdcoder.ui.screen;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeScannerActivity extends MDCoderBaseScreen implements ZXingScannerView.ResultHandler {

	public ViewGroup contentFrame;
	public ZXingScannerView scannerView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    LayoutInflater inflator = LayoutInflater.from(this);
		View topContentView = inflator.inflate(R.layout.barcode_scanner_activity, 
			null);
		this.setContentView(topContentView);
    	setTitle("Patient Barcode Scanner");
    	
    	contentFrame = (ViewGroup) topContentView.findViewById(R.id.content_frame);
        // The scanner view is created in code and added to the frame, not declared in the layout.
        scannerView = new ZXingScannerView(this);
    	
        contentFrame.addView(scannerView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the camera fails to start, the exception is only printed and the screen stays open
		// without scanning.
		try {
		    scannerView.setResultHandler(this);
		    scannerView.startCamera();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			scannerView.stopCamera();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleResult(Result rawResult) {
        Log.i("BarcodeResult", rawResult.getText().toString());
        // The caller reads the scanned text from ActivityDataManager after receiving the result
        // code.
        ActivityDataManager.setSelectedValue(rawResult.getText().toString());
        setResult(ActivityDataManager.RESULT_CODE_SCAN_BARCODE_OK);
        finish();
	}
}
