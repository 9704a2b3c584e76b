package com.rentavan.charts;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.os.SystemClock;

import java.nio.IntBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer determines how the charts are drawn to screen. It renders the
 * chart's series onto the GLSurface.
 */
class y implements ak {

    // Chart state information.
    private final cf chartView;
    /**
     * Owned by this renderer; its series list is read on every frame, under LOCK.
     */
    private final w chartModel;
    private final boolean antiAliased;
    private final Resources resources;

    /**
     * Transparent until setClearColor runs. That method swaps in a new object under LOCK rather
     * than changing this one, so a frame reads one whole colour.
     */
    private ah clearColor = new ah(Color.TRANSPARENT);
    private final AnimationManager animations = new AnimationManager();

    // Drawer used to render the series.
    private SChartGLDrawer drawer = null;
    private final SChartGLErrorHandler errorHandler = new SChartGLErrorHandler();

    // Timing information
    private long lastFrameTime;
    /**
     * Seconds between the two most recent frames: frames 16 ms apart give 0.016.
     */
    private double frameDeltaSeconds;

    /**
     * Set by surface events and requestCalculation. Cleared at the end of every drawn frame.
     */
    private boolean needsCalculation = false;

    private final ai seriesPainter = new ai();

    // Guards concurrent access to the renderer's key resources. Any methods acting
    // on these resources as called from outside the renderer's own methods must
    // acquire the LOCK first.
    static final Object LOCK = new Object();

    y(cf chartView, w chartModel, boolean antiAliased, Resources res) {
        this.chartView = chartView;
        this.chartModel = chartModel;
        this.antiAliased = antiAliased;
        this.resources = res;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        synchronized (LOCK) {
            // Perform cleanup, if we're being recreated.
            if (drawer != null) {
                // Frees the drawer built for the previous surface before a new one replaces it.
                drawer.a();
            }

            drawer = new SChartGLDrawer(antiAliased, errorHandler);
            // A fresh drawer has nothing calculated yet.
            needsCalculation = true;
        }
    }

    void release() {
        synchronized (LOCK) {
            if (drawer != null) {
                // Set variables to null, so we don't keep references to anything, meaning
                // things can be GC'd.
                drawer.a();
                drawer = null;
            }

            // Runs even when no drawer exists.
            seriesPainter.e();
        }
    }

    @Override
    @SuppressLint("WrongCall")
    public void onDrawFrame(GL10 gl) {
        synchronized (LOCK) {
            try {
                adjustToCurrentTimeStamp();

                List series = chartModel.c;

                for (int i = 0; i < series.size(); i++) {
                    Series s = (Series) series.get(i);
                    // Once any series asks for calculation, the remaining series are not queried.
                    // This loop only ever turns the flag on.
                    if (!needsCalculation) {
                        needsCalculation = s.p.b();
                    }
                }

                // Inform drawer if we'll need to do new calculations for this frame.
                drawer.setPerformCalculations(needsCalculation);

                // The calculation points run only on frames that need them.
                if (needsCalculation) {
                    for (ck calculationPoint : chartModel.d.a()) {
                        calculationPoint.a();
                    }
                }

                // Reset calculation flag, so that next render frame won't perform calculations
                // unless some other event triggers a calculation phase.
                needsCalculation = false;

                drawer.beginRender(true);

                // Draw series
                for (int i = 0; i < series.size(); i++) {
                    Series s = (Series) series.get(i);

                    s.p.a(seriesPainter, drawer);
                    s.p.c();
                }

                //draw background
                GLES20.glClearColor(clearColor.b, clearColor.c, clearColor.d,
                        clearColor.e);

                // Clear the colour, depth and stencil buffers.
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);

                // endRender reports whether another frame is needed. When it returns false, no
                // further frame is requested here.
                boolean renderAnotherFrame = drawer.endRender(animations);

                if (renderAnotherFrame) {
                    chartView.e();
                }

                // If screenshot requested, capture it.
                if (screenshotRequested) {
                    // Taken after endRender, at the size stored by the last onSurfaceChanged. The
                    // flag is cleared only after a capture that did not throw.
                    chartModel.a(captureBitmap(viewWidth, viewHeight, gl));
                    screenshotRequested = false;
                }

            } catch (RuntimeException e) {
                // Logs the failure, then rethrows so the GL thread still sees it. Leaving the
                // synchronized block releases LOCK.
                cp.c(chartModel.getContext().getString(R.string.ChartRendererExceptionInGL));
                throw e;
            }
        }
    }

    private boolean screenshotRequested;

    private static Bitmap captureBitmap(int width, int height, GL10 gl) {
        Bitmap bitmap = null;

        // One int per pixel. A width or height of 0 makes Bitmap.createBitmap throw.
        int[] colorBuffer = new int[width * height];
        IntBuffer intColorBuffer = IntBuffer.wrap(colorBuffer);
        intColorBuffer.position(0);
        gl.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intColorBuffer);

        // Need to swap RGB values and flip the pixels up-down to get it in the right colour layout
        // for Android and the right direction.
        int[] colorBufferCorrected = new int[width * height];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int pixel = colorBuffer[(y * width) + x];
                // Swaps the lowest byte with the third byte and keeps alpha and green: 0xFF0000FF
                // becomes 0xFFFF0000.
                int correctedPixel = (pixel & 0xFF00FF00) | ((pixel >> 16) & 0xFF) | ((pixel << 16) & 0xFF0000);
                // GL rows start at the bottom, bitmap rows at the top. With height 480, row 0
                // lands in row 479.
                colorBufferCorrected[((height - y - 1) * width) + x] = correctedPixel;
            }
        }

        bitmap = Bitmap.createBitmap(colorBufferCorrected, width, height,
                Bitmap.Config.ARGB_8888);

        return bitmap;
    }

    /**
     * Retrieves the current timestamp and adjusts for the elapsed time.
     */
    private void adjustToCurrentTimeStamp() {
        final long now = SystemClock.uptimeMillis();
        // The first delta after a surface change is measured from the time stored in
        // onSurfaceChanged.
        frameDeltaSeconds = (now - lastFrameTime) / 1000.0; // seconds
        lastFrameTime = now;
    }

    /** Information about the GL view size, needed for taking screenshots */
    private int viewWidth, viewHeight;

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        synchronized (LOCK) {
            viewWidth = width;
            viewHeight = height;

            // Set viewport to cover entire GLSurfaceView
            GLES20.glViewport(0, 0, width, height);

            // 2f/width is the size of one pixel in GL clip space, which spans 2 units across the
            // viewport. Width 1000 gives 0.002.
            seriesPainter.a(2f/width, 2f/height, resources.getDisplayMetrics());

            // Restarts the frame clock, so the next delta does not include the time before the
            // surface change.
            lastFrameTime = SystemClock.uptimeMillis();

            // Relies on onSurfaceCreated having built the drawer; GLSurfaceView calls that first.
            drawer.setFrameBufferSize(width, height);

            // A surface change would imply that we need to recalculate before drawing.
            needsCalculation = true;
        }
    }

    void setClearColor(final int color) {
        synchronized (LOCK) {
            // Takes effect on the next drawn frame.
            this.clearColor = new ah(color);
        }
    }

    void requestCalculation() {
        synchronized (LOCK) {
            needsCalculation = true;
        }
    }

    /**
     * Signals to the renderer to capture a screenshot of the next drawn frame.
     */
    public void requestScreenshot() {
        synchronized (LOCK) {
            screenshotRequested = true;
        }
    }
}
