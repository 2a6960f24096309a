package com.evvazo.notepad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Note ID, title or text of a note. Others are for internal use.
 */
public class NoteDataObject extends EditText {

    // Pen modes. See also: member "penMode".
    public static final int MARKER_PEN = 0;
    public static final int HIGHLIGHTER = 1;
    public static final int ERASER = 2;

    // Spline: A data object represents an erasable bezier curve.
    public static class Spline {
        // Data points in dips, multiply by density to get pixels.
        public PointF[] dpPts;
        // Android data type for drawing a bezier curve.
        public Path path;
        // Bounding box of the curve in pixels, including the line width.
        public RectF bBox;
        // Visible color of the spline lines.
        public int color = 0xFF404040; // Dark gray by default.
        // Width of the spline lines in dips. Multiply by density to get pixels.
        public int dpWidth = 3;
        // The back spline is always behind text strokes.
        public boolean isBack = false;
        // Whether the spline is in current view port.
        public boolean isVisible = true;
        // Constructor. Init some member explicitly.
        public Spline(int length) {
            // Each slot gets its own PointF so callers can assign dpPts[i].x and .y directly, as
            // onTouchEvent() does, without allocating.
            dpPts = new PointF[length];
            for (int i = 0; i < length; i++) {
                dpPts[i] = new PointF(0f, 0f);
            }
            path = new Path();
            bBox = new RectF(0f, 0f, 0f, 0f);
        }
    }
        
    // Line spacing multiplier.
    public static final float LINE_SPACING_MULTIPLIER = 1.2f;
    // Input type
    public static final int INPUT_TYPE = 0x24001;

    // Note ID
    public long noteID = 0;
    // Note Title
    public String title = "";

    // Optional file name, without path.
    public String fileName = "";
    // File path of the file name.
    public String filePath = "";

    public Bitmap bgBitmap = null;

    // Initial settings of the direct-writing pen.
    public int foreSplineColor = Color.BLACK;
    public int foreSplineWidth = SettingsActivity.MARKER_PEN_WIDTH;     // (dp width)
    // Initial settings of the highlighter pen
    public int backSplineColor = SettingsActivity.HIGHLIGHTER_COLOR;    // (light blue)
    public int backSplineWidth = SettingsActivity.HIGHLIGHTER_WIDTH;    // (dp width)

    // Pen mode: Direct-writing, highlighter, eraser
    public int penMode = MARKER_PEN;
    // Pen icon for the current pen mode.
    public Bitmap penIcon;

    // Selected text start point for re-focus
    public int cursorStart = -1;
    // Selected text end point for re-focus
    public int cursorEnd = -1;

    // This flag indicates whether we are in drawing loop (touch loop). If it
    // is true, onTouchEvent() processes Down, Move and Up events to draw or
    // erase splines. If it is false, all events are passed to EditText, e.g.
    // for selecting text with finger.
    public boolean isDrawing = false;

    // Whether the text is modified.
    public boolean textIsModified = false;

    // Whether a new spline has been added.
    public boolean splineIsModified = false;

    // Collection of splines removed by eraser mode. After these splines are
    // taken in this member, they are not in member "splines" any more.
    public ArrayList<Spline> erasedSplines;

    private Context    m_context;
    public float       density ;

    /**
     * This is in pixels, not dips. A move shorter than 4 px on both axes adds no point to the
     * spline being created.
     */
    public static final float TOUCH_TOLERANCE = 4f;

    public ArrayList<Spline> splines; // The splines on the view.
    
    private Paint      m_paint;
    private LinearGradient m_gradient;
    private RectF      m_viewPort;
    private Rect       m_srcRect;
    private RectF      m_destRect;
    private Path       m_path;      // Path of current spline being created.
    private RectF      m_bBox;      // Bounding box of current spline being created.

    /**
     * Its size is both the live-drawing gate and the save gate. Down and Up each add one point, so
     * more than 2 means at least one Move point was collected.
     */
    private ArrayList<PointF> m_pxPts; // Pixel points of current spline being created.
    private PointF     m_last;      // The last point in m_pxPts, for continuing calculating
                                    // of the current spline being created.

    public NoteDataObject(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        m_context = context;
        density = getResources().getDisplayMetrics().density;
        
        splines = new ArrayList<>();
        erasedSplines = new ArrayList<>();

        // The icon is a 36 dp square, so at density 2 it is 72 x 72 px. preparePenIcon() redraws
        // it in place and never reallocates it.
        penIcon = Bitmap.createBitmap((int) (36 * density),
                (int) (36 * density), Bitmap.Config.ARGB_8888);

        m_paint = new Paint();
        m_paint.setAntiAlias(true);
        m_paint.setDither(true);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeJoin(Paint.Join.ROUND);
        m_paint.setStrokeCap(Paint.Cap.ROUND);
        // The gradient is 6 dp tall and fades from gray to transparent. It is built once with the
        // current density, and onDraw() paints it last over everything else.
        m_gradient = new LinearGradient(0, 0, 0, 6 * density,
                0xFF888888, 0x00000000, Shader.TileMode.CLAMP);

        m_viewPort = new RectF(0f, 0f, 0f, 0f);
        m_srcRect = new Rect(0, 0, 0, 0);
        m_destRect = new RectF(0f, 0f, 0f, 0f);

        m_path = new Path();
        m_bBox = new RectF(0f, 0f, 0f, 0f);
        m_pxPts = new ArrayList<>();
        m_last = new PointF(0f, 0f);
    }

    /**
     * Returns true if the text or the splines are modified, otherwise returns
     * false.
     */
    public boolean isModified() { return (textIsModified || splineIsModified); }

    /**
     * Resets all data to initial state.
     */
    public void reset() {
        noteID = 0; //Resets the Note ID.
        title = "";
        fileName = "";
        // Clearing the text fires onTextChanged(), which sets textIsModified. The modified flags
        // must therefore be cleared after this, not before. filePath, bgBitmap and the pen
        // settings are kept.
        getText().clear();
        splines.clear();
        erasedSplines.clear();
        cursorStart = -1;
        cursorEnd = -1;
        m_path.reset();
        m_bBox.set(0f, 0f, 0f, 0f);
        m_pxPts.clear();
        
        textIsModified = false;
        splineIsModified = false;
    }
    
    public void setBackground(int id) {
        // Destroy old background.
        if (bgBitmap != null) {
            // The old bitmap is released before decoding the new one. If the decode runs out of
            // memory, bgBitmap ends up null and onDraw() draws no background.
            bgBitmap.recycle();
            bgBitmap = null;
        }

        try {
            BitmapFactory.Options bo = new BitmapFactory.Options();
            bo.inPreferredConfig = Bitmap.Config.RGB_565; // No alpha channel.
            // The bitmap is kept at its resource pixel size. onDraw() treats those pixels as dips
            // and scales them by density itself.
            bo.inScaled = false;
            bgBitmap = BitmapFactory.decodeResource(m_context.getResources(), id, bo);
        }
        catch(OutOfMemoryError e) {
            String errStr = m_context.getResources().getString(R.string.error_out_of_memory);
            Toast.makeText(m_context, errStr, Toast.LENGTH_SHORT).show();
            bgBitmap = null;
        }
    }
    
    public void preparePenIcon() {
        // The given canvas is required to be clear.
        Canvas cnvs = new Canvas(penIcon);
        // penIcon is reused between calls, so the previous icon must be wiped first.
        cnvs.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Rect newRect = new Rect(0, 0, penIcon.getWidth(), penIcon.getHeight());

        if (penMode == NoteDataObject.MARKER_PEN) {
            Paint ppt = new Paint();
            ppt.setColor(foreSplineColor);
            int penWidth = (int) (foreSplineWidth * density);
            // This strip along the bottom shows the pen color at the pen width. For example, width
            // 3 at density 2 gives a 6 px strip. The pen bitmap drawn next is scaled to the whole
            // icon and lies over it.
            Rect r = new Rect(0, newRect.bottom - penWidth,
                    newRect.right, newRect.bottom);
            cnvs.drawRect(r, ppt);

            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pen);
            cnvs.drawBitmap(bmp, null, newRect, null);
        }
        else if (penMode == NoteDataObject.HIGHLIGHTER) {
            Paint ppt = new Paint();
            ppt.setColor(backSplineColor);
            int penWidth = (int) (backSplineWidth * density);
            Rect r = new Rect(0, newRect.bottom - penWidth,
                    newRect.right, newRect.bottom);
            cnvs.drawRect(r, ppt);

            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.highlighter);
            cnvs.drawBitmap(bmp, null, newRect, null);
        }
        else {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.eraser);
            cnvs.drawBitmap(bmp, null, newRect, null);
        }
    }

    @Override
    protected void onTextChanged(CharSequence str, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(str, start, lengthBefore, lengthAfter);

        // Any change that removes or adds characters counts as a modification, a replacement of the
        // same length too.
        if (lengthBefore != 0 || lengthAfter != 0)
            textIsModified = true;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        // If the selection range is changed, remember the range.
        if (selStart != selEnd) {
            cursorStart = selStart;
            cursorEnd = selEnd;
        }
        // If the cursor collapsed onto the start of the remembered range,
        // restore the remembered selection, clamped to the text length.
        else if ((selStart == cursorStart) && (cursorStart < cursorEnd)){
            int strLen = getText().length();
            if (cursorStart > strLen)
                cursorStart = strLen;
            if (cursorEnd > strLen)
                cursorEnd = strLen;
            // This fires onSelectionChanged() again with a non-empty range, which only stores the
            // range again.
            setSelection(cursorStart, cursorEnd);
        }
    }

    /**
     * Handles touch events according to Flag isDrawing.
     *
     * If isDrawing is false, we are in editing loop. In editing loop, this
     * code does not handle any events and calls super.onTouchEvent() to
     * handle all of them.
     *
     * If isDrawing is true, we are in drawing loop. In drawing loop, this
     * code handles touch down, touch move and touch up events and shows the
     * splines according to the handled events.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (!isDrawing)
            return super.onTouchEvent(event);

        float x = event.getX();
        // Adds the scroll-bar's y value to the touch's y value, because we have
        // to paint at "absolute position" (x, y + scroll_bar_y_value).
        float y = event.getY() + getScrollY();
        // For multi-touch, getAction() carries the pointer index. Secondary pointer events
        // therefore match none of the branches below and are simply consumed.
        int action = event.getAction(); 

        if (action == MotionEvent.ACTION_DOWN) {
            // Create new spline
            if (penMode != ERASER) {
                // The eraser creates no spline on Down. It only records the position in m_last.
                m_pxPts.clear();
                m_pxPts.add(new PointF(x, y));
                m_path.reset();
                m_path.moveTo(x, y);
                m_bBox.left = x;
                m_bBox.right = x;
                m_bBox.top = y;
                m_bBox.bottom = y;
            }
            m_last.x = x;
            m_last.y = y;
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            if (penMode == ERASER) {
                // The eraser is a square with an 8 dp half-size, so at density 2 it is 32 x 32 px.
                // m_path is reused to hold this square, and onDraw() outlines it in eraser mode.
                float eraserSize = SettingsActivity.ERASER_SIZE * density;
                m_path.reset();
                m_path.addRect(x-eraserSize, y-eraserSize, x+eraserSize, y+eraserSize, Path.Direction.CCW);
                int i = 0;
                while (i < splines.size()) {
                    boolean toBeErased = false;
                    Spline s = splines.get(i);
                    // isVisible was set by the last onDraw(), so splines outside the view port are
                    // never erased.
                    if (s.isVisible) {
                        // Pre-check with bounding box.
                        boolean b = true;
                        // A cheap rejection: the touch point must lie inside the spline's bBox,
                        // which is padded by the stroke width.
                        if (x < s.bBox.left)        b = false;
                        else if (x > s.bBox.right)  b = false;
                        if (y < s.bBox.top)         b = false;
                        else if (y > s.bBox.bottom) b = false;
                        if (b) {
                            // Only the stored points are tested, not the curve between them. A
                            // spline is erased when any point lies within eraserSize on both axes.
                            for (int j = 0; j < s.dpPts.length; j++) {
                                float sx = s.dpPts[j].x * density;
                                float sy = s.dpPts[j].y * density;
                                float dx = Math.abs(x - sx);
                                float dy = Math.abs(y - sy);
                                if ((dx < eraserSize) && (dy < eraserSize)) {
                                    toBeErased = true;
                                    break;
                                }
                            }
                        }
                    }
                    // i is not advanced after a removal because the next spline shifts into index
                    // i.
                    if (toBeErased) {
                        splines.remove(i);
                        erasedSplines.add(s);
                    }
                    else {
                        i++;
                    }
                }
                m_last.x = x;
                m_last.y = y;
            }
            else {
                float dx = Math.abs(x - m_last.x);
                float dy = Math.abs(y - m_last.y);
                // A point is collected when it moves far enough on either axis.
                if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                    // Collect a point
                    m_pxPts.add(new PointF(x, y));
                    if (x < m_bBox.left)        m_bBox.left = x;
                    else if (x > m_bBox.right)  m_bBox.right = x;
                    if (y < m_bBox.top)         m_bBox.top = y;
                    else if (y > m_bBox.bottom) m_bBox.bottom = y;

                    // Use quadTo method to make a bezier curve to a point.
                    // The control point is the last point, and the end point
                    // is the half distance position of the last point and
                    // the current point.
                    m_path.quadTo(m_last.x, m_last.y,
                                (m_last.x + x) / 2f, (m_last.y + y) / 2f);

                    m_last.x = x;
                    m_last.y = y;
                }
            }

            invalidate();
        }
        if (action == MotionEvent.ACTION_UP) {
            if (penMode != ERASER) {
                // Finish current spline
                m_pxPts.add(new PointF(x, y));
                if (x < m_bBox.left)        m_bBox.left = x;
                else if (x > m_bBox.right)  m_bBox.right = x;
                if (y < m_bBox.top)         m_bBox.top = y;
                else if (y > m_bBox.bottom) m_bBox.bottom = y;
                m_path.lineTo(x, y);
                if (m_pxPts.size() > 2) {
                    // Convert pixel points to dip (device independent) points
                    Spline newSpline = new Spline(m_pxPts.size());

                    if (penMode == MARKER_PEN) {
                        newSpline.color = foreSplineColor;
                        newSpline.dpWidth = foreSplineWidth;
                        newSpline.isBack = false;
                    }
                    else {
                        newSpline.color = backSplineColor;
                        newSpline.dpWidth = backSplineWidth;
                        newSpline.isBack = true;
                    }

                    PointF pt;
                    for (int i = 0; i < m_pxPts.size(); i++) {
                        pt = m_pxPts.get(i);
                        newSpline.dpPts[i].x = pt.x / density;
                        newSpline.dpPts[i].y = pt.y / density;
                    }

                    // The bBox is padded by the full stroke width and stays in pixels. For
                    // example, width 3 dp at density 2 adds 6 px on every side.
                    float strokeWidth = newSpline.dpWidth * density;
                    newSpline.bBox.left = m_bBox.left - strokeWidth;
                    newSpline.bBox.right = m_bBox.right + strokeWidth;
                    newSpline.bBox.top = m_bBox.top - strokeWidth;
                    newSpline.bBox.bottom = m_bBox.bottom + strokeWidth;
                    // The path is copied because m_path is reset below and reused for the next
                    // stroke.
                    newSpline.path = new Path(m_path);

                    splines.add(newSpline);

                    splineIsModified = true;
                }
                m_bBox.set(0f, 0f, 0f, 0f);
                m_pxPts.clear();
            }
            // This also clears the eraser mark, so onDraw() stops drawing it.
            m_path.reset();

            invalidate();
        }

        return true;
    }

    /**
     * Override onDragEvent() to ignore drag events.
     */
    @Override
    public boolean onDragEvent(DragEvent event) {
        // Disable drop operation.
        return true;
    }

    /**
     * Draws the note.
     *
     * <p>Draws the background, the splines and text, then draws a gradient
     * rectangle on top. In Drawing Mode, draws the spline being created or
     * the eraser area. Skips out-range splines.</p>
     *
     * <p>The back splines (behind text strokes) are drawn before drawing of
     * EditText by onDraw() method of base class, so that they are behind the
     * text strokes. The front splines (above text strokes) are drawn after
     * drawing of EditText by onDraw() method of base class, so that they are
     * above the text strokes. So the calling order of super.onDraw() and the
     * spline drawing matters.</p>
     *
     * <p>All member variables used in this method must not be recycled and
     * created or initialized here!!! This method must draw fast!</p>
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(); // Pixel width of the text edit.
        float h = getHeight();
        
        // The previous onDraw() left the gradient shader and the fill style on m_paint.
        m_paint.setShader(null);
        m_paint.setStyle(Paint.Style.STROKE);

        // Bitmap pixels are treated as dips, so one screen pixel covers 1/density bitmap pixels.
        float px2bmp = 1f / density; // pixel-to-dip conversion ratio (of scale)

        // The view port is in content coordinates, the same ones the splines use. Its left edge
        // stays 0.
        m_viewPort.top = getScrollY();
        m_viewPort.right = w;
        m_viewPort.bottom = m_viewPort.top + h;

        if (bgBitmap != null) {
            // convert width and height of the background picture from
            // dips (Device Independent Pixels) to pixels.
            float bgWidth = bgBitmap.getWidth() * density;
            float bgHeight = bgBitmap.getHeight() * density;

            // Offset of the view port top inside one background tile.
            float top = m_viewPort.top;
            // This takes the scroll offset modulo the tile height. For example, bgHeight 400 and
            // scrollY 1000 give top 200 and remainHeight 200.
            while (top >= bgHeight)
                top -= bgHeight;
            float remainHeight = bgHeight - top;

            m_destRect.top = m_viewPort.top;
            while (m_destRect.top < m_viewPort.bottom) {
                // Height of current output area: limited by the rest of the
                // view port and by the rest of the current tile.
                float drawHeight = m_viewPort.bottom - m_destRect.top;
                if (drawHeight > remainHeight)
                    drawHeight = remainHeight;

                m_destRect.bottom = m_destRect.top + drawHeight;
                // Source rows are in bitmap pixels. For example, top 200 px at density 2 starts at
                // row 100.
                m_srcRect.top = (int) (top * px2bmp);
                m_srcRect.bottom = m_srcRect.top + (int) (drawHeight * px2bmp);

                // Tile the background horizontally.
                float drawWidth = 0;
                // The last tile in a row is cropped to the remaining view width.
                for (float x = 0; x < w; x += drawWidth) {
                    drawWidth = w - x;
                    if (drawWidth > bgWidth)
                        drawWidth = bgWidth;

                    m_destRect.left = x;
                    m_destRect.right = x + drawWidth;
                    m_srcRect.left = 0;
                    m_srcRect.right = (int) (drawWidth * px2bmp);
                    canvas.drawBitmap(bgBitmap, m_srcRect, m_destRect, null);
                }

                m_destRect.top += drawHeight;
                // Following tiles start at the top of the background.
                remainHeight = bgHeight;
                top = 0f;
            }
        }


        for (int i = 0; i < splines.size(); i++) {
            Spline s = splines.get(i);
            if (!s.isBack)
                continue;
            // isVisible is recomputed on every draw and is also read by the eraser. Only the top,
            // bottom and right edges of the view port are checked.
            s.isVisible = true;
            if (s.bBox.bottom < m_viewPort.top)
                s.isVisible = false;
            else if (s.bBox.top > m_viewPort.bottom)
                s.isVisible = false;
            else if (s.bBox.left > m_viewPort.right)
                s.isVisible = false;
            if (!s.isVisible)
                continue;

            m_paint.setColor(s.color);
            m_paint.setStrokeWidth(s.dpWidth * density);
            canvas.drawPath(s.path, m_paint);
        }
        // Draw the spline being created
        if ((penMode == HIGHLIGHTER) && (m_pxPts.size() > 2)) {
            m_paint.setColor(backSplineColor);
            m_paint.setStrokeWidth(backSplineWidth * density);
            canvas.drawPath(m_path, m_paint);
        }
        

        // This must come between the back and front spline loops. Moving it changes which strokes
        // cover the text.
        super.onDraw(canvas);


        for (int i = 0; i < splines.size(); i++) {
            Spline s = splines.get(i);
            if (s.isBack)
                continue;
            s.isVisible = true;
            if (s.bBox.bottom < m_viewPort.top)
                s.isVisible = false;
            else if (s.bBox.top > m_viewPort.bottom)
                s.isVisible = false;
            else if (s.bBox.left > m_viewPort.right)
                s.isVisible = false;
            if (!s.isVisible)
                continue;

            m_paint.setColor(s.color);
            m_paint.setStrokeWidth(s.dpWidth * density);
            canvas.drawPath(s.path, m_paint);
        }
        // Draw the spline being created
        if ((penMode == MARKER_PEN) && (m_pxPts.size() > 2)) {
            m_paint.setColor(foreSplineColor);
            m_paint.setStrokeWidth(foreSplineWidth * density);
            canvas.drawPath(m_path, m_paint);
        }


        // Draw the eraser area mark
        if (penMode == ERASER && !m_path.isEmpty()) {
            m_paint.setColor(0xFFFF0000);
            // A stroke width of density gives a 1 dp outline around the eraser square.
            m_paint.setStrokeWidth(density);
            canvas.drawPath(m_path, m_paint);
        }

        // Paints gradient on top.
        m_paint.setShader(m_gradient);
        m_paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, w, 6 * density, m_paint);
    }

    
} //class NoteDataObject
