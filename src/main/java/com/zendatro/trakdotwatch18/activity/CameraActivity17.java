/*
 * Shows a full-screen camera preview and takes a JPEG either on a touch-and-release or when a
 * take-photo broadcast arrives, then saves a half-size copy to external storage off the UI thread.
 * It starts and binds the main service so it can pass camera status on through the binder, and it
 * registers one receiver for the take, finish and status actions. The flags takePicture,
 * bPreviewing and destory are shared by the receiver, the touch handler, the surface callbacks and
 * the background save task. The camera is opened in surfaceCreated, previewed from surfaceChanged
 * and released in surfaceDestroyed or onDestroy.
 */
package com.zendatro.trakdotwatch18.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zendatro.trakdotwatch18.R;
import com.zendatro.trakdotwatch18.core.MainService;
import com.zendatro.trakdotwatch18.core.MainServiceBinder;
import com.zendatro.trakdotwatch18.core.Protocol;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraActivity17 extends Activity implements PictureCallback,
		SurfaceHolder.Callback {

	/**
	 * Action that closes the activity and marks it as finishing, so onPause skips its go-back
	 * broadcast.
	 */
	public static final String CAMERA_FINISH = "pan.linktop.camera.action.finish";

	/**
	 * Action that takes a photo without any touch on the screen.
	 */
	public static final String CAMERA_TAKE_PHOTO = "pan.linktop.camera.action.take";

	/**
	 * Sent by onResume and received back by this activity's own receiver, which then asks the
	 * bound service to update the watch.
	 */
	protected static final String MSG_CAMERA = "CAMERA";
	private MainServiceBinder binder;
	/**
	 * Set by a touch-down that starts autofocus; a touch-up only captures while this is true.
	 */
	private boolean bAutoFocus = false;
	/**
	 * False while the save task runs, so touches during that time start neither focus nor capture.
	 */
	private boolean bPreviewing = true;

	/**
	 * File name of the last saved photo, written by the save task and read by
	 * pictureTakenHandler's toast.
	 */
	private String name = "";
	/**
	 * Allows one capture at a time: it is cleared once a capture is requested and set back only in
	 * the save task's finally block.
	 */
	private boolean takePicture = true;
	private boolean takePictureSuccess = true;
	private boolean pause = false;
	protected boolean finish = false;
	private int cameraCurrentlyLocked;
	private Camera cCamera;
	private SurfaceHolder cSurfaceHolder;
	private SoundPool mSoundPool = null;
	private int defaultCameraId;
	private int numberOfCameras;
	private SurfaceView cSurfaceView;
	private ServiceConnection cServiceConnection;
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// onReceive runs on the main thread, so the 500 ms sleep after starting autofocus
			// blocks the UI; the capture sits in finally so it still runs if the sleep is
			// interrupted.
			if (intent.getAction().equals("pan.linktop.camera.action.take") && mCamera != null) {
				mCamera.autoFocus(null);
				if (takePicture) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
						float streamVolumnCurrent = audioManager
								.getStreamVolume(AudioManager.STREAM_MUSIC);
						float streamVolumnMax = audioManager
								.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						// Music volume as a fraction of its maximum, e.g. 0 of 15 gives 0 and no
						// shutter callback is passed, while 5 of 15 gives about 0.33 and an empty
						// callback is passed.
						float volumn = streamVolumnCurrent / streamVolumnMax;
						if (volumn == 0) {
							mShutterCallback = null;
						} else {
							mShutterCallback = new ShutterCallback() {

								@Override
								public void onShutter() {

								}
							};
						}
						mCamera.takePicture(mShutterCallback, null,
								CameraActivity17.this);
					}

					takePicture = false;
				}
			}
			if (intent.getAction().equals("pan.linktop.camera.action.finish")) {
				finish();
				finish = true;
			}
			// binder stays null until onServiceConnected, so status broadcasts that arrive before
			// binding are dropped.
			if (intent.getAction().equals(MSG_CAMERA) && binder != null) {
				binder.updateSmartWatch(Protocol.MSG_CAMERA);
			}
		}

	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, which is why these calls
		// come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_camera);

		mSurfaceView = (SurfaceView) findViewById(R.id.camera_view);
		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Losing the service connection closes the activity; a new connection stores the binder
		// for the receiver.
		cServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				finish();
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				CameraActivity17.this.binder = (MainServiceBinder) binder;
			}
		};
		// The service is started as well as bound, so it keeps running after onStop unbinds; the
		// extra names the activity that started it.
		Intent intent = new Intent(this, MainService.class);
		intent.putExtra("activity", "CAMERA");
		startService(intent);
		bindService(intent, cServiceConnection, Context.BIND_AUTO_CREATE);
		destory = false;
		IntentFilter filter = new IntentFilter();
		filter.addAction(CAMERA_TAKE_PHOTO);
		filter.addAction(CAMERA_FINISH);
		filter.addAction(MSG_CAMERA);
		registerReceiver(receiver, filter);
		Log.e("stop", "-----oncrate------");
		// Counts creations; CountThread sets it back to 0 and onStop copies it into countWhenStop.
		count++;
	}

	@Override
	protected void onDestroy() {
		Log.e("stop", "-----onDE------");
		// The receiver is removed and destory set before release, so later surface callbacks and
		// the save task skip the camera.
		unregisterReceiver(receiver);
		destory = true;
		releaseCamera();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		Log.e("start", "-----onstart------");
		// Rebinds only after onStop has unbound; the first start relies on the bind made in
		// onCreate.
		if (stop) {
			bindService(new Intent(this, MainService.class), cServiceConnection, Context.BIND_AUTO_CREATE);
		}
		stop = false;
		super.onStart();
	}

	private boolean stop;
	private int count = 0;
	private int countWhenStop = 0;

	@Override
	protected void onStop() {
		Log.e("stop", "-----onstop------");
		countWhenStop = count;
		stop = true;
		unbindService(cServiceConnection);
		super.onStop();
	}

	@Override
	protected void onPause() {
		Log.e("stop", "-----onPAU------");
		// Unless closed by the finish broadcast, tells the service that the camera screen went to
		// the background.
		if (!finish) {
			Intent intent = new Intent(
					"com.zendatro.mainservice.action.CAMERAGOBACK");
			sendBroadcast(intent);
		}
		pause = true;
		super.onPause();
	}

	/**
	 * Opens the default camera only when none is held, so repeated surface creation does not open
	 * it twice, and sets JPEG output at quality 80.
	 */
	public void ensureCameraOpen() {
		if (mCamera == null) {
			mCamera = Camera.open();
			Parameters parameters = mCamera.getParameters();
			parameters.setPictureFormat(ImageFormat.JPEG);// 图像格式
			parameters.setJpegQuality(80); // 图像质量
			cameraCurrentlyLocked = defaultCameraId;
			mCamera.setParameters(parameters);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		sendBroadcast(new Intent(MSG_CAMERA));
		pause = false;
		Log.e("resume", "---onResume---");
		Toast.makeText(this, getString(R.string.camera_prompt_start),
				Toast.LENGTH_LONG).show();

	}

	// 触摸事件处理
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		float streamVolumnCurrent = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumnMax = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volumn = streamVolumnCurrent / streamVolumnMax;
		// Down starts autofocus with no callback and arms bAutoFocus, and up captures, so the
		// capture does not wait for focus to finish.
		if (event.getAction() == MotionEvent.ACTION_DOWN && bPreviewing && mCamera != null) {
			mCamera.autoFocus(null); // 自动聚焦
			bAutoFocus = true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP && bPreviewing
				&& bAutoFocus && mCamera != null) {
			if (takePicture) {
				if (volumn == 0) {
					mShutterCallback = null;
				} else {
					mShutterCallback = new ShutterCallback() {

						@Override
						public void onShutter() {

						}
					};
				}
				mCamera.takePicture(mShutterCallback, null, this);
			}
			// Both flags are cleared on every armed touch-up, even when takePicture was already
			// false and nothing was captured.
			bAutoFocus = false;
			takePicture = false;
		}

		return true;
	}

	private ShutterCallback mShutterCallback;
	/**
	 * Created on the main thread, so its toasts run on the UI thread when the save task posts a
	 * message after writing the file.
	 */
	private Handler pictureTakenHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(
					CameraActivity17.this,
					String.format(
							getString(R.string.camera_prompt_save),
							name), Toast.LENGTH_SHORT).show();
			Toast.makeText(CameraActivity17.this,
					getString(R.string.camera_prompt_resume),
					Toast.LENGTH_SHORT).show();
		};
	};
	private boolean destory = false;

	/**
	 * Hands the JPEG bytes to a background task so that decoding and file writing stay off the UI
	 * thread.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		new TakePictureTask().execute(data);
	}

	SurfaceHolder mHolder;
	private Camera mCamera;
	SurfaceView mSurfaceView;
	List<Size> mSupportedPreviewSizes;
	Size mPreviewSize;
	private final String TAG = "Preview";

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Clears destory so that a surface made again after surfaceDestroyed reopens the camera.
		destory = false;
		ensureCameraOpen();
		try {
			if (mCamera != null && !destory) {
				mCamera.setPreviewDisplay(holder);
			}
		} catch (IOException exception) {
			Log.e(TAG, "IOException caused by setPreviewDisplay()",
					exception);
		}

	}

	/**
	 * The null check makes a second call harmless, e.g. onDestroy after surfaceDestroyed has
	 * already released the camera.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		Log.e("Surface View", "Surface View destroy");
		// destory is set before release so a second destroy call or a running save task skips the
		// released camera.
		if (mCamera != null && !destory) {
			destory = true;
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mHolder.getSurface() == null) {
			return;
		}

		// The preview is stopped before the display is reset; an error from stopping a preview
		// that is not running is ignored.
		try {
			if (!destory && mCamera != null) {
				mCamera.stopPreview();
			}
		} catch (Exception e) {
		}

		try {
			if (!destory && mCamera != null) {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
			}

		} catch (Exception e) {
			Log.d(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}

	/**
	 * Resets the creation counter after a short delay.
	 */
	class CountThread extends Thread {

		@Override
		public void run() {
			super.run();
			try {
				Thread.sleep(1200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				count = 0;
			}
		}

	}

	class TakePictureTask extends AsyncTask<byte[], String, String> {
		@Override
		protected String doInBackground(byte[]... params) {
			// Stops the preview and clears all three flags while the photo is being saved.
			if (!destory && mCamera != null) {
				mCamera.stopPreview();
			}
			bPreviewing = false;
			takePicture = false;
			takePictureSuccess = false;
			// This return comes before the try block, so the flags cleared above are not set back
			// on this path.
			if (!Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(CameraActivity17.this,
								getString(R.string.camera_prompt_sdcard),
								Toast.LENGTH_SHORT).show();
					}
				});
				return null;
			}

			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/DCIM/Camera";
			File file1 = new File(path);
			if (!file1.exists()) {
				file1.mkdir();
			}
			// Name is the yyyyMMdd date plus the last six digits of the milliseconds, e.g. millis
			// ending 123456 give IMG_<date>_123456.jpg.
			String time = Long.toString(System.currentTimeMillis());
			Date date = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd",
					Locale.CHINA);
			name = "IMG_" + format.format(date) + "_"
					+ time.substring(time.length() - 6) + ".jpg";
			File file = new File(path + "/" + name);
			try {
				FileOutputStream fos = new FileOutputStream(file);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inDither = false; // Disable Dithering mode
				opts.inPreferredConfig = null; // Let the decoder choose the config
				// A sample size of 2 halves each side, e.g. 3264x2448 decodes to 1632x1224, which
				// is then written as JPEG at quality 80.
				opts.inSampleSize = 2;
				Bitmap b = BitmapFactory
						.decodeStream(new ByteArrayInputStream(params[0]), null,
								opts);

				// 拍下的图像存在data里面，利用BitmapFactory生成位图
				b.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
				bos.close();
				// Registers the new file with the media scanner so gallery apps can list it.
				MediaScannerConnection
						.scanFile(
								getApplicationContext(),
								new String[] { path + "/" + name },
								new String[] { "image/jpeg" }, null);
                b.recycle();
				// Posts the saved toast, then keeps the preview stopped for 500 ms longer.
				pictureTakenHandler.obtainMessage().sendToTarget();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				// Any failure here, including a null bitmap from decodeStream, is printed; the
				// finally block still restarts the preview and re-arms capture.
				e.printStackTrace();
			} finally {

				if (!destory && mCamera != null) {
					mCamera.startPreview();
				}
				takePicture = true;
				takePictureSuccess = true;
				bPreviewing = true;
			}
			return null;
		}
	}
}
