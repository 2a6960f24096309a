/*
 * Shows a dialog with a 4 by 3 grid of sample lines, one for each width in stockWidth, and reports
 * the width the user taps. The dialog wraps the caller's listener so that a pick is forwarded and
 * the dialog is dismissed in one step. WidthChartView sizes its cells from the display density and
 * highlights the cell of the starting width. It maps a touch-down position to a grid index and
 * draws each cell's line at that width times density.
 */
package com.evvazo.notepad;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class WidthChartDialog extends Dialog {
	/**
	 * Twelve widths in dp, laid out row by row in the grid: index = row * 4 + column.
	 */
	public static final int stockWidth[] = 
				new int[] { 1, 2, 3, 5, 6, 8, 11, 14, 17, 23, 30, 40 };
	
	public static interface OnWidthPickListener {
		public void onWidthPicked(int width);
	}
	private Context m_context;
	private int m_initialWidth = 3;
	private int m_lineColor = 0xff000000;
	
	private OnWidthPickListener m_listener = null;
	
	public WidthChartDialog(Context context, OnWidthPickListener listener, 
							int dpWidth, int lineColor) {
		super(context, android.R.style.Theme_Holo_Light_Dialog);
		m_context = context;
		m_listener = listener;
		m_initialWidth = dpWidth;
		m_lineColor = lineColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller's listener receives the width, and then the dialog closes itself.
		OnWidthPickListener listener = new OnWidthPickListener() {
			@Override
			public void onWidthPicked(int dpWidth) {
				m_listener.onWidthPicked(dpWidth);
				dismiss();
			}
		};
		
		float density = m_context.getResources().getDisplayMetrics().density;
		
		WidthChartView widthChart = new WidthChartView(getContext(), listener, m_initialWidth, density);
		// Lines drawn in opaque white would vanish against the white cells, so they are drawn in
		// light grey instead.
		if (m_lineColor == 0xffffffff) widthChart.lineColor = 0xffcccccc;
		else widthChart.lineColor = m_lineColor;
		setContentView(widthChart);
		setTitle(R.string.width_dialog_title);
	}
	
	private static class WidthChartView extends View {
		private int m_cellWidth = 80;
		private int m_cellHeight = 40;
		private float m_density = 1.0f;
		public int lineColor = 0xff000000;
		
		/**
		 * Default index 2 is width 3; it stays selected when the starting width is not in
		 * stockWidth.
		 */
		private int m_selectedIndex = 2;
		
		private OnWidthPickListener m_listener;
		private Paint m_paint = new Paint();
		private Rect m_rect = new Rect(0, 0, 0, 0);
		private Rect m_innerRect = new Rect(0, 0, 0, 0);
		
		public WidthChartView(Context context, OnWidthPickListener listener, int dpWidth, float density) {
			super(context);
			m_listener = listener;
			m_density = density;
			for (int i = 0; i < stockWidth.length; i++) {
				if (stockWidth[i] == dpWidth) {
					m_selectedIndex = i;
					break;
				}
			}
			// Cells are 80 by 50 dp converted to pixels, so at density 2.0 they are 160 by 100;
			// this overrides the field defaults.
			m_cellWidth = (int)(80.0f * m_density);
			m_cellHeight = (int)(50.0f * m_density);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ignores the parent's measure specs and always asks for exactly four cells wide and
			// three cells high.
			setMeasuredDimension(m_cellWidth * 4, m_cellHeight * 3);
		}
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean bResult = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int x = (int)event.getX();
				int y = (int)event.getY();
				// At density 1.0, a touch at (170, 60) gives column 2 and row 1, so index 6 and
				// width 11.
				int row = y / m_cellHeight;
				int col = x / m_cellWidth;
				m_selectedIndex = row * 4 + col;
				if (m_listener != null) m_listener.onWidthPicked(stockWidth[m_selectedIndex]);
				invalidate();
				bResult = true;
			} else {
				bResult = super.onTouchEvent(event);
			}
			return bResult;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Two dp of padding separates each cell's border from the cell's edge.
			int padding = (int)(2.0f * m_density);
			super.onDraw(canvas);
			int index = 0;
			m_rect.top = 0;
			m_rect.bottom = m_cellHeight;
			for (int j = 0; j < 3; j++) {
				m_rect.left = 0;
				m_rect.right = m_cellWidth;
				for (int i = 0; i < 4; i++) {
					m_paint.setStyle(Paint.Style.FILL);
					m_paint.setColor(0xffffffff);
					canvas.drawRect(m_rect, m_paint);
					m_innerRect.left = m_rect.left + padding;
					m_innerRect.right = m_rect.right - padding;
					m_innerRect.top = m_rect.top + padding;
					m_innerRect.bottom = m_rect.bottom - padding;
					m_paint.setStyle(Paint.Style.STROKE);
					m_paint.setStrokeWidth(1.0f);
					// The selected cell gets a highlight-coloured border, and every other cell
					// gets a black one.
					if (index == m_selectedIndex) {
						m_paint.setColor(0xffff00ff);
					} else {
						m_paint.setColor(0xff000000);
					}
					canvas.drawRect(m_innerRect, m_paint);
					// Shrinking the rectangle one pixel on each side keeps the sample line inside
					// the border.
					m_innerRect.left += 1;
					m_innerRect.right -= 1;
					
					// The width is scaled by density so that the sample matches the dp value it
					// stands for.
					float lineWidth = stockWidth[index] * m_density;
					m_paint.setStrokeWidth(lineWidth);
					m_paint.setColor(lineColor);
					int y = (m_innerRect.top + m_innerRect.bottom) / 2;
					canvas.drawLine(m_innerRect.left, y, m_innerRect.right, y, m_paint);
										
					m_rect.left = m_rect.right;
					m_rect.right += m_cellWidth;
					index++;
				}
				m_rect.top = m_rect.bottom;
				m_rect.bottom += m_cellHeight;
			}
		}	// onDraw() method
	}		// WidthChartView class
}  // WidthChartDialog class
