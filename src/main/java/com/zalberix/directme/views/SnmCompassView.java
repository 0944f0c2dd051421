/*
 * Draws a direction indicator onto its own canvas and writes a matching status line into an
 * attached TextView. Callers supply the compass, bering and declination angles, the distance, two
 * accuracy values and a first-location flag. onDraw uses these to choose one of three bitmaps: the
 * no-signal image, the on-target image, or the arrow rotated by bering minus compass minus
 * declination. The chosen bitmap is centred horizontally, 40% of the way down the view.
 * changeDebugView switches instead to four angle dials plus the raw numbers. setInfoText must be
 * called before the first draw, because every branch writes to that TextView.
 */
package com.zalberix.directme.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalberix.directme.R;
import com.zalberix.directme.managers.UnitsManager;

/**
 * custom view that holds the arrow.
 *
 */
public class SnmCompassView extends View  {

    private Bitmap compassArrow, noSignal, onTarget;
    private Paint imagePaint, linePaint, rectPaint, rectTextPaint;
    private boolean debugView, firstLocationReceived;
    private double distance;
    /**
     * imageSize is read from a dimension resource. It sets both the size of the bitmaps built by
     * setBitmap and the pivot used in buildImageMatrix.
     */
    private float angleCompass, angleBering, angleDec, tarA, curA, imageSize;
    // constants
    public static final String IMG_ARROW = "arrow", IMG_NO_SIGNAL = "noSignal", IMG_ON_TARGET = "onTarget";
    /**
     * An angle change in degrees must exceed this before setCompassArrowAngles stores it and
     * redraws. Smaller changes leave the arrow where it was.
     */
    private static final int ANGLE_THRESHOLD = 4;
    /**
     * Upper bound, in the same units as distance, on the arrival radius used in onDraw.
     */
    private final int MAX_DISTANCE_FOR_AT_TARGET_DISPLAY = 5;
    private Matrix matrix;
    private Rect rectTextSize;
    private ImageView image;
    private TextView infoText;

    public SnmCompassView(Context context, AttributeSet attrs) {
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

        imageSize = getResources().getDimension(R.dimen.compass_image_size);

        // draw a default arrow
        compassArrow = Bitmap.createBitmap(256, 512, Bitmap.Config.ALPHA_8);
        // The default arrow has a full-height shaft at x=128 and two strokes from the top centre
        // down to each side. Together they form an upward-pointing arrowhead. ALPHA_8 stores only
        // coverage, not colour.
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
    /**
     * Each call flips between the normal image display and the debug dials, then requests a
     * redraw.
     */
    public void changeDebugView() { debugView = !debugView; invalidate(); }

    public void setInfoText(TextView infoText){ this.infoText = infoText; }

    public void setImage(ImageView image){ this.image = image; }

    /**
     * This setter does not call invalidate, so the new flag only shows on the next redraw
     * triggered elsewhere.
     */
    public void setFirstLocationReceived(boolean firstLocationReceived) {
        this.firstLocationReceived = firstLocationReceived;
    }

    /** To use:
     * @param imgType = IMG_ARROW, IMG_NO_SIGNAL, IMG_ON_TARGET .
     * @param imgRes = R.drawable.? .
     */
    public void setBitmap(String imgType, int imgRes) {
        Drawable dr;
        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP)
            dr = getResources().getDrawable(imgRes, null);
        else
            dr = getResources().getDrawable(imgRes);

        // The drawable is scaled to fill a square of imageSize by imageSize pixels. Each replaced
        // bitmap therefore has the same size, which is the size buildImageMatrix assumes.
        Bitmap bitmap = Bitmap.createBitmap((int) imageSize, (int) imageSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        dr.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        dr.draw(canvas);

        // An imgType that matches no constant keeps all three bitmaps, but the view still
        // redraws.
        switch (imgType){
            case IMG_NO_SIGNAL: noSignal = bitmap;
                break;
            case IMG_ON_TARGET: onTarget = bitmap;
                break;
            case IMG_ARROW: compassArrow = bitmap;
                break;
        }
        invalidate();
    }

    /**
     * The arrow angle is compared, not each input separately. Example: the stored values give
     * 90−0−0=90 and the new values give 90−3−0=87. The difference is 3, which is not above 4, so
     * nothing is stored or redrawn. A new compass value of 10 gives 80, a difference of 10, which
     * updates all three fields. Because only changes above the threshold are stored, small drifts
     * build up against the last stored value, not the last call.
     */
    public void setCompassArrowAngles(float angleCompass, float angleBering, float angleDec) {
        float curA = angleBering - angleCompass - angleDec;
        float priA = this.angleBering - this.angleCompass - this.angleDec;
        if (Math.abs(curA - priA) > ANGLE_THRESHOLD) {
            this.angleCompass = angleCompass;
            this.angleBering = angleBering;
            this.angleDec = angleDec;
            invalidate();
        }
    }

    /**
     * Rotation runs first, about the image centre, and translation second, so the image spins in
     * place before it moves. Example: width 1000, height 1500, imageSize 300. The target centre is
     * (500,600), the pivot is (150,150) and the translation is (350,450). The pivot comes from
     * imageSize, not from the bitmap passed in.
     */
    private void buildImageMatrix(Bitmap image, boolean rotate){
        int centerX = getMeasuredWidth() / 2;
        int centerY = (int) (getMeasuredHeight() * 0.4);
        int imageCenterX = (int) (imageSize / 2);
        int imageCenterY = (int) (imageSize / 2);
        matrix = new Matrix();
        if (rotate) matrix.postRotate(angleBering - angleCompass - angleDec, imageCenterX, imageCenterY);
        matrix.postTranslate(centerX - imageCenterX, centerY - imageCenterY);
    }

    /**
     * Unlike setAccuracies, this setter triggers a redraw straight away.
     */
    public void setDistance(double distance) { this.distance = distance; invalidate(); }

    /**
     * @param tarA = target accuracy
     * @param curA = current accuracy
     */
    public void setAccuracies(float tarA, float curA) {
        this.tarA = tarA;
        this.curA = curA;
    }

    /**
     * The no-signal branch draws noSignal, which must already have been set through
     * setBitmap(IMG_NO_SIGNAL, …).
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (debugView){
            drawDebug(canvas);
        }else{
            if (!firstLocationReceived){
                buildImageMatrix(noSignal, false);
                canvas.drawBitmap(noSignal, matrix, imagePaint);
                this.infoText.setText(R.string.compass_view_no_signal);
            }
            else {
                // Arrival radius is the larger of tarA and curA, capped at 5. Example: tarA=3,
                // curA=8 gives min(8,5)=5, so a distance of 4.2 counts as arrived and a distance
                // of 6 does not.
                boolean minDistanceForArrival = Math.min(Math.max(tarA, curA), MAX_DISTANCE_FOR_AT_TARGET_DISPLAY) >= distance;
                // When curA is 0, the on-target image is never shown, even at distance 0. The
                // rotated arrow and the formatted distance appear instead.
                if (minDistanceForArrival && curA != 0){
                    buildImageMatrix(onTarget, false);
                    canvas.drawBitmap(onTarget, matrix, imagePaint);
                    this.infoText.setText(R.string.compass_view_on_target);
                }
                else{
                    buildImageMatrix(compassArrow, true);
                    canvas.drawBitmap(compassArrow, matrix, imagePaint);
                    this.infoText.setText(UnitsManager.formatUnit(getContext(), distance));
                }
            }
        }
    }

    /**
     * Shows a resource in the separate ImageView at zero rotation. The ImageView is optional, but
     * infoText must be set.
     */
    private void drawStaticImage(int imgRes, int textRes){
        if (image != null){
            image.setVisibility(VISIBLE);
            image.setImageResource(imgRes);
            image.setRotation(0);
        }
        infoText.setText(textRes);
    }

    /**
     * This is the ImageView version of the rotated arrow. It uses the same angle formula as
     * buildImageMatrix and passes the text string to setText directly.
     */
    private void drawRotatedImage(int imgRes, String textRes){
        if (image != null){
            image.setVisibility(VISIBLE);
            image.setImageResource(imgRes);
            image.setRotation(angleBering - angleCompass - angleDec);
        }
        infoText.setText(textRes);
    }

    /**
     * Splits the view into four quadrants, one dial per quadrant. The lower area shows tarA, curA
     * and the distance.
     */
    private void drawDebug(Canvas canvas){

        infoText.setText("");

        int centerX = getMeasuredWidth() / 2;
        int centerY = getMeasuredHeight() / 2;

        linePaint.setColor(Color.BLACK);
        canvas.drawLine(0, centerY, getMeasuredWidth(), centerY, linePaint);
        canvas.drawLine(centerX, 0, centerX, getMeasuredHeight(), linePaint);

        int lineLength, textWidthX, textWidthY;
        // lineLength is a quarter of the width and textWidthY a quarter of the height. These are
        // the horizontal and vertical reach of every dial needle.
        lineLength = centerX / 2;
        textWidthX = lineLength / 2;
        textWidthY = centerY / 2;
        // The baseline sits at 3.5 quarters of the height, which is 87.5% down the view.
        canvas.drawText("tarA: " + (int) tarA, textWidthX, textWidthY * 3 + textWidthY / 2, linePaint);
        // FontMetrics.top is negative, so subtracting it moves the second line down by roughly one
        // line height.
        canvas.drawText("curA: " + (int) curA, textWidthX, textWidthY * 3 + textWidthY / 2 - linePaint.getFontMetrics().top, linePaint);
        textWidthX += lineLength * 2;
        canvas.drawText("Distance:", textWidthX, textWidthY * 3 + textWidthY / 2, linePaint);
        canvas.drawText("" + distance, textWidthX, textWidthY * 3 + textWidthY / 2 - linePaint.getFontMetrics().top, linePaint);

        centerX = lineLength;
        centerY = textWidthY;
        // The compass dial is drawn at the negated angle, in the direction the rotation formula
        // applies it.
        float a = -angleCompass;
        double radA = UnitsManager.convertFromDegreesToRad(a);
        linePaint.setColor(Color.RED);
        canvas.drawText("compass", centerX - lineLength / 2, centerY - textWidthY / 2, linePaint);
        // Adding 360 before taking the remainder maps negative angles into range. For example, −30
        // shows as 330°.
        canvas.drawText((int)(a + 360) % 360 + "°", centerX - lineLength / 2, centerY - textWidthY / 2 - linePaint.getFontMetrics().top, linePaint);
        // Zero degrees points straight up and positive angles turn clockwise, since x follows sin
        // and y follows −cos. Example: width 800, height 1200, angle 90. The centre is (200,300)
        // and the needle ends at (400,300).
        canvas.drawLine(centerX, centerY, lineLength * (float) Math.sin(radA) + centerX, centerY - textWidthY * (float) Math.cos(radA), linePaint);

        centerX = lineLength + getMeasuredWidth() / 2;
        centerY = textWidthY;
        a = angleBering;
        radA = UnitsManager.convertFromDegreesToRad(a);
        linePaint.setColor(Color.BLUE);
        canvas.drawText("bering", centerX - lineLength / 2, centerY - textWidthY / 2, linePaint);
        canvas.drawText((int)(a + 360) % 360 + "°", centerX - lineLength / 2, centerY - textWidthY / 2 - linePaint.getFontMetrics().top, linePaint);
        canvas.drawLine(centerX, centerY, lineLength * (float) Math.sin(radA) + centerX, centerY - textWidthY * (float) Math.cos(radA), linePaint);

        centerX = lineLength;
        centerY = textWidthY + getMeasuredHeight() / 2;
        // The green dial adds declination and the magenta dial subtracts it. Only the subtracted
        // form is the angle the arrow is rotated by.
        a = angleBering - angleCompass + angleDec;
        radA = UnitsManager.convertFromDegreesToRad(a);
        linePaint.setColor(Color.GREEN);
        canvas.drawText("+ angleDec", centerX - lineLength / 2, centerY - textWidthY / 2, linePaint);
        canvas.drawText((int)(a + 360) % 360 + "°", centerX - lineLength / 2, centerY - textWidthY / 2 - linePaint.getFontMetrics().top, linePaint);
        canvas.drawLine(centerX, centerY, lineLength * (float) Math.sin(radA) + centerX, centerY - textWidthY * (float) Math.cos(radA), linePaint);

        centerX = lineLength + getMeasuredWidth() / 2;
        centerY = textWidthY + getMeasuredHeight() / 2;
        a = angleBering - angleCompass - angleDec;
        radA = UnitsManager.convertFromDegreesToRad(a);
        linePaint.setColor(Color.MAGENTA);
        canvas.drawText("- angleDec", centerX - lineLength / 2, centerY - textWidthY / 2, linePaint);
        canvas.drawText((int)(a + 360) % 360 + "°", centerX - lineLength / 2, centerY - textWidthY / 2 - linePaint.getFontMetrics().top, linePaint);
        canvas.drawLine(centerX, centerY, lineLength * (float) Math.sin(radA) + centerX, centerY - textWidthY * (float) Math.cos(radA), linePaint);


    }
}
