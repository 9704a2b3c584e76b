/*
 * Draws a polar chart of phasors: three concentric rings and twelve spokes, then one line with an
 * arrow head for each added phasor. addPhasor stores a phasor and calls invalidate. onDraw stores
 * the canvas and recomputes the center and radii from the current size, and only then calls
 * drawPhasors, which draws through drawLine using that canvas and geometry. Angles run clockwise
 * from the top.
 */
package it.sellevan.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import it.sellevan.app.R;

import java.util.ArrayList;

public class PhasorsCompassView extends View {
    public enum PhasorType {
        V,
        I
    }
    private int circleStrokeWidth = 3;
    private Paint compassPaint;

    private int phasorStrokeWidth = 5;
    private Paint phasorPaint;

    /**
     * Kept between draws and redrawn in insertion order on every onDraw, so later phasors paint
     * over earlier ones.
     */
    private ArrayList<PhasorInfo> phasors;

    private Double radius;
    private Double innerRadius;
    private int cx;
    private int cy;
    /**
     * Canvas of the draw in progress; drawPhasors and drawLine are only usable inside onDraw after
     * it is set.
     */
    private Canvas currentCanvas;


    public PhasorsCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    private void initialize() {
        compassPaint = new Paint();
        compassPaint.setAntiAlias(true);
        compassPaint.setDither(true);
        compassPaint.setStyle(Paint.Style.STROKE);
        compassPaint.setStrokeWidth(circleStrokeWidth);
        compassPaint.setColor(getResources().getColor(R.color.phasors_text));

        phasorPaint = new Paint();
        phasorPaint.setAntiAlias(true);
        phasorPaint.setDither(true);
        phasorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        phasorPaint.setStrokeWidth(phasorStrokeWidth);

        phasors = new ArrayList<>();
    }

    public void clearPhasors() {
        phasors.clear();
    }

    public void addPhasor(PhasorType type, Double module, Double phase, String color) {
        phasors.add(new PhasorInfo(type, module, phase, color, false));
        invalidate();
    }

    public void addPhasor(PhasorType type, Double module, Double phase, String color, boolean differentRepresentation) {
        phasors.add(new PhasorInfo(type, module, phase, color, differentRepresentation));
        invalidate();
    }

    private void drawPhasors() {
        for(PhasorInfo phasor : phasors) {
            // Color.parseColor throws IllegalArgumentException for an unrecognized string, so a
            // bad color given to addPhasor fails here, at draw time.
            phasorPaint.setColor(Color.parseColor(phasor.getColor()));

            // Turns a phase in radians into a screen angle counted counter-clockwise from the
            // positive x axis, so phase 0 points up and positive phases turn clockwise; phase π/2
            // gives 0, pointing right.
            Double Threshold = Math.PI / 2 - phasor.getPhase();
            Double baseRadius = radius;
            if(phasor.getType() == PhasorType.I) {
                baseRadius = innerRadius;
            }
            // For example, 90 degrees gives π/2 − π/2 = 0, the same rightward direction as π/2
            // radians.
            if(phasor.usesDifferentRepresentation()) {
                // phase is given in degrees
                Threshold = Math.PI / 2 - Math.PI * phasor.getPhase() / 180;
            }

            PointF point = drawLine(Threshold, baseRadius * phasor.getModule(), phasorPaint);

            // arrow head drawn at the center, then moved to the phasor end and rotated along it
            Path pathP = new Path();
            pathP.setLastPoint(cx, cy);
            pathP.lineTo(cx + 4, cy + 6);
            pathP.lineTo(cx - 4, cy + 6);
            pathP.close();

            // save and restore keep this translation and rotation from affecting the next phasor.
            currentCanvas.save();
            currentCanvas.translate(point.x - cx, point.y - cy);
            // Canvas rotation is clockwise in degrees and the unrotated triangle points up, so
            // turning by 90 minus the angle lines it up with the phasor, e.g. 90 for a rightward
            // one; the pivot (cx, cy) in translated coordinates is the phasor tip.
            currentCanvas.rotate((float)(90 - Math.toDegrees(Threshold)), cx, cy);

            currentCanvas.drawPath(pathP, phasorPaint);

            currentCanvas.restore();
        }
    }

    /**
     * Returns the far end of a segment from the center at a counter-clockwise angle; y is negated
     * because screen y grows downward.
     */
    private PointF drawLine(Double rad, Double radius, Paint paint) {
        Double xTop = radius * Math.cos(rad) + cx;
        Double yTop = -radius * Math.sin(rad) + cy;

        currentCanvas.drawLine(cx, cy, xTop.floatValue(), yTop.floatValue(), paint);
        PointF point = new PointF(xTop.floatValue(), yTop.floatValue());
        return point;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        currentCanvas = canvas;

        super.onDraw(canvas);

        int dimension = getWidth();
        if (getHeight() < dimension) {
            dimension = getHeight();
        }
        // The integer division gives 1 for a stroke of 3, so a 400×300 view has radius 149 and
        // inner rings of about 99.3 and 49.7.
        radius = dimension / 2 - new Double(Math.ceil(circleStrokeWidth / 2));
        innerRadius = (radius * 2) / 3;
        cx = getWidth() / 2;
        cy = getHeight() / 2;

        currentCanvas.drawCircle(cx, cy, radius.floatValue(), compassPaint);
        currentCanvas.drawCircle(cx, cy, innerRadius.floatValue(), compassPaint);
        currentCanvas.drawCircle(cx, cy, radius.floatValue() / 3, compassPaint);

        // The 360 pass retraces the 0 spoke.
        for(Double numDegree = 0.0; numDegree <= 360.0; numDegree += 30) {
            Double rad = Math.toRadians(90.0 - numDegree);
            drawLine(rad, radius, compassPaint);
        }

        drawPhasors();
    }


    private class PhasorInfo {
        private PhasorType type;
        private Double module;
        private Double phase;
        private String color;
        private boolean usesDifferentRepresentation;

        private PhasorInfo(PhasorType type, Double module, Double phase, String color, boolean differentRepresentation) {
            this.type = type;
            this.module = module;
            this.phase = phase;
            this.color = color;
            this.usesDifferentRepresentation = differentRepresentation;
        }

        public PhasorType getType() {
            return type;
        }

        public Double getModule() {
            return module;
        }

        public Double getPhase() {
            return phase;
        }

        public String getColor() {
            return color;
        }

        public boolean usesDifferentRepresentation() {
            return usesDifferentRepresentation;
        }
    }
}
