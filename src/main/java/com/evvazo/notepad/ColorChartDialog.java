/*
 * Shows a dialog with a 16-by-14 grid of preset colors, and reports the touched color to the
 * caller. ColorChartView draws the grid from stockColors in row-major order and outlines the
 * selected cell. On touch-down it maps the touch point back to a table index and calls its
 * listener. The dialog gives the view a callback that forwards the color to the caller's listener
 * and then dismisses the dialog. In onCreate it sizes the cells from the display metrics, which
 * requires the context to be an EditorActivity.
 */
package com.evvazo.notepad;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

public class ColorChartDialog extends Dialog
{
	// Chart colors, 16 columns by 14 rows.
	public static final int[] stockColors = new int[] {
		-6697984, -5589248, -4740608, -3368704, -13312, -13261, -13210, -26368, -39424, -26266, -39373, -52480, -3394816, -3399151, -3403486, -3407821,
		-3342592, -3342541, -13421824, -10066432, -6711040, -3355648, -256, -3368653, -3381709, -13434880, -10092544, -6750208, -3407872, -65536, -52378, -65485,
		-6684928, -3342490, -6697933, -10066381, -6710989, -3355597, -205, -6724096, -6737152, -10079437, -6737101, -3394765, -52429, -3394714, -39271, -65434,
		-10027264, -6684826, -10040269, -10053376, -6710938, -3355546, -154, -6724045, -10079488, -6723994, -3381658, -39322, -6750157, -3394663, -39220, -65383,
		-13369600, -10027213, -13395712, -10040320, -6684877, -3355495, -103, -3368602, -3381760, -3368551, -26215, -52327, -3407770, -6750106, -52276, -65332,
		-16724992, -13382656, -13408768, -10053325, -6697882, -3342439, -52, -13159, -26317, -13108, -26164, -3381607, -6737050, -10092493, -3407719, -13434829,
		-13382605, -10040218, -16711936, -13369549, -10027162, -6684775, -3342388, -1, -3355444, -6710887, -3368500, -6723943, -6736999, -6750055, -10079386, -10092442,
		-16751104, -13408717, -16738048, -13395661, -10053274, -6697831, -10066330, -13421773, -16777216, -13057, -26113, -39169, -52225, -65281, -3381556, -3394612,
		-16764160, -16724941, -16751053, -13395610, -10040167, -6684724, -3342337, -13395457, -6697729, -3355393, -3368449, -6723892, -10079335, -13434778, -6750004, -3407668,
		-16711885, -13369498, -16737997, -16724890, -13369447, -6684673, -6697780, -16750900, -10053172, -6710785, -6710836, -6736897, -10092340, -10092391, -3394561, -3407617,
		-16711834, -10027111, -13382554, -16737946, -10027009, -10040116, -10053223, -16764058, -13408615, -10066177, -10066228, -10066279, -13434727, -6736948, -3381505, -6749953,
		-16711783, -10027060, -13382503, -13369345, -13382452, -13395559, -13408666, -16750951, -16764007, -13421569, -13421620, -13421671, -13421722, -10079284, -6723841, -10092289,
		-16711732, -13369396, -16711681, -16724788, -16737895, -16751002, -16764109, -13395508, -13408564, -16776961, -16777012, -16777063, -16777114, -16777165, -10079233, -13434625,
		-16724839, -16733513, -16730198, -16737844, -16737793, -16724737, -13382401, -10040065, -10053121, -13408513, -16750849, -16763905, -16763956, -15654196, -14544436, -13434676
	};
	
	/**
	 * Receives one entry of stockColors, as an int that has already been handed to Paint.setColor
	 * for drawing.
	 */
	public interface OnColorPickListener
	{
		void onColorPicked(int color);
	}
	
	/** View */
	static private class ColorChartView extends View
	{
		/**
		 * Index into stockColors of the outlined cell. The default of 120 is row 7, column 8 (120
		 * / 16 = 7, 120 % 16 = 8); it stays in use when the initial color is not in the table.
		 */
		private int m_colorIndex = 120;
		private Paint m_paint = new Paint();
		private OnColorPickListener m_listener;
		/**
		 * Preferred cell size in pixels, used only by onMeasure. The dialog overwrites it before
		 * the view is shown. Drawing and hit-testing use the real view size instead.
		 */
		public int cellWidth = 100;
		
		public ColorChartView(Context context, OnColorPickListener listener, int color)
		{
			super(context);
			m_listener = listener;
			// Linear search in which the first equal entry wins.
			for(int i = 0; i < stockColors.length; i ++)
			{
				if(stockColors[i] == color) 
				{
					m_colorIndex = i;
					break;
				}
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
		{
			// Ignores the parent's measure specs and always asks for exactly 16 by 14 cells.
			setMeasuredDimension(cellWidth * 16, cellWidth * 14);
		}
		
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouchEvent(MotionEvent event) 
		{
			boolean ret = false;
			// Only touch-down selects a color; every other action goes to the default handling.
			if(event.getAction() == MotionEvent.ACTION_DOWN)
		    {
				// (x, y) to cell position.
				float x = event.getX();
				float y = event.getY();
				// Uses the real view size, so the mapping holds even when the parent did not grant
				// the measured size. Example: width 800 gives 50 px columns, so x = 275 gives
				// column 5; y in row 3 then gives index 3 * 16 + 5 = 53.
				int cx = (int)(x / (getWidth() / 16.0f));
				int cy = (int)(y / (getHeight() / 14.0f));
				m_colorIndex = cy * 16 + cx;
				if(m_listener != null) 
					m_listener.onColorPicked(stockColors[m_colorIndex]);
				invalidate();
				ret = true;
		    }
			else 
				ret = super.onTouchEvent(event);
			return ret;
		}
		
		@Override
		protected void onDraw(Canvas canvas) 
		{
			// Float division lets the cells fill the view exactly, with no leftover strip.
			float cellWidth = getWidth() / 16.0f;
			float cellHeight = getHeight() / 14.0f;
			super.onDraw(canvas);
			
			// Draw 16 x 14 cells.
			float y1 = 0;
			float y2 = cellHeight;
			// Walks the table in the same row-major order used by the touch mapping (index = row *
			// 16 + column).
			int colorIndex = 0;
			m_paint.setStyle(Paint.Style.FILL);
			m_paint.setStrokeWidth(0);
			for(int y = 0; y < 14; y ++)
			{
				float x1 = 0;
				float x2 = cellWidth;
				for(int x = 0; x < 16; x ++)
				{
					m_paint.setColor(stockColors[colorIndex ++]);
					canvas.drawRect(x1, y1, x2, y2, m_paint);
					// Each cell starts where the previous one ended, so float rounding leaves no
					// gaps between cells.
					x1 = x2;
					x2 += cellWidth;
				}
				y1 = y2;
				y2 += cellHeight;
			}
			
			// Draw the currently selected cell.
			int cx = m_colorIndex % 16;
			int cy = m_colorIndex / 16;
			float x1 = cx * cellWidth;
			float x2 = x1 + cellWidth;
			y1 = cy * cellHeight;
			y2 = y1 + cellHeight;
			// The outline is drawn after all fills, so it sits on top of the neighbouring cells.
			m_paint.setStyle(Paint.Style.STROKE);
			m_paint.setStrokeWidth(2);
			m_paint.setColor(Color.MAGENTA);
			canvas.drawRect(x1, y1, x2, y2, m_paint);
		}
	}

	/** Form */
	private Context m_context;
	private int m_initialColor;
    private OnColorPickListener m_listener = null; // Caller.
    
    public ColorChartDialog(Context context, OnColorPickListener listener, int defaultColor) 
    {
        super(context, android.R.style.Theme_Holo_Dialog);
        m_context = context;
        m_listener = listener;
        m_initialColor = defaultColor;
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Wraps the caller's listener, so a pick both reports the color and closes the dialog.
		OnColorPickListener callback = new OnColorPickListener()
			{
				public void onColorPicked(int color) 
				{
					m_listener.onColorPicked(color);
					dismiss();
				}
			};
			
		ColorChartView view = new ColorChartView(getContext(), callback, m_initialColor);
			
    	// Get metrics.
    	EditorActivity activity = (EditorActivity)m_context;
    	DisplayMetrics metrics = new DisplayMetrics();
    	Display display = activity.getWindowManager().getDefaultDisplay();
    	display.getMetrics(metrics);
    	// Aims for 9/10 of the width over 16 columns and 8/10 of the height over 14 rows. Example:
    	// on a 1080 x 1920 display, cx = 9720 / 160 = 60 and cy = 15360 / 140 = 109.
    	int cx = (metrics.widthPixels * 9) / 160;
    	int cy = (metrics.heightPixels * 8) / 140;
    	// Takes the smaller value so that square cells fit both ways. In the example, 60 gives a
    	// 960 x 840 chart.
    	if(cx < cy) 
    		view.cellWidth = cx;
    	else
    		view.cellWidth = cy;
    	
    	setContentView(view);
        setTitle(R.string.color_dialog_title);
	}
}
