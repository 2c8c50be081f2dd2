/*
 * Draws the stars as paths on a canvas and turns touch positions into a rating. onMeasure asks for
 * maxRating star cells side by side; onDraw splits the real width into equal cells and draws one
 * star in each. onTouchEvent maps x to a cell index, stores it in _rating, redraws, and reports
 * the rating when the finger lifts.
 */
package fenvetix.postero;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of stars, the first "rating" of them filled. When editable, touching or sliding along the
 * row picks the rating under the finger (at least one star), and lifting the finger tells the
 * RatedListener the rating chosen.
 */
public class RatingView extends View {
	private static final float STAR_SIZE_DP = 24f;

	private int _rating;
	private int _maxRating;
	private boolean _editable;
	private RatedListener _ratedListener;

	private float _starSize;
	private Paint _paint;
	private Path _star;
	private int _onColour;
	private int _offColour;

	public RatingView(Context context, int rating, int maxRating, boolean editable) {
		super(context);
		_rating = rating;
		_maxRating = maxRating;
		_editable = editable;

		// Converts 24 dp to pixels for this screen's density. Measuring, stroke width and drawing
		// all use this pixel size.
		_starSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STAR_SIZE_DP, getResources().getDisplayMetrics());
		_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_paint.setStrokeWidth(_starSize / 16f);
		_star = new Path();
		_onColour = getResources().getColor(R.color.screen_text_value);
		_offColour = getResources().getColor(R.color.screen_text_off);
	}

	public void setOnRatedListener(RatedListener listener) {
		_ratedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for maxRating stars in a row and one star high; resolveSize lets the parent's
		// limits win.
		setMeasuredDimension(resolveSize((int) (_starSize * _maxRating), widthMeasureSpec),
				resolveSize((int) _starSize, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float step = (float) getWidth() / _maxRating;
		// The star's radius is 45% of the smaller side of its cell, so it fits the cell with a
		// small margin.
		float outer = Math.min(step, getHeight()) * 0.45f;
		float inner = outer * 0.4f;

		for (int i = 0; i < _maxRating; i++) {
			float cx = step * (i + 0.5f);
			float cy = getHeight() / 2f;

			// Five points, starting at the top and alternating between the outer and inner radius.
			_star.reset();
			for (int p = 0; p < 10; p++) {
				// The angle steps by 36 degrees. p = 0 is at -90 degrees, which is the top,
				// because canvas y grows downward.
				double angle = Math.PI * p / 5 - Math.PI / 2;
				float r = (p % 2 == 0) ? outer : inner;
				float x = cx + (float) (r * Math.cos(angle));
				float y = cy + (float) (r * Math.sin(angle));
				if (p == 0)
					_star.moveTo(x, y);
				else
					_star.lineTo(x, y);
			}
			_star.close();

			if (i < _rating) {
				_paint.setStyle(Paint.Style.FILL);
				_paint.setColor(_onColour);
			} else {
				_paint.setStyle(Paint.Style.STROKE);
				_paint.setColor(_offColour);
			}
			canvas.drawPath(_star, _paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!_editable)
			return super.onTouchEvent(event);

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// For example, a width of 240 with 5 stars gives cells 48 wide; x = 100 gives
				// 2.08, rounded up to 3. x = 0 gives 0, clamped to 1 on the next line.
				int rating = (int) Math.ceil(event.getX() / ((float) getWidth() / _maxRating));
				rating = Math.max(1, Math.min(_maxRating, rating));
				// Redraws only when the rating actually changes during a slide.
				if (rating != _rating) {
					_rating = rating;
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
				// Reported on every lift, even if the rating did not change.
				if (_ratedListener != null)
					_ratedListener.onRated(_rating);
				return true;
		}
		return super.onTouchEvent(event);
	}
}
