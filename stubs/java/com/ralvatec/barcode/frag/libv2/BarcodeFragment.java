// Stand-in for the barcode fragment library (not served by any registry): shows the camera preview,
// decodes its NV21 frames with ZXing on a decode thread and hands the first QR code found to its handler.
package com.ralvatec.barcode.frag.libv2;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Opens the camera on resume and shows its preview on a SurfaceView once the surface exists.
 * Preview frames go one at a time to a decode thread, which runs a QR reader over the frame's
 * luminance and posts success or failure back to the main-thread handler. A failure re-arms the
 * next frame, and a success goes to the registered scan result handler while the camera is open.
 */
public class BarcodeFragment extends Fragment
	implements SurfaceHolder.Callback, Camera.PreviewCallback, Handler.Callback {

	// Main-thread messages come here; decode messages go to decodeHandler on the decode thread.
	private final Handler handler = new Handler(this);
	private final QRCodeReader reader = new QRCodeReader();
	private IScanResultHandler scanResultHandler;
	private Handler decodeHandler;
	private Camera camera;
	private Camera.Size size;
	private SurfaceHolder holder;
	private boolean wantFrame;

	public void setScanResultHandler(IScanResultHandler scanResultHandler) {
		this.scanResultHandler = scanResultHandler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SurfaceView view = new SurfaceView(getActivity());
		view.getHolder().addCallback(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		HandlerThread thread = new HandlerThread("decode");
		thread.start();
		decodeHandler = new Handler(thread.getLooper(), this);
		camera = Camera.open();
		size = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		handler.sendEmptyMessage(IDS.id.restart_preview);
	}

	@Override
	public void onPause() {
		handler.removeCallbacksAndMessages(null);
		decodeHandler.sendEmptyMessage(IDS.id.quit);
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.holder = null;
	}

	private void startPreview() {
		if (camera == null || holder == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			camera.stopPreview();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// One frame at a time: the next goes to decoding only after this one failed.
		if (wantFrame) {
			wantFrame = false;
			decodeHandler.obtainMessage(IDS.id.decode, size.width, size.height, data).sendToTarget();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case IDS.id.restart_preview:
			startPreview();
			wantFrame = true;
			break;
		case IDS.id.decode:
			Result result = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
			handler.obtainMessage(result == null ? IDS.id.decode_failed : IDS.id.decode_succeeded,
					result).sendToTarget();
			break;
		case IDS.id.decode_failed:
			wantFrame = camera != null;
			break;
		case IDS.id.decode_succeeded:
			if (camera != null && scanResultHandler != null) {
				scanResultHandler.scanResult(new ScanResult((Result) msg.obj));
			}
			break;
		case IDS.id.quit:
			Looper.myLooper().quit();
			break;
		default:
			return false;
		}
		return true;
	}

	private Result decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source =
				new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			return reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

}
