/*
 * Shows a live camera preview on a SurfaceView sized to the aspect ratio of the chosen picture
 * size. Once a camera is passed to setCamera, the view picks a picture size, applies it to the
 * camera and registers itself as the surface callback. Surface creation and surface changes then
 * start or restart the preview on that holder. onMeasure shrinks the view so that ratio fits
 * inside the space it is offered.
 */
package it.sellevan.app.ui;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements  SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;
    /**
     * Ratio used by onMeasure; it stays at 1024x768 until setCamera replaces it with the selected
     * picture size.
     */
    private int aspectRatioWidth=1024;
    private int aspectRatioHeight=768;
    private int leastImageWidth = 1200;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        initHolder();
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        initHolder();
    }

    public void setCamera(Camera camera) {
        this.camera = camera;

        initHolder();
    }

    /**
     * Does nothing while no camera is set, so the calls from the constructors have no effect and
     * the work happens only after setCamera. The holder field and the callback are set up only on
     * this path, which is what lets surfaceChanged read this.holder.
     */
    private void initHolder() {
        if(this.camera!=null) {
            Camera.Parameters params = camera.getParameters();
            params.getPreviewSize();
            Camera.Size selectedSize=null;
            // take the first supported picture size that is at least leastImageWidth wide, or the last one
            for(Camera.Size size : params.getSupportedPictureSizes()) {
                selectedSize = size;

                if(size.width>=leastImageWidth) {
                    break;
                }
            }

            // The view keeps the ratio of the selected picture size, not of the preview size.
            aspectRatioWidth = selectedSize.width;
            aspectRatioHeight = selectedSize.height;

            params.setPictureSize(selectedSize.width, selectedSize.height);
            camera.setParameters(params);

            this.holder = getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Error setting camera preview: " + e.getMessage(), e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (this.holder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            camera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        try {
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();

        } catch (Exception e){
            Log.e(getClass().getSimpleName(), "Error starting camera preview: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // Fits the ratio inside the offered box by trying the full width first. For example,
        // 1000x600 with 1024x768 gives height 768*1000/1024 = 750, which is too tall, so the width
        // becomes 1024*600/768 = 800 and the height 600. Integer division rounds down.
        int newHeight = aspectRatioHeight * width / aspectRatioWidth;
        int newWidth;

        if(newHeight>height) {
            newWidth = aspectRatioWidth * height / aspectRatioHeight;
            newHeight = height;
        } else {
            newWidth = width;
        }
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
    }



}
