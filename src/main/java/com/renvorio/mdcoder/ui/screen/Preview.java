/*
 * Shows a live camera preview in a FrameLayout holding one SurfaceView child. setCamera sets
 * rotation and JPEG options and records the supported preview sizes; onMeasure then picks the
 * best-fitting size and onLayout centers the surface at that aspect ratio. The SurfaceHolder
 * callbacks attach the camera to the surface, apply the chosen size and start preview, and stop it
 * when the surface is destroyed, with previewing tracking that state.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.meltenix.utils.HardwareUtil;

import java.io.IOException;
import java.util.List;

public class Preview extends FrameLayout implements SurfaceHolder.Callback
{
	public Camera camera;
	/**
	 * Chosen in onMeasure; null until a measure pass runs after setCamera has supplied supported
	 * sizes.
	 */
	public Camera.Size optimalSize;
	public List<Camera.Size> supportedPreviewSizes;
	public SurfaceHolder surfaceHolder;
	public SurfaceView surfaceView;
	public boolean previewing = false;
	public int orientationDegrees = 0;

	public Preview(Context context)
	{
		super(context);

		surfaceView = new SurfaceView(context);
		addView(surfaceView);

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public int getOrientationDegrees()
	{
		return orientationDegrees;
	}

	public boolean isPreview()
	{
		return previewing;
	}

	@Override
	public boolean isInEditMode()
	{
		return false;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (changed && getChildCount() > 0)
		{
			final View child = getChildAt(0);

			final int width = r - l;
			final int height = b - t;

			int previewWidth = width;
			int previewHeight = height;
			if (optimalSize != null)
			{
				previewWidth = optimalSize.width;
				previewHeight = optimalSize.height;
			}

			// Cross-multiplying compares aspect ratios without division: true means the view is
			// wider than the preview, so the child fills the height and is centered horizontally;
			// otherwise it fills the width. Example: a 1080x1920 view with a 1920x1080 preview
			// gives 1,166,400 vs 3,686,400, so the else branch sets the child height to
			// 1080*1080/1920 = 607 and its top to 656.
			if (width * previewHeight > height * previewWidth)
			{
				final int scaledChildWidth = previewWidth * height / previewHeight;
				child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
			}
			else if (previewWidth > 0)
			{
				final int scaledChildHeight = previewHeight * width / previewWidth;
				child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

		setMeasuredDimension(width, height);

		if (supportedPreviewSizes != null)
		{
			// Prefer the size closest in height among those matching the view's aspect ratio
			final double targetRatio = (double) width / height;
			Camera.Size optimalSize = null;
			if (supportedPreviewSizes != null)
			{
				double minDiff = Double.MAX_VALUE;

				for (Camera.Size size : supportedPreviewSizes)
				{
					// Skips sizes whose ratio differs from the view's by more than 0.1; for a
					// 1920x1080 view (1.78), both 1280x720 and 1920x1080 pass, and 1920x1080 wins
					// with a height difference of 0.
					if (Math.abs(((double) size.width / size.height) - targetRatio) > 0.1)
						continue;

					if (Math.abs(size.height - height) < minDiff)
					{
						optimalSize = size;
						minDiff = Math.abs(size.height - height);
					}
				}

				// When no size matches the ratio, the size nearest in height is taken regardless
				// of shape.
				if (optimalSize == null)
				{
					minDiff = Double.MAX_VALUE;
					for (Camera.Size size : supportedPreviewSizes)
					{
						if (Math.abs(size.height - height) < minDiff)
						{
							optimalSize = size;
							minDiff = Math.abs(size.height - height);
						}
					}
				}
			}
			this.optimalSize = optimalSize;
		}
	}

	public void setCamera(Camera camera, Activity activity)
	{
		this.camera = camera;

		if (this.camera != null)
		{
			final Display display = activity.getWindowManager().getDefaultDisplay();
			boolean isTablet = HardwareUtil.isTablet(activity);
			int angle = 0;
			// Phones and tablets get different angles for the same display rotation, e.g.
			// ROTATION_0 gives 0 on a tablet but 90 on a phone; any other value leaves the angle
			// at 0.
			switch (display.getRotation())
			{
				case Surface.ROTATION_0:
					angle = isTablet ? 0 : 90;
					break;
				case Surface.ROTATION_90:
					angle = isTablet ? 270 : 0;
					break;
				case Surface.ROTATION_180:
					angle = isTablet ? 180 : 270;
					break;
				case Surface.ROTATION_270:
					angle = isTablet ? 90 : 180;
					break;
			}
			final Camera.Parameters params = this.camera.getParameters();
			params.set("jpeg-quality", 70);
			params.set("rotation", angle);
			params.set("orientation", "portrait");
			params.setPictureFormat(ImageFormat.JPEG);
			this.camera.setParameters(params);
			this.camera.setDisplayOrientation(angle);
			this.orientationDegrees = angle;
			// Sizes are read after setParameters, and requestLayout starts the measure pass that
			// picks optimalSize from them.
			supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
			requestLayout();

		}
	}

	public void startPreview()
	{
		camera.startPreview();
		previewing = true;
	}

	public void stopPreview()
	{
		camera.stopPreview();
		previewing = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		if (camera != null)
		{
			final Camera.Parameters parameters = camera.getParameters();

			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

			// Expects optimalSize to have been chosen by onMeasure before the surface changes.
			parameters.setPreviewSize(optimalSize.width, optimalSize.height);
			requestLayout();
			try
			{
				camera.setParameters(parameters);
			}
			catch (Exception ignored)
			{

			}
			startPreview();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			if (camera != null)
			{
				camera.setPreviewDisplay(holder);
			}
		}
		catch (IOException e)
		{
			Log.e("Preview", "IOException caused by setPreviewDisplay()", e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (camera != null)
		{
			stopPreview();
		}
	}
}
