/*
 * Works as a short-lived screen that shoots without showing any preview. On Android 6.0 and later,
 * onCreate first asks for the camera permission and continues in onRequestPermissionsResult;
 * otherwise it goes straight to takePicture. takePicture opens the camera and starts a preview
 * into an off-screen SurfaceTexture, then hands the JPEG data to onPictureTaken, which decodes it,
 * scales it and finishes. Every failure ends in cancel, and releaseCamera runs after the shot, on
 * errors and once more in onDestroy.
 */
package jp.calrarel.SecurityBrowserForCloud.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;

/**
 * 顔認証用の写真撮影。フロントカメラで1枚撮影し、縮小した Bitmap を "BitmapImage" で返す。
 * フロントカメラがない・権限がない・撮影できない場合は RESULT_CANCELED。
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends Activity {

	private static final int PERMISSION_REQUEST_CODE = 1;
	/** 返す画像の長辺(px) */
	private static final int MAX_SIZE = 320;

	private Camera mCamera;
	private SurfaceTexture mTexture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
		} else {
			takePicture();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// An empty grantResults array, as when the request is interrupted, is treated as a
			// refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				takePicture();
			} else {
				cancel();
			}
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void takePicture() {
		int cameraId = -1;
		Camera.CameraInfo ci = new Camera.CameraInfo();
		// The loop stops at the first front-facing camera; cameraId stays -1 when there is none.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, ci);
			if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
				break;
			}
		}
		if (cameraId == -1) {
			cancel();
			return;
		}
		try {
			mCamera = Camera.open(cameraId);
			// 画面に出さないプレビュー先
			mTexture = new SurfaceTexture(0);
			mCamera.setPreviewTexture(mTexture);
			mCamera.startPreview();
			// The result arrives later in onPictureTaken, and the activity stays open until then.
			mCamera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					Bitmap picture = null;
					if (data != null) {
						picture = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
					// The camera is released before scaling and returning, and also when decoding
					// fails.
					releaseCamera();
					if (picture == null) {
						cancel();
						return;
					}
					Intent result = new Intent();
					result.putExtra("BitmapImage", scale(picture));
					setResult(RESULT_OK, result);
					finish();
				}
			});
		} catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
			releaseCamera();
			cancel();
		}
	}

	// 長辺を MAX_SIZE 以下に縮小
	private Bitmap scale(Bitmap picture) {
		int width = picture.getWidth();
		int height = picture.getHeight();
		int longer = Math.max(width, height);
		if (longer <= MAX_SIZE) {
			return picture;
		}
		// Both sides are scaled by MAX_SIZE over the longer side with integer division: 640x480
		// gives 320x240, and 1000x333 gives 320x106.
		return Bitmap.createScaledBitmap(picture, width * MAX_SIZE / longer, height * MAX_SIZE / longer, true);
	}

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Fields are set to null after release, so a second call, such as from onDestroy after the
	 * callback, does nothing.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		if (mTexture != null) {
			mTexture.release();
			mTexture = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseCamera();
	}
}
