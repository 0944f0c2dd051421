/*
 * Shows a direction indicator through a separate ImageView and writes a status line into a
 * TextView. It keeps the same inputs as the canvas-based compass view: angles, distance,
 * accuracies and a first-location flag. In normal mode onDraw sets the ImageView's drawable and
 * rotation rather than drawing bitmaps. In debug mode it hides the ImageView and paints four angle
 * dials, quadrant lines and the raw numbers directly. Both setImage and setInfoText must be called
 * before the first draw.
 */
package com.zalberix.directme.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalberix.directme.R;
import com.zalberix.directme.managers.UnitsManager;

/**
 * Custom view that shows the arrow through an image view, with a debug overlay.
 *
 */
public class SnmDebugView extends View {

    private Bitmap compassArrow, noSignal, onTarget;
    private Paint imagePaint, linePaint, rectPaint, rectTextPaint;
    private boolean debugView, firstLocationReceived;
    private double distance;
    private float angleCompass, angleBering, angleDec, tarA, curA;
    /**
     * Arrival radius cap, in the same units as distance. onDraw uses it to decide when to show the
     * on-target image.
     */
    private final int MAX_DISTANCE_FOR_AT_TARGET_DISPLAY = 5;
    private Matrix matrix;
    private Rect rectTextSize;
    private ImageView image;
    private TextView infoText;

    public SnmDebugView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        debugView = false;

        firstLocationReceived = false;

        imagePaint = new Paint();
        matrix = new Matrix();

        linePaint = new Paint();
        linePaint.setStrokeWidth(10.0f);
        linePaint.setTextSize(getResources().getDimension(R.dimen.view_compass_debug_text_size));

        rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setColor(getContext().getResources().getColor(R.color.view_compass_text_rec));

        rectTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectTextPaint.setColor(Color.BLACK);
        rectTextPaint.setStrokeWidth(50.0f);
        rectTextPaint.setTextSize(getResources().getDimension(R.dimen.view_compass_rec_text_size));
        rectTextSize = new Rect();

        // draw a default arrow
        compassArrow = Bitmap.createBitmap(256, 512, Bitmap.Config.ALPHA_8);
        Paint arrowPaint = new Paint();
        arrowPaint.setStrokeWidth(10);
        Canvas arrowCanvas = new Canvas(compassArrow);
        arrowCanvas.drawLine(128, 0, 128, 512, arrowPaint);
        arrowCanvas.drawLine(0, 128, 128, 0, arrowPaint);
        arrowCanvas.drawLine(128, 0, 256, 128, arrowPaint);

        distance = 0;
        angleCompass = angleBering = angleDec = 0;
        tarA = curA = 0;

    }
    public void changeDebugView() { debugView = !debugView; invalidate(); }

    public void setInfoText(TextView infoText){ this.infoText = infoText; }

    public void setImage(ImageView image){ this.image = image; }

    public void setFirstLocationReceived(boolean firstLocationReceived) {
        this.firstLocationReceived = firstLocationReceived;
    }

    /**
     * Each of these three setters decodes the resource at its natural size and triggers a redraw.
     */
    public void setNoSignalBitmap(int noSignalBitmapRes) {
        noSignal = BitmapFactory.decodeResource(getResources(), noSignalBitmapRes);
        invalidate();
    }

    public void setOnTargetBitmap(int onTargetBitmapRes) {
        onTarget = BitmapFactory.decodeResource(getResources(), onTargetBitmapRes);
        invalidate();
    }

    public void setCompassArrow(int compassArrowRes) {
        compassArrow = BitmapFactory.decodeResource(getResources(), compassArrowRes);
        invalidate();
    }

    /**
     * There is no threshold here: every call stores all three angles and requests a redraw.
     */
    public void setCompassArrowAngles(float angleCompass, float angleBering, float angleDec) {
        this.angleCompass = angleCompass;
        this.angleBering = angleBering;
        this.angleDec = angleDec;
        invalidate();
    }

    /**
     * The pivot is the passed bitmap's own centre, so bitmaps of any size rotate in place. The
     * bitmap is then moved to the horizontal centre, 40% of the way down the view.
     */
    private void buildImageMatrix(Bitmap image, boolean rotate){
        int centerX = getMeasuredWidth() / 2;
        int centerY = (int) (getMeasuredHeight() * 0.4);
        int imageCenterX = image.getWidth() / 2;
        int imageCenterY = image.getHeight() / 2;
        matrix = new Matrix();
        if (rotate) matrix.postRotate(angleBering - angleCompass - angleDec, imageCenterX, imageCenterY);
        matrix.postTranslate(centerX - imageCenterX, centerY - imageCenterY);
    }

    public void setDistance(double distance) { this.distance = distance; invalidate(); }

    /**
     * @param tarA = target accuracy
     * @param curA = current accuracy
     */
    public void setAccuracies(float tarA, float curA) {
        this.tarA = tarA;
        this.curA = curA;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Debug mode dereferences image without a null check, so setImage must have been called
        // before debug mode is enabled.
        if (debugView){
            // The image is hidden so it does not cover the dials. The normal branch makes it
            // visible again.
            image.setVisibility(INVISIBLE);
            this.infoText.setText("");

            int centerX = getMeasuredWidth() / 2;
            int centerY = getMeasuredHeight() / 2;

            linePaint.setColor(Color.BLACK);
            canvas.drawLine(0, centerY, getMeasuredWidth(), centerY, linePaint);
            canvas.drawLine(centerX, 0, centerX, getMeasuredHeight(), linePaint);
            // This extra line runs along the bottom edge of the view.
            canvas.drawLine(0, getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight(), linePaint);

            int lineLength, textWidthX, textWidthY;
            // Each dial reaches a quarter of the width sideways and a quarter of the height
            // vertically, measured from its quadrant centre.
            lineLength = centerX / 2;
            textWidthX = lineLength / 2;
            textWidthY = centerY / 2;
            // The text sits at 87.5% of the height, and the second row is pushed down by the
            // font's top metric.
            canvas.drawText("tarA: " + (int) tarA, textWidthX, textWidthY * 3 + textWidthY / 2, linePaint);
            canvas.drawText("curA: " + (int) curA, textWidthX, textWidthY * 3 + textWidthY / 2 - linePaint.getFontMetrics().top, linePaint);
            textWidthX += lineLength * 2;
            canvas.drawText("Distance:", textWidthX, textWidthY * 3 + textWidthY / 2, linePaint);
            canvas.drawText("" + distance, textWidthX, textWidthY * 3 + textWidthY / 2 - linePaint.getFontMetrics().top, linePaint);

            centerX = lineLength;
            centerY = textWidthY;
            // Labels are drawn in black, then the paint colour is changed for the needle, so the
            // labels stay black.
            float a = -angleCompass;
            linePaint.setColor(Color.BLACK);
            canvas.drawText("compass", centerX - lineLength / 2, centerY - textWidthY / 2, linePaint);
            linePaint.setColor(Color.RED);
            // x follows sin and y follows −cos, so 0° points up and angles grow clockwise.
            // Example: width 800, height 1200, angle 90. The needle runs from (200,300) to
            // (400,300).
            canvas.drawLine(centerX, centerY, lineLength * (float) Math.sin(UnitsManager.convertFromDegreesToRad(a)) + centerX, centerY - textWidthY * (float) Math.cos(UnitsManager.convertFromDegreesToRad(a)), linePaint);

            centerX = lineLength + getMeasuredWidth() / 2;
            centerY = textWidthY;
            a = angleBering;
            linePaint.setColor(Color.BLACK);
            canvas.drawText("bering", centerX - lineLength / 2, centerY - textWidthY / 2, linePaint);
            linePaint.setColor(Color.BLUE);
            canvas.drawLine(centerX, centerY, lineLength * (float) Math.sin(UnitsManager.convertFromDegreesToRad(a)) + centerX, centerY - textWidthY * (float) Math.cos(UnitsManager.convertFromDegreesToRad(a)), linePaint);

            centerX = lineLength;
            centerY = textWidthY + getMeasuredHeight() / 2;
            // This variant adds declination. The magenta dial below subtracts it, matching the
            // rotation applied to the arrow.
            a = angleBering - angleCompass + angleDec;
            linePaint.setColor(Color.BLACK);
            canvas.drawText("+ angleDec", centerX - lineLength / 2, centerY - textWidthY / 2, linePaint);
            linePaint.setColor(Color.GREEN);
            canvas.drawLine(centerX, centerY, lineLength * (float) Math.sin(UnitsManager.convertFromDegreesToRad(a)) + centerX, centerY - textWidthY * (float) Math.cos(UnitsManager.convertFromDegreesToRad(a)), linePaint);

            centerX = lineLength + getMeasuredWidth() / 2;
            centerY = textWidthY + getMeasuredHeight() / 2;
            a = angleBering - angleCompass - angleDec;
            linePaint.setColor(Color.BLACK);
            canvas.drawText("- angleDec", centerX - lineLength / 2, centerY - textWidthY / 2, linePaint);
            linePaint.setColor(Color.MAGENTA);
            canvas.drawLine(centerX, centerY, lineLength * (float) Math.sin(UnitsManager.convertFromDegreesToRad(a)) + centerX, centerY - textWidthY * (float) Math.cos(UnitsManager.convertFromDegreesToRad(a)), linePaint);

        }else{
            // Without an ImageView the normal mode changes nothing, so infoText is left as it was.
            if (image != null){
                image.setVisibility(VISIBLE);
                // Rotation is reset to 0 because the ImageView keeps whatever rotation it was last
                // given.
                if (!firstLocationReceived){
                    image.setImageResource(R.drawable.no_signal);
                    image.setRotation(0);
                    this.infoText.setText(R.string.compass_view_no_signal);
                }
                else {
                    // Arrival uses the larger accuracy capped at 5. Example: tarA=2, curA=4 gives
                    // a radius of 4, so a distance of 3.5 shows the on-target image.
                    boolean minDistanceForArrival = Math.min(Math.max(tarA, curA), MAX_DISTANCE_FOR_AT_TARGET_DISPLAY) >= distance;
                    // A curA of 0 always falls through to the rotated arrow.
                    if (minDistanceForArrival && curA != 0){
                        image.setImageResource(R.drawable.on_target);
                        image.setRotation(0);
                        this.infoText.setText(R.string.compass_view_on_target);
                    }
                    else{
                        image.setImageResource(R.drawable.arrow);
                        // This is the same angle formula the magenta debug dial shows.
                        image.setRotation(angleBering - angleCompass - angleDec);
                        this.infoText.setText(UnitsManager.formatUnit(getContext(), distance));
                    }
                }
            }
        }
    }
}
