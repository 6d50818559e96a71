/*
 * Reads the path data and view box from an SVG raw resource, then scales them into the view.
 * buildPaths depends on the view's size, so onSizeChanged reruns it, and paths loaded before
 * layout are drawn once a size is known. Where tracing is available, an animator moves mProgress
 * from 0 to 1 over two seconds, redrawing on each update. onDraw turns that progress into a dash
 * offset for each path. Otherwise progress stays at 1 and each path is drawn whole.
 */
package ru.selnevia.android.ui.widget.pathtracing;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.support.annotation.RawRes;
import android.support.v4.graphics.PathParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.selnevia.android.R;
import ru.selnevia.android.util.ApiUtils;
import ru.selnevia.android.util.LogUtils;

/**
 * Draws the path data (the "d" attributes) of an SVG raw resource, traced progressively where
 * {@link ApiUtils#IS_PATH_TRACING_AVAILABLE}, else whole.
 */
public class PathTracingView extends View {

    private static final String TAG = LogUtils.makeLogTag("PathTracingView");

    private static final long TRACE_DURATION_MS = 2000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Paths in SVG units, and the same scaled to the view with their lengths.
    private final List<Path> mSvgPaths = new ArrayList<>();
    private final List<Path> mPaths = new ArrayList<>();
    private final List<Float> mLengths = new ArrayList<>();
    private final RectF mViewBox = new RectF();

    /**
     * 1 means fully drawn; the non-animated branch of setSvgResource sets it back to 1.
     */
    private float mProgress = 1f;
    private ValueAnimator mAnimator;

    public PathTracingView(Context context) {
        this(context, null);
    }

    public PathTracingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mPaint.setColor(getResources().getColor(R.color.main));
    }

    public void setSvgResource(@RawRes int rawRes) {
        // Discards the previous drawing; an SVG without a viewBox leaves the box empty, and
        // buildPaths then uses the union of the path bounds.
        mSvgPaths.clear();
        mViewBox.setEmpty();
        InputStream in = getResources().openRawResource(rawRes);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String viewBox = parser.getAttributeValue(null, "viewBox");
                // Only the svg element's viewBox is read: min-x, min-y, width and height, split on
                // spaces or commas. For example, "0,0 24 24" gives the rect (0, 0, 24, 24).
                if ("svg".equals(parser.getName()) && viewBox != null) {
                    String[] v = viewBox.trim().split("[\\s,]+");
                    float x = Float.parseFloat(v[0]);
                    float y = Float.parseFloat(v[1]);
                    mViewBox.set(x, y, x + Float.parseFloat(v[2]), y + Float.parseFloat(v[3]));
                }
                String d = parser.getAttributeValue(null, "d");
                if (d != null) {
                    // Each element with a d attribute adds one path, whatever its tag, in document
                    // order.
                    mSvgPaths.add(PathParser.createPathFromPathData(d));
                }
            }
            in.close();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Cannot read SVG", e);
        }
        buildPaths();

        if (mAnimator != null) {
            // The old animation stops where it is; the new one starts again from 0.
            mAnimator.cancel();
        }
        if (ApiUtils.IS_PATH_TRACING_AVAILABLE) {
            mAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(TRACE_DURATION_MS);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mProgress = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mAnimator.start();
        } else {
            mProgress = 1f;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildPaths();
    }

    /**
     * Fits the view box into the view (centred, aspect kept, inside the stroke) and measures each path.
     */
    private void buildPaths() {
        mPaths.clear();
        mLengths.clear();
        // With no size or no paths, the scaled lists stay empty and onDraw draws nothing.
        if (getWidth() == 0 || getHeight() == 0 || mSvgPaths.isEmpty()) {
            return;
        }
        RectF box = new RectF(mViewBox);
        if (box.isEmpty()) {
            for (Path path : mSvgPaths) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                box.union(bounds);
            }
        }
        // Insets by a whole stroke width, so the round caps and joins, which extend past the path,
        // stay inside the padding.
        float inset = mPaint.getStrokeWidth();
        RectF dst = new RectF(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        Matrix matrix = new Matrix();
        // CENTER scales uniformly and centres the result; a 24×24 box in a 200×100 area scales by
        // 100/24 and leaves 50 px on each side.
        matrix.setRectToRect(box, dst, Matrix.ScaleToFit.CENTER);
        for (Path svgPath : mSvgPaths) {
            Path path = new Path();
            svgPath.transform(matrix, path);
            mPaths.add(path);
            // Each length is measured once here, so onDraw can reuse it on every frame.
            mLengths.add(new PathMeasure(path, false).getLength());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < mPaths.size(); i++) {
            // For example, length 100 and progress 0.3 give phase 70, so 30 units of the dash
            // show. At progress 1, or for a zero-length path, no effect is set and the path is
            // drawn whole.
            float length = mLengths.get(i);
            // One dash as long as the path, shifted so that only progress * length of it shows.
            mPaint.setPathEffect(mProgress < 1f && length > 0
                    ? new DashPathEffect(new float[]{length, length}, length * (1f - mProgress))
                    : null);
            canvas.drawPath(mPaths.get(i), mPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends at the whole drawing, so a view attached again is not left half traced.
        if (mAnimator != null) {
            // end() jumps to the final value and delivers that last update, which sets mProgress
            // to 1.
            mAnimator.end();
        }
        super.onDetachedFromWindow();
    }
}
