/*
 * Models one text box on a card: its bounds, text, size, colour and alignment, and renders it to a
 * Canvas. setText splits the text at newlines, wraps each piece to the box width, and stores the
 * line lengths in index. draw then replays those lengths over the newline-free text. Until real
 * text is set, draw shows the application's source text with a dashed border instead. The Rect,
 * Paint and application fields are transient and rebuilt lazily, so they come back after
 * deserialization.
 */
package cn.brirovia.holidaycards.international;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;

public class TextRect implements Serializable {

	private static final long serialVersionUID = 1L;
	private int left;
	private int top;
	private int width;
	private int height;
	/**
	 * Built on first getRect call from left, top, width and height, so it is null again after
	 * deserialization until requested.
	 */
	private transient Rect rect;
	private transient Paint paint;
	private String text = null;
	private String srcText = null;
	// First entry is the start offset, each following entry is the length of one drawn line
	private ArrayList<Integer> index = new ArrayList<Integer>();
	private int size = -1;
	/**
	 * Holds a colour resource id, not a colour value; getPaint resolves it through
	 * Resources.getColor.
	 */
	private int color = -1;
	private boolean isCenter = true;
	private transient HolidayCardsApplication hca;
	private boolean is_edited = false;
	private float textHeight;

	public TextRect(Context mContext, int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		text = getApplication(mContext).getSrcText();
		srcText = getApplication(mContext).getSrcText();

	}

	public HolidayCardsApplication getApplication(Context mContext) {
		if (hca == null)
			hca = (HolidayCardsApplication) mContext.getApplicationContext();
		return hca;

	}

	/**
	 * Reuses one anti-aliased Paint but reapplies size, colour and alignment on every call, so it
	 * reflects the latest setText values.
	 */
	private Paint getPaint(Context mContext) {

		if (paint == null) {
			paint = new Paint();
			paint.setAntiAlias(true);
		}
		paint.setTextSize(size);
		paint.setColor(mContext.getResources().getColor(color));
		if (isCenter)
			paint.setTextAlign(Paint.Align.CENTER);
		else
			paint.setTextAlign(Paint.Align.LEFT);
		return paint;
	}

	public Rect getRect() {
		if (rect == null)
			rect = new Rect(left, top, left + width, top + height);
		return rect;

	}

	public String getText() {
		return text;
	}

	public int getSize() {
		return size;
	}

	public int getColor() {
		return color;
	}

	public String getSrcText() {
		return srcText;
	}

	public boolean isCenter() {
		return isCenter;
	}

	public boolean isEdited() {
		return is_edited;
	}

	public void setText(Context mContext, String newText, int textSize, int textColor, boolean center) {
		is_edited = true;
		size = textSize;
		color = textColor;
		srcText = newText;
		isCenter = center;
		Paint.FontMetrics fm = getPaint(mContext).getFontMetrics();
		// Line pitch from ascent to bottom; ascent is negative, so this adds its magnitude.
		textHeight = fm.bottom - fm.ascent;
		ArrayList<Integer> temp = new ArrayList<Integer>();
		int start = 0, x, y;
		StringBuffer sb = new StringBuffer();
		temp.add(start);
		// Collects the start, each newline position and the end; for "ab\ncd" this is [0, 2, 5].
		while ((start = newText.indexOf("\n", start)) >= 0) {
			temp.add(start);
			start++;
		}
		temp.add(newText.length());
		index.clear();
		index.add(0);
		// Each segment after the first skips its leading newline. For "ab\ncd" the segments are
		// "ab" and "cd", giving index [0, 2, 2] and text "abcd".
		for (int line = 0; line < temp.size() - 1; line++) {
			if (line == 0) {
				sb.append(newText.substring(temp.get(line), temp.get(line + 1)));
				x = temp.get(line);
			} else {
				sb.append(newText.substring(temp.get(line) + 1, temp.get(line + 1)));
				x = temp.get(line) + 1;
			}
			// breakText returns how many characters fit in the rect width. Each result becomes one
			// drawn line, until a segment is used up; an empty segment is kept as a blank line.
			if (x == temp.get(line + 1))
				index.add(0);
			// Offsets here count into newText, but the summed lengths line up with text because
			// text drops exactly the skipped newlines.
			while ((y = getPaint(mContext).breakText(newText, x, temp.get(line + 1),
					true, width, null)) > 0) {
				x += y;
				index.add(y);
			}
		}
		text = sb.toString();

	}

	/**
	 * Shows wrapped text when it is non-blank and differs from the application's source text, or
	 * always when saving; otherwise shows the placeholder unless saving.
	 */
	public void draw(Context mContext, Canvas canvas, boolean isSave) {
		try {
			if ((text != null && !text.trim().equals("") && !text
					.equals(getApplication(mContext).getSrcText()))
					|| isSave) {
				if (index.size() > 0) {
					// Counts how many lines fit. With height 300 and textHeight 50 that is 6;
					// three lines then give start (6-4+1)/2 = 1.5, so baselines land at top+125,
					// 175 and 225.
					int yoffset = (int) (getRect().height() / textHeight);
					float start = (float) (yoffset - index.size() + 1) / 2;
					int x = index.get(0);
					for (int i = 0; i < index.size() - 1; i++) {
						int y = x + index.get(i + 1);
						// Only centred text is centred vertically; left-aligned text starts from
						// the top edge.
						if (isCenter)
							canvas.drawText(text, x, y, left + width / 2,
									top + (start + i + 1) * textHeight,
									getPaint(mContext));
						else
							canvas.drawText(text, x, y, left, top + (i + 1)
									* textHeight, getPaint(mContext));
						x = y;
					}
				} else if (!isSave) {
					drawInitText(canvas);
				}
			} else if ((text == null || text.trim().equals("") || text
					.equals(getApplication(mContext).getSrcText()))
					&& !isSave) {
				drawInitText(canvas);
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(5);
				Path path = new Path();
				RectF rect = new RectF(left, top, left + width, top + height);
				path.addRoundRect(rect, 15, 15, Path.Direction.CW);
				// Dashes of 5 on, 5 off, with phase 1, around a rectangle with corners of radius
				// 15.
				PathEffect effects = new DashPathEffect(new float[] { 5, 5, 5,
						5 }, 1);
				paint.setPathEffect(effects);
				canvas.drawPath(path, paint);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws text at a fixed size of 45 in black, centred and wrapped to the box width, independent
	 * of the stored size and colour.
	 */
	private void drawInitText(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setTextSize(45);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		int fontHeight = (int) (fm.descent - fm.ascent - 2 * (fm.ascent - fm.top));
		int x = 0, y = 0, index = 1;
		while ((y = paint.breakText(text, x, text.length(), true, width, null)) > 0) {
			canvas.drawText(text, x, x + y, left + width / 2, index++
					* fontHeight + top, paint);
			x += y;
		}
	}
}
