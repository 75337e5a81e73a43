/*
 * Reports itself supported, ready and available, never capturing and never needing calibration,
 * and returns zero, true or empty arrays from most status, capture and export calls. Only
 * captureSingle does real work: it builds an all-black image at the fixed 300×400 size, has native
 * code fill a 384-byte template, and passes both to the listener on the calling thread. That
 * listener's answer becomes the capture result.
 */
package com.norlezo.devices;

import app.develop.CaptureListener;

import android.graphics.Bitmap;

import com.norlezo.IBioMiniDevice;
import com.norlezo.android.BioMiniJniTest;

public class BioMiniFake extends BioMiniBase {
	@Override
	public boolean isSupported() {
		return true;
	}
	@Override
	public boolean isReady() {
		return true;
	}
	@Override
	public boolean isAvailable() {
		return true;
	}
	@Override
	public boolean isCapturing() {
		return false;
	}
	@Override
	public boolean needsCalibration() {
		return false;
	}
	@Override
	public int getSensorStatus(int nFlags) {
		return 0;
	}
	@Override
	public int getLastError() {
		return 0;
	}
	@Override
	public void reset() {
	}
	@Override
	public int abortCapturing() {
		return 0;
	}
	@Override
	public int startCapturing(IBioMiniDevice.CaptureOption option, CaptureListener listener) {
		return 0;
	}
	@Override
	public int captureAuto(IBioMiniDevice.CaptureOption option, CaptureListener listener) {
		return 0;
	}
	@Override
	public byte[] getCapturedBuffer(IBioMiniDevice.ImageOptions option) {
		return new byte[0];
	}
	@Override
	public boolean clearCaptureImageBuffer() {
		return true;
	}

	/**
	 * Together with getImageHeight this fixes the size of the buffer captureSingle builds: 300 ×
	 * 400 = 120000 bytes.
	 */
	@Override
	public int getImageWidth() {
		return 300;
	}
	@Override
	public int getImageHeight() {
		return 400;
	}


	@Override
	public byte[] getCaptureImageAs19794_4() {
		return new byte[0];
	}
	@Override
	public byte[] getCaptureImageAsRAW_8() {
		return new byte[0];
	}
	@Override
	public int getLfdScoreFromImageFile(byte[] image) {
		return 0;
	}
	@Override
	public void release() {
	}
	@Override
	public boolean captureSingle(IBioMiniDevice.CaptureOption option, CaptureListener listener, boolean asyncMode) {
		// A new byte array is all zeros, so the bitmap handed to the listener is solid black.
		byte[] rawImage = new byte[getImageWidth()*getImageHeight()];
		byte [] tmplBuffer = new byte[384];
		int [] tmplSize = new int[1];
		Bitmap bm = util.toBitmap(rawImage,getImageWidth(),getImageHeight());
		// The buffer is passed with its 384-byte capacity; the size the native call writes into
		// tmplSize is never read.
		BioMiniJniTest.CreateDummyTemplate(tmplBuffer, tmplSize, 384);
		// Stored before the listener runs, so code reached from the callback already sees this
		// option.
		this.currentCaptureOption = option;
		// The listener's return value is the capture result. The template is always the full
		// 384-byte buffer, typed NORLEZO.
		return listener.onCaptureEx(this, option, bm, new IBioMiniDevice.TemplateData(tmplBuffer,IBioMiniDevice.TemplateType.NORLEZO,0) , new IBioMiniDevice.FingerState(true) );
	}
}
