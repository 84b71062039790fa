package shadows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the host's android.graphics.Movie, which has no native part under Robolectric.
 * This Robolectric shadow reads a GIF's size and frame delays from its bytes and draws its first
 * frame, as BitmapFactory decodes it; it plays no later frames. robolectric.properties registers it.
 */
@Implements(Movie.class)
public class ShadowMovie {

	private int width;
	private int height;
	private int duration;
	private Bitmap firstFrame;

	@Implementation
	protected static Movie decodeByteArray(byte[] data, int offset, int length) {
		if (length < 13 || data[offset] != 'G' || data[offset + 1] != 'I' || data[offset + 2] != 'F')
			return null;
		Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
		ShadowMovie shadow = Shadow.extract(movie);
		shadow.width = u16(data, offset + 6);
		shadow.height = u16(data, offset + 8);
		shadow.duration = frameDelays(data, offset, offset + length);
		shadow.firstFrame = BitmapFactory.decodeByteArray(data, offset, length);
		return movie;
	}

	private static int u16(byte[] data, int at) {
		return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
	}

	/** The sum of the delays of the graphic control extensions, in milliseconds. */
	private static int frameDelays(byte[] data, int start, int end) {
		int at = start + 13;
		int flags = data[start + 10] & 0xff;
		if ((flags & 0x80) != 0)
			at += 3 << ((flags & 7) + 1);
		int total = 0;
		while (at + 1 < end) {
			int block = data[at] & 0xff;
			if (block == 0x21) {
				if ((data[at + 1] & 0xff) == 0xF9 && at + 5 < end)
					total += u16(data, at + 4) * 10;
				at = skipSubBlocks(data, at + 2, end);
			} else if (block == 0x2C && at + 9 < end) {
				flags = data[at + 9] & 0xff;
				at += 10;
				if ((flags & 0x80) != 0)
					at += 3 << ((flags & 7) + 1);
				at = skipSubBlocks(data, at + 1, end);
			} else {
				break;
			}
		}
		return total;
	}

	private static int skipSubBlocks(byte[] data, int at, int end) {
		while (at < end && data[at] != 0)
			at += (data[at] & 0xff) + 1;
		return at + 1;
	}

	@Implementation
	protected int width() {
		return width;
	}

	@Implementation
	protected int height() {
		return height;
	}

	@Implementation
	protected int duration() {
		return duration;
	}

	@Implementation
	protected boolean setTime(int time) {
		// The time is ignored and false is returned, while Android's Movie moves to the frame at
		// that time.
		return false;
	}

	@Implementation
	protected void draw(Canvas canvas, float x, float y) {
		if (firstFrame != null)
			canvas.drawBitmap(firstFrame, x, y, null);
	}
}
