/*
 * Draws a white text badge at a view's top-right corner, sized from the text paint. draw does
 * nothing while the text is null or empty, and a badge image, when set, replaces the red rounded
 * shape.
 */
package support;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A badge at the top-right corner of a view: its text in white, on the badge image when one is
 * given, else on a red rounded shape.
 */
public class BadgeDrawable {

	private final View view;
	private String badgeText = "";
	private Drawable badgeImage;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BadgeDrawable(View view) {
		this.view = view;
		float density = view.getResources().getDisplayMetrics().density;
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(12 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		shapePaint.setColor(Color.RED);
	}

	public void setBadgeText(String text) {
		badgeText = text;
	}

	public void setBadgeImage(ImageLoader image) {
		badgeImage = image.getDrawable();
	}

	public void draw(Canvas canvas) {
		if (badgeText == null || badgeText.isEmpty())
			return;
		Rect textBounds = new Rect();
		textPaint.getTextBounds(badgeText, 0, badgeText.length(), textBounds);
		int pad = Math.round(textPaint.getTextSize() / 3);
		int height = Math.round(textPaint.getTextSize()) + 2 * pad;
		// Width never drops below height, so a short text gives a circle; at density 1 the text
		// size is 12, the padding 4 and the badge 20 pixels tall.
		int width = Math.max(height, textBounds.width() + 2 * pad);
		// Adding the scroll offsets keeps the badge at the visible corner when the content is
		// scrolled.
		int right = view.getWidth() + view.getScrollX();
		int top = view.getScrollY();
		Rect bounds = new Rect(right - width, top, right, top + height);
		if (badgeImage != null) {
			badgeImage.setBounds(bounds);
			badgeImage.draw(canvas);
		} else {
			canvas.drawRoundRect(new RectF(bounds), height / 2f, height / 2f, shapePaint);
		}
		// Text bounds are measured from the baseline, so subtracting their centre puts the glyphs'
		// middle on the badge's middle.
		canvas.drawText(badgeText, bounds.exactCenterX(), bounds.exactCenterY() - textBounds.exactCenterY(), textPaint);
	}
}
