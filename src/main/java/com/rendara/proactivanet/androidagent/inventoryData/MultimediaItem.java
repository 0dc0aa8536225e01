/*
 * Builds a Multimedia inventory node with two child lists: a Video list with one Device entry for
 * the built-in screen, and a Cameras list with one Camera entry per camera that opens. fillItems
 * checks the camera permission first. Only when it is granted do fillVideo and then fillCameras
 * run. Either way the node gets its children or an error before complete() closes it. Each child
 * list is hashed with calculateMD5 after its entries are added and is then attached to this node,
 * even when filling failed part way and recorded an error.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemList;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;

import java.util.List;

public class MultimediaItem extends InventoryItemList {

	public static final String	MULTIMEDIA_TAG		= "Multimedia";

	public static final String	DEVICE_TAG			= "Device";

	protected static final String	DEVICE_NAME_ATT		= "name";
	protected static final String	DEVICE_RESOLUTION_ATT	= "resolution";
	protected static final String	DEVICE_SIZE_ATT			= "physicalSize";
	protected static final String	DEVICE_APROX_SIZE_ATT	= "physicalSizeAprox";
	protected static final String	DEVICE_REFRESH_ATT		= "refreshRate";
	protected static final String	DEVICE_DENSITY_ATT		= "density";
	protected static final String	DEVICE_DENSITYX_ATT		= "densityX";
	protected static final String	DEVICE_DENSITYY_ATT		= "densityY";
	
	public static final String	VIDEO_TAG			= "Video";
	
	public static final String	CAMERAS_TAG			= "Cameras";
	
	public static final String	CAMERA_TAG			= "Camera";
	
	protected static final String	CAMERA_CAPTION_ATT	= "caption";
	protected static final String	CAMERA_RESOLUTION_ATT	= "resolution";
	protected static final String	CAMERA_FLASH_ATT		= "flash";
	protected static final String	CAMERA_FOCAL_ATT		= "focalLength";
	
	/**
	 * Holds the camera that fillCameras has open; it is released and set back to null before the
	 * loop opens the next camera index.
	 */
	protected Camera mCamera;

	/**
	 * <p>
	 * Constructor de la clase MultimediaItem.
	 * </p>
	 *
	 * @param context Contexto de aplicación.
	 * @param errors recoge los errores de la clase generadora del item
	 * @param listener recoge el {@link InventoryItemListener} que recibe las acciones
	 *            del item de {@link InventoryItem}
	 */
	public MultimediaItem( Context context, InventoryErrors errors,
			InventoryItemListener listener ) {
		super( context, MULTIMEDIA_TAG, errors );
		this.setListener( listener );
	}

	@Override
	protected void fillItems() {
		int result = ContextCompat.checkSelfPermission(mContext,Manifest.permission.CAMERA);
		// A denied CAMERA permission skips the display metrics too, so this node then carries only
		// the error and no child lists.
		if (result == PackageManager.PERMISSION_GRANTED){
			fillVideo();
			fillCameras();
		}else{
			addError("Permiso de cámara no concedido");
		}
		// Runs on both branches, so listeners are notified whether or not any data was gathered.
		super.complete();
	}

	protected void fillVideo(){
		InventoryItemList ivideo = new InventoryItemList(mContext, VIDEO_TAG, mErrorList);

		InventoryItem idevice = new InventoryItem(mContext, DEVICE_TAG, mErrorList);

		try {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);

			Display d = wm.getDefaultDisplay();
			try {
				// An API level above JELLY_BEAN means 17 or later, where getRealMetrics exists and
				// reports the full panel rather than the area left by system bars; older levels,
				// or any exception from the newer call, fall back to getMetrics.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
					fillMetricsJB(metrics, d);
				}
				else{
					wm.getDefaultDisplay().getMetrics(metrics);
				}
			} catch (Exception e){
				wm.getDefaultDisplay().getMetrics(metrics);
			}

			long heightPixels = metrics.heightPixels;
			long widthPixels = metrics.widthPixels;
			long density = metrics.densityDpi;

			// An int width divided by the float xdpi is a width in inches, so diag is the physical
			// diagonal by Pythagoras: 1080x1920 at 400 dpi on both axes gives sqrt(2.7^2 + 4.8^2)
			// = 5.51.
			double diagX = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
			double diagY = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
			double diag = Math.sqrt(diagX + diagY);

			// integer division: approximate size from the density bucket
			double diagA = metrics.widthPixels / metrics.densityDpi;
			double diagAprox = metrics.heightPixels / metrics.densityDpi;

			// With densityDpi 420 and 1080x1920 pixels the two sides come out as 2 and 4, so
			// diagAprox2 is sqrt(4 + 16) = 4.47.
			double diagAprox2 = Math.sqrt(Math.pow(diagA, 2) + Math.pow(diagAprox, 2));

			double refreshRate = d.getRefreshRate();

			idevice.addAttribute(DEVICE_NAME_ATT, "Embedded display");
			idevice.addAttribute(DEVICE_RESOLUTION_ATT, widthPixels + "*" + heightPixels);
			// String.format is called without a locale, so the decimal separator follows the
			// device's default locale, for example a comma under Spanish.
			idevice.addAttribute(DEVICE_SIZE_ATT, String.format("%.2f", diag));
			idevice.addAttribute(DEVICE_APROX_SIZE_ATT, String.format("%.2f", diagAprox2 ));
			idevice.addAttribute(DEVICE_REFRESH_ATT, String.format("%.2f", refreshRate ));
			idevice.addAttribute(DEVICE_DENSITY_ATT, "" + density);

			idevice.addAttribute(DEVICE_DENSITYX_ATT, String.format("%.2f", metrics.xdpi));

			idevice.addAttribute(DEVICE_DENSITYY_ATT, String.format("%.2f", metrics.ydpi));

			// The device is attached only after every attribute is set; an exception before this
			// leaves the Video list empty and records its message as an error.
			ivideo.addInventoryItem(idevice);

		} catch (Exception e) {
			addError(e.getMessage());
		}

		ivideo.calculateMD5();

		addInventoryItem(ivideo);
	}
	
	/**
	 * Kept in its own method marked for API 17, so getRealMetrics is reached only behind the
	 * version check in fillVideo.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void fillMetricsJB(DisplayMetrics metrics, Display display){
		display.getRealMetrics(metrics);
	}

	/**
	 * Funcion encargada de setear los atributos del item de cámaras.
	 */
	protected void fillCameras() {

		InventoryItemList iCameras = new InventoryItemList(mContext, CAMERAS_TAG, mErrorList);

		try{

			long maxMemory = 0;

			// One CameraInfo is reused; getCameraInfo overwrites its fields for each index before
			// facing is read.
			Camera.CameraInfo info = new Camera.CameraInfo();

			// evaluate all cameras
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {

				Camera.getCameraInfo(i, info);
				// If Camera.open throws, for example because the camera is in use, the loop ends,
				// later cameras are not listed, and the catch records the message.
				mCamera = Camera.open(i);
				if (mCamera != null){
					Camera.Parameters parameters = mCamera.getParameters();

					long maxSizeSupported = 0;

					List<Camera.Size> sizes = parameters.getSupportedPictureSizes();

					// evaluate size for each picture
					for (int j = 0; j < sizes.size(); j++){

						Camera.Size size = sizes.get(j);

						// Pixel count of one supported picture size; the inner loop keeps the
						// largest.
						long sizeCurrent = size.height * size.width;

						if (sizeCurrent > maxSizeSupported) {
							maxSizeSupported = sizeCurrent;
						}
					}

					// Integer division by 1024, then a floating division by 1024.0 below, turns
					// pixels into megapixels in units of 2^20: 4032x3024 = 12,192,768 pixels gives
					// 11907, then "11.63".
					maxMemory = maxSizeSupported/1024;
					double partialMemory = (double) maxMemory;

					InventoryItem iCamera = new InventoryItem(mContext, CAMERA_TAG, mErrorList);

					iCamera.addAttribute(CAMERA_CAPTION_ATT, getFacing(info.facing));
					iCamera.addAttribute(CAMERA_RESOLUTION_ATT, String.format("%.2f", partialMemory / 1024.0));
					// Flash is 1 whenever getFlashMode returns any mode and 0 when it returns
					// null.
					iCamera.addAttribute(CAMERA_FLASH_ATT,(parameters.getFlashMode() != null)? "1" : "0");
					iCamera.addAttribute(CAMERA_FOCAL_ATT, ""+parameters.getFocalLength());

					// Released before the next iteration opens another camera index.
					mCamera.release();
					mCamera = null;
					iCameras.addInventoryItem(iCamera);

				}
			}
		} catch (Exception e) {
			addError(e.getMessage());
		}

		// Hashed after every camera entry has been added and before the list joins this node.
		iCameras.calculateMD5();

		addInventoryItem(iCameras);
	}

	/**
	 * Maps CameraInfo.facing. Any other value gives "Facing unknown".
	 */
	public String getFacing(int type){
		String facing = "";

		switch (type) {
		case Camera.CameraInfo.CAMERA_FACING_BACK:
			facing = "Facing back";
			break;

		case Camera.CameraInfo.CAMERA_FACING_FRONT:
			facing = "Facing front";
			break;

		default:
			facing = "Facing unknown";
			break;
		}

		return facing;
	}
}
