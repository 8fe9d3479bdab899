/*
 * Draws a square gauge with a 270-degree ring: a background track, a progress arc coloured red,
 * yellow or green by value bands, an optional dot at the progress end, an optional translucent
 * second arc running past the progress, and either a centred number over a gradient disc or a
 * drawable icon. The inner listener classes write the shared limits and maxValue onto the view and
 * drive it by setting its public fields and starting SweepAnimation, whose frames update
 * sweepAngle, sweepOffset and displayValue before each invalidate. Values map to degrees as value
 * * 270 / maxValue, and currentStep keeps the degrees already reached between animations. onDraw
 * must run drawArc first, because drawArc recomputes strokeOffset and arcBounds, which the later
 * drawing steps read.
 */
package com.intel.shg.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;
import app.device.util.AppState;

/**
 * Configuration lives in public mutable fields shared with the inner classes; the paints are built
 * in initPaints, so changing a colour or width field afterwards does not alter a paint unless
 * initPaints runs again or the paint is set directly.
 */
public class Gauges extends View {

	/**
	 * Value that maps to a full 270-degree sweep; set by the inner classes.
	 */
	public int maxValue;
	/**
	 * Values up to redLimit colour red, values up to yellowLimit yellow, and values above it
	 * green.
	 */
	public int redLimit;
	public int yellowLimit;
	public float strokeWidth; // Width of the Arc.
	public float strokeOffset; // Offset of the arc bounds, equal to the stroke width.

	/**
	 * Degrees of the progress arc measured from its 135-degree start; 270 fills the track.
	 */
	public float sweepAngle = 0;
	/**
	 * Extra degrees the second arc runs beyond sweepAngle; drawSecondArc sweeps sweepOffset +
	 * sweepAngle.
	 */
	public float sweepOffset = 0;
	/**
	 * Size in degrees of the current sweep, passed by GaugeAnimationListener as the
	 * SweepAnimation's endAngle.
	 */
	public int progressStep;
	public int targetProgress;
	/**
	 * Degrees reached by earlier animations; stepProgress adds progressStep when increasing, and
	 * GaugeAnimationListener lowers it up front when decreasing.
	 */
	public int currentStep = 0;
	/**
	 * Read by SweepAnimation's constructor to pick a normal or inverting interpolator, so it must
	 * be set before the animation is created.
	 */
	public boolean increasing;
	/**
	 * When set, the second arc's offset is the animation's endAngle instead of following the
	 * interpolated angle.
	 */
	public boolean reverseSweep;

	/**
	 * Number drawn in the centre; SweepAnimation counts it from 0 towards the target value.
	 */
	public int displayValue = 0;
	public boolean innerArc; // draw a dot at the end of the progress arc
	public float innerStrokeWidth;
	public float iconSize; // size for the icon
	public boolean useIcon; // flag to use a custom icon
	// Background Arc Paint parameters.
	public Paint progressPaint;
	public String primaryColor; // backgroundArcColor

	// Progress Arc Paint parameters.
	public Paint secondaryPaint;
	public String secondaryColor; // progress arc color
	public Paint thirdPaint;

	public String innerColor; // dot color

	// Center circle Paint parameters.
	public Paint gradientPaint;
	public String gradientStartColor; // circle background gradient Start Color
	public String gradientEndColor; // circle background gradient End Color

	// Inner Arc Dot Paint
	public Paint dotPaint;

	// Bitmap drawn first on each frame.
	public Bitmap buffer;
	// Paint used to put the buffered canvas
	public Paint bitmapPaint;

	// The Center Value Text parameters
	public Paint textPaint;
	public String textColor;
	public float textSize;
	// Bounds of the arcs.
	public RectF arcBounds;
	public float gradientRadius;
	/**
	 * While true, each drawArc call raises arcAlpha by 15 and schedules another frame.
	 */
	public boolean alphaFading = true;
	public boolean arcVisible;
	public boolean secondArcVisible = false; // draw the third arc over the progress arc
	/**
	 * Alpha of the background track during the fade-in, from 0 up to 255 in steps of 15.
	 */
	public int arcAlpha;
	public Drawable icon;
	public boolean showIcon;
	public final Context context;

	/**
	 * Side of the square view in pixels, set by onMeasure and used for the arc bounds.
	 */
	public int viewSize;

	/**
	 * When true, onDraw paints the progress arc a second time so it sits above the second arc.
	 */
	public boolean redrawFlag;

	public Gauges(Context context) {
		super(context);
		this.context = context;
		initPaints();
	}

	public Gauges(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.Gauges, 0, 0);
		// Attributes are read by index into the Gauges styleable; the default stroke multiplies
		// the display density, truncated to an int first, by 15, so density 3 gives 45 px.
		strokeWidth = styledAttrs.getDimensionPixelSize(12,
		    (int) this.context.getResources().getDisplayMetrics().density * 15);
		innerArc = styledAttrs.getBoolean(7, false);
		// Dot width and colour are read only when the dot is enabled, and initPaints builds
		// dotPaint under the same condition.
		if (innerArc) {
			innerStrokeWidth = styledAttrs.getDimensionPixelSize(1, (int) this.context
			    .getResources().getDisplayMetrics().density * 10);
			innerColor = styledAttrs.getString(0);
		}
		useIcon = styledAttrs.getBoolean(8, false);
		// Icon mode and centre-text mode exclude each other: only one set of sizes is read, and
		// initPaints skips the gradient and text paints in icon mode.
		if (useIcon) {
			icon = styledAttrs.getDrawable(3);
			iconSize = styledAttrs.getDimensionPixelSize(2, 0);
		} else {
			gradientRadius = styledAttrs.getDimensionPixelSize(5, 0);
			textSize = styledAttrs.getDimensionPixelSize(10, 35);
		}

		primaryColor = styledAttrs.getString(11);
		secondaryColor = styledAttrs.getString(13);
		gradientStartColor = styledAttrs.getString(6);
		gradientEndColor = styledAttrs.getString(4);
		textColor = styledAttrs.getString(9);
		// The colour strings must be read before recycle; initPaints must come after, since it
		// parses them into the paints.
		styledAttrs.recycle();
		initPaints();
	}

	public Gauges(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// No attributes are read here, so the colours stay null, the paints keep their default
		// colour, strokeWidth is 0 and text mode is used.
		initPaints();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public Gauges(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
		initPaints();
	}

	private int getPreferredSize() {
		/*
		 * Default size when the measure spec does not give an exact one
		 */
		return 300;
	}

	/**
	 * Chooses one side from a measure spec: exactly the given size, the smaller of the given
	 * maximum and 300, or 300 when unconstrained; AT_MOST 200 gives 200 and AT_MOST 500 gives 300.
	 */
	public final int measureDimension(int measureSpecMode, int measureSpecSize, String direction) {
		int result;
		if (measureSpecMode == MeasureSpec.EXACTLY) {
			// If we are told to be a specific size,
			// then do so.

			result = measureSpecSize;
		} else if (measureSpecMode == MeasureSpec.AT_MOST) {
			// If there is a maximum size given,
			// then we can't be bigger than it.

			result = Math.min(measureSpecSize, getPreferredSize());
		} else {
			// Otherwise, we can be as big as we want to be.
			result = getPreferredSize();
		}
		return result;
	}

	/**
	 * Folds a finished sweep into currentStep: nothing changes once currentStep equals
	 * targetProgress, and only an increasing sweep adds progressStep, since a decreasing one was
	 * subtracted when it started; currentStep 0 with progressStep 135 becomes 135.
	 */
	public void stepProgress() {
		if (currentStep == targetProgress) {
			currentStep = targetProgress;
			return;
		}

		if (increasing) {
			currentStep += progressStep;
			return;
		}

	}

	/**
	 * Paints the off-screen bitmap at the origin as the bottom layer; while buffer is null nothing
	 * is drawn.
	 */
	public final void drawBuffer(Canvas canvas) {
		if (buffer != null) {
			canvas.drawBitmap(buffer, 0, 0, bitmapPaint);
		}
	}

	/**
	 * Builds the paints from the current fields, so it must run after the attribute fields are
	 * set; parseColor throws on a malformed colour string, and a null colour leaves the paint's
	 * default colour.
	 */
	public final void initPaints() {

		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);

		progressPaint = new Paint();
		progressPaint.setStyle(Paint.Style.STROKE);
		if (primaryColor != null) {
			progressPaint.setColor(Color.parseColor(primaryColor));
		}
		progressPaint.setStrokeWidth(strokeWidth);
		progressPaint.setStrokeCap(Cap.ROUND);
		progressPaint.setAntiAlias(true);

		secondaryPaint = new Paint();
		if (secondaryColor != null) {
			secondaryPaint.setColor(Color.parseColor(secondaryColor));
		}
		secondaryPaint.setStrokeWidth(strokeWidth);
		secondaryPaint.setStyle(Paint.Style.STROKE);
		secondaryPaint.setAntiAlias(true);
		secondaryPaint.setStrokeCap(Cap.ROUND);

		thirdPaint = new Paint();
		// The colour resource is turned into a hex string and parsed back, then the alpha is
		// overridden to 140 of 255 so the second arc shows as a translucent band.
		thirdPaint
		    .setColor(Color.parseColor("#"
		        + Integer.toHexString(context.getResources().getColor(com.dlink.mcafee.defend.R.color.third_arc))));
		thirdPaint.setStrokeWidth(strokeWidth);
		thirdPaint.setStyle(Paint.Style.STROKE);
		thirdPaint.setAntiAlias(true);
		thirdPaint.setStrokeCap(Cap.ROUND);
		thirdPaint.setAlpha(140);

		if (innerArc) {
			dotPaint = new Paint();
			if (innerColor != null) {
				dotPaint.setColor(Color.parseColor(innerColor));
			}
			dotPaint.setStrokeWidth(innerStrokeWidth);
			dotPaint.setStyle(Paint.Style.STROKE);
			dotPaint.setAntiAlias(true);
			dotPaint.setStrokeCap(Cap.ROUND);
		}

		if (!useIcon) {
			gradientPaint = new Paint();
			// The gradient runs vertically from y 0 to gradientRadius and mirrors beyond it;
			// without both colours the disc is filled with the paint's default colour.
			if (gradientStartColor != null && gradientEndColor != null) {
				gradientPaint.setShader(new LinearGradient(0, 0, 0, gradientRadius, Color.parseColor(gradientStartColor),
				    Color.parseColor(gradientEndColor), Shader.TileMode.MIRROR));
			}
			gradientPaint.setStyle(Paint.Style.FILL);
			gradientPaint.setAntiAlias(true);
			gradientPaint.setStrokeCap(Cap.ROUND);

			Paint whitePaint = new Paint();
			if (gradientStartColor != null) {
				whitePaint.setColor(Color.parseColor(gradientStartColor));
			}
			whitePaint.setStrokeWidth(35);
			whitePaint.setStyle(Paint.Style.STROKE);
			whitePaint.setAntiAlias(true);
			whitePaint.setStrokeCap(Cap.ROUND);

			textPaint = new Paint();
			if (textColor != null) {
				textPaint.setColor(Color.parseColor(textColor));
			}
			// Centre alignment makes the x passed to drawText the middle of the number.
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTypeface(Typeface.SANS_SERIF);
			textPaint.setTextSize(textSize);
		}
	}

	/**
	 * Draws the centre disc and displayValue in text mode; it reads arcBounds and strokeOffset, so
	 * drawArc must have run in the same frame.
	 */
	public final void drawCenterText(Canvas canvas) {

		if (!useIcon) {
			// A zero radius is filled in on first draw as a third of the canvas width minus the
			// stroke offset: width 300 with stroke 15 gives 100 - 15 = 85.
			if (gradientRadius == 0) {
				gradientRadius = (canvas.getWidth() / 3.0F) - strokeOffset;
			}
			float x = strokeOffset;
			float y = strokeOffset;
			// arcBounds starts at strokeOffset, so half its size plus the offset is the ring's
			// centre.
			canvas.drawCircle(arcBounds.width() / 2 + x, arcBounds.height() / 2 + y, gradientRadius, gradientPaint);
			int xPos = (canvas.getWidth() / 2);
			// ascent is negative, so subtracting the mean of descent and ascent moves the baseline
			// down until the glyphs are centred vertically on the canvas.
			int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));
			canvas.drawText(displayValue + "", xPos, yPos, textPaint);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {

		// The order sets the layering: buffer, track, progress arc, centre disc and text, icon,
		// second arc, then the progress arc again when redrawFlag asks for it.
		drawBuffer(canvas);
		drawArc(canvas);
		drawProgressArc(canvas);
		drawCenterText(canvas);
		if (showIcon) {
			drawIcon(canvas);
		}

		if (secondArcVisible) {
			drawSecondArc(canvas);
		}

		if (redrawFlag) { // draw the progress arc again on top of the second arc
			drawProgressArc(canvas);
		}

	}

	/**
	 * Positions and draws the icon in icon mode; icon must be non-null by then.
	 */
	public final void drawIcon(Canvas canvas) {

		if (useIcon) {
			// With no size given the icon fills the ring's interior: stroke 15 and offset 15 on a
			// 300 px canvas give bounds from 60 to 240 on both axes.
			if (iconSize == 0) {
				icon.setBounds((int) (strokeOffset + (strokeWidth * 3)), (int) (strokeOffset + (strokeWidth * 3)),
				    (int) (canvas.getWidth() - (strokeWidth * 4)), (int) (canvas.getHeight() - (strokeWidth * 4)));
			} else {
				// Here iconSize is used as the right and bottom edge coordinate, so the icon spans
				// from offset + 2.4 strokes to iconSize.
				icon.setBounds((int) (strokeOffset + (strokeWidth * 2.4F)), (int) (strokeOffset + (strokeWidth * 2.4F)),
				    (int) iconSize, (int) iconSize);
			}
			icon.draw(canvas);
		}
	}

	/**
	 * Recomputes the ring geometry every frame, then draws the full 270-degree track from 135
	 * degrees, which leaves the gap at the bottom since angles run clockwise from the positive x
	 * axis.
	 */
	public final void drawArc(Canvas canvas) {
		strokeOffset = strokeWidth * 1;
		arcBounds = new RectF();
		// Each side is inset by one stroke width so the stroked arc, whose width straddles the
		// bounds, stays inside the square of side viewSize.
		arcBounds.set(strokeOffset, strokeOffset, viewSize - strokeWidth, viewSize - strokeWidth);

		if (arcVisible) {
			float startAngle = 135;
			float sweepAngle = 270;
			// Fade-in: from arcAlpha 0 it takes 17 frames of +15 to reach 255, each frame
			// requesting the next one 100 ms later, after which fading stops.
			if (alphaFading) {
				arcAlpha += 15;
				progressPaint.setAlpha(arcAlpha);
				postInvalidateDelayed(100);
				alphaFading = arcAlpha < 255;
			}
			canvas.drawArc(arcBounds, startAngle, sweepAngle, false, progressPaint);
		}
	}

	/**
	 * Strokes the progress arc from 135 degrees over sweepAngle, and in dot mode marks its end
	 * with a round-capped point whose visible size comes from innerStrokeWidth.
	 */
	public final void drawProgressArc(Canvas canvas) {
		Path path = new Path();

		path.moveTo(strokeOffset, strokeOffset);
		float startAngle = 135;
		float addSweep = sweepAngle;
		// forceMoveTo true starts a new contour at the arc's start, so the moveTo above adds no
		// connecting line.
		path.arcTo(arcBounds, startAngle, addSweep, true);
		float radius = arcBounds.width() / 2;
		canvas.drawPath(path, secondaryPaint);

		// Subtracting 360 leaves cos and sin unchanged, so this is the arc's end angle; sweep 135
		// gives -90, the top of the ring.
		float innerAngle = 135 + sweepAngle - 360;
		float x2, y2, radians;
		if (innerArc) {
			if (arcVisible) {
				radians = innerAngle;
				// The point lies on the stroke's centre line: the centre of arcBounds plus half
				// its width along the angle; the bounds are square, so the width serves for both
				// axes.
				x2 = arcBounds.width() / 2 + strokeOffset + (float) Math.cos(Math.toRadians(radians)) * radius;
				y2 = arcBounds.height() / 2 + strokeOffset + (float) Math.sin(Math.toRadians(radians)) * radius;
				canvas.drawCircle(x2, y2, 1, dotPaint);
			}
		}

	}

	/**
	 * Strokes the translucent second arc from the same start over sweepAngle + sweepOffset, so it
	 * covers the progress arc and continues sweepOffset degrees past it.
	 */
	public final void drawSecondArc(Canvas canvas) {
		Path path = new Path();

		path.moveTo(strokeOffset, strokeOffset);
		float startAngle = 135;
		float addSweep = sweepOffset + sweepAngle;
		path.arcTo(arcBounds, startAngle, addSweep, true);
		canvas.drawPath(path, thirdPaint);

	}

	/**
	 * Measures both sides and takes the larger for a square view; width EXACTLY 400 with height
	 * AT_MOST 200 gives 400 by 400, which can exceed the height the parent offered.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int chosenWidth = measureDimension(widthMode, widthSize, "width");
		int chosenHeight = measureDimension(heightMode, heightSize, "height");

		viewSize = Math.max(chosenWidth, chosenHeight);
		// Set the new dimensions of the View
		setMeasuredDimension(viewSize, viewSize);

	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Each size change replaces the off-screen bitmap with one of the new size.
		createBuffer();
	}

	/**
	 * Allocates a transparent ARGB bitmap of the current size, recycling the old one first; the
	 * width and height must be positive, as createBitmap rejects zero sizes.
	 */
	public final void createBuffer() {
		if (buffer != null) {
			buffer.recycle();
		}
		buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas bufferCanvas = new Canvas(buffer);
		float scale = getWidth();
		bufferCanvas.scale(scale, scale);

	}

	/**
	 * Drives a gauge's first appearance: it starts empty with the label hidden and an empty icon,
	 * fades in the track when the animation it listens to ends, leaves empty mode 400 ms later
	 * and, after another 800 ms, swaps to the full icon and sweeps to startValue.
	 */
	public class GaugeFadeAnimationListener implements AnimationListener {
		public final Context context;
		public final TextView label;
		public ImageView image;
		public final int startValue;
		public boolean firstFrame = true;
		public boolean emptyMode;

		/**
		 * @param label
		 *            may be set to visible after the animation is done
		 * @param image
		 *            set to visible when the arc starts to fill
		 * @param startValue
		 *            value to fill the gauge to, -2 when there is none
		 */
		public GaugeFadeAnimationListener(Context context, TextView label, ImageView image, int startValue, int redLimit, int yellowLimit, int maxValue) {
			this.label = label;
			this.image = image;
			// Writes straight to the view's shared fields, so constructing a listener hides the
			// second arc and sets the colour limits for this gauge.
			secondArcVisible = false;

			// -2 marks no value and is treated as 0, which falls in the red band whenever redLimit
			// is at least 0.
			if (startValue == -2) {
				this.startValue = 0;
			} else {
				this.startValue = startValue;
			}
			// emptyMode is set before start, so the constructor always takes the empty branch of
			// start.
			emptyMode = true;

			this.context = context;

			Gauges.this.redLimit = redLimit;
			Gauges.this.yellowLimit = yellowLimit;
			Gauges.this.maxValue = maxValue;
			start();
		}

		/**
		 * Sets the view for the current mode: empty mode shows the empty icon and a hidden,
		 * zero-sweep, transparent track; otherwise the track shows at full alpha in the band
		 * colour.
		 */
		public final void start() {
			updateIcon(startValue);

			if (emptyMode) {

				showIcon = true;
				arcVisible = false;
				alphaFading = true;

				// hide the label
				label.setVisibility(View.INVISIBLE);

				// start with an empty, transparent arc
				sweepAngle = 0;
				// arcAlpha 0 with alphaFading true lets drawArc fade the track in once arcVisible
				// is turned on.
				arcAlpha = 0;
			}  else {
				showIcon = true;
				arcVisible = true;
				alphaFading = false;

				updateColor(startValue);
			}

		}

		/**
		 * Picks the progress colour by band, the earlier branch winning on overlap: with limits 30
		 * and 70, 30 is red, 31 and 70 are yellow, and 71 is green.
		 */
		public final void updateColor(int value) {

			if (value <= redLimit ) {

				secondaryPaint.setColor(Color.parseColor("#"+Integer.toHexString(context.getResources().getColor(com.dlink.mcafee.defend.R.color.secondaryArcRedColor))));

			} else if (value >= redLimit && value <= yellowLimit ) {

				secondaryPaint.setColor(Color.parseColor("#"+Integer.toHexString(context.getResources().getColor(com.dlink.mcafee.defend.R.color.secondaryArcYellowColor))));

			} else if (value >= yellowLimit) {

				secondaryPaint.setColor(Color.parseColor("#"+Integer.toHexString(context.getResources().getColor(com.dlink.mcafee.defend.R.color.secondaryArcGreenColor))));

			}

			invalidate();
		}

		/**
		 * Uses the same bands as updateColor; in empty mode it chooses the empty variant and
		 * returns before invalidating.
		 */
		public final void updateIcon(int value) {

			if (value <= redLimit ) {

				if (emptyMode) {
					icon = context.getResources().getDrawable(com.dlink.mcafee.defend.R.drawable.icn_gauge_red_empty);
					return;
				}

				icon = context.getResources().getDrawable(com.dlink.mcafee.defend.R.drawable.icn_gauge_red);

			} else if (value >= redLimit && value <= yellowLimit ) {

				if (emptyMode) {
					icon = context.getResources().getDrawable(com.dlink.mcafee.defend.R.drawable.icn_gauge_yellow_empty);
					return;
				}

				icon = context.getResources().getDrawable(com.dlink.mcafee.defend.R.drawable.icn_gauge_yellow);

			} else if (value >= yellowLimit) {
				if (emptyMode) {
					icon = context.getResources().getDrawable(com.dlink.mcafee.defend.R.drawable.icn_gauge_green_empty);
					return;
				}

				icon = context.getResources().getDrawable(com.dlink.mcafee.defend.R.drawable.icn_gauge_green);
			}

			invalidate();
		}

		/**
		 * Sweeps the progress arc from 0 to the target angle in 800 ms while counting displayValue
		 * up; 50 of 100 gives 135 degrees. The angle is kept locally, leaving the view's
		 * targetProgress and currentStep as they are, and increasing is set first because
		 * SweepAnimation reads it.
		 */
		public final void animateProgress(int targetValue) {
			int animationDuration = 800;

			int targetProgress = (int) (targetValue * (270F / maxValue));

			increasing = true;

			SweepAnimation anim = new SweepAnimation(targetProgress, targetValue,
			    animationDuration);
			startAnimation(anim);

			anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The label becomes visible at the end only when AppState.isActive returns
					// true for this context.
					if (AppState.isActive(context)) {
						label.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
		}

		/**
		 * Called when the listened animation ends and again by itself: the first empty-mode call
		 * turns on the track fade and re-enters 400 ms later, out of empty mode, through a
		 * throwaway AlphaAnimation.
		 */
		@Override
		public void onAnimationEnd(Animation animation) {

			if (emptyMode) {

				showIcon = true;

				// firstFrame makes the delayed re-entry happen once.
				if (firstFrame) {
					arcVisible = true;
					alphaFading = true;
					firstFrame = false;
					postDelayed(new Runnable() {
						@Override
						public void run() {
							emptyMode = false;
							invalidate();
							onAnimationEnd(new AlphaAnimation(0, 1));
						}
					}, 400);

					return;
				}

				// Reached only when called again while still empty, before the 400 ms runnable
				// runs: the fade stops and the sweep starts at once.
				alphaFading = false;
				invalidate();
				animateProgress(startValue);

			} else {
				// Out of empty mode: shows the image and band colour now, and 800 ms later
				// switches to the full icon and sweeps to startValue.
				image.setVisibility(View.VISIBLE);
				updateColor(startValue);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						updateIcon(startValue);
						animateProgress(startValue);
						if (!arcVisible) {
							arcVisible = true;
						}
					}
				}, 800);
			}

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	}

	/**
	 * Moves a gauge already on screen from startValue to a new value: reset shows the current
	 * value, and animateTo shows the second arc and sweeps by the difference in degrees.
	 */
	public class GaugeAnimationListener implements AnimationListener {
		public Context context;

		public int startValue;
		public int endValue;

		/**
		 * @param startValue
		 *            current value, -2 when there is none
		 * @param endValue
		 *            value to animate to
		 */
		public GaugeAnimationListener(Context context, int startValue, int redLimit, int yellowLimit, int maxValue, int endValue) {

			this.context = context;

			// -2 means no current value; both values become 0, so updateColor returns at once and
			// animateTo does not animate.
			if (startValue == -2) {
				this.startValue = 0;
				this.endValue = 0;
			} else {
				this.startValue = startValue;
				this.endValue = endValue;
			}

			Gauges.this.redLimit = redLimit;
			Gauges.this.yellowLimit = yellowLimit;
			Gauges.this.maxValue = maxValue;
			reset();
		}

		public final void reset() {
			showIcon = true;
			arcVisible = true;
			alphaFading = false;
			secondArcVisible = false;

			// Colour and icon follow the band of startValue.
			updateColor(startValue, (startValue + endValue));
			updateIcon(startValue);

		}

		/**
		 * Shows the second arc and, when there is a current value, animates toward endValue;
		 * redrawFlag is cleared so the progress arc is not repainted over the second arc until the
		 * animation sets it.
		 */
		public void animateTo(int endValue) {
			this.endValue = endValue;

			showIcon = true;
			arcVisible = true;
			alphaFading = false;
			secondArcVisible = true;
			redrawFlag = false;
			updateColor(startValue, (startValue + endValue));
			updateIcon(startValue);

			if (startValue != 0) {
				animateProgress(endValue);
			}

		}

		/**
		 * Colours the progress arc by startValue's band and sets sweepAngle from the listener's
		 * stored startValue, truncated to whole degrees: 40 of 100 gives 108. A zero startValue
		 * returns before anything changes.
		 */
		public final void updateColor(int startValue, int endValue) {

			if (startValue == 0) {
				return;
			}

			if (startValue <= redLimit ) {

				secondaryPaint.setColor(Color.parseColor("#"+Integer.toHexString(context.getResources().getColor(com.dlink.mcafee.defend.R.color.secondaryArcRedColor))));

			} else if (startValue >= redLimit && startValue <= yellowLimit ) {

				secondaryPaint.setColor(Color.parseColor("#"+Integer.toHexString(context.getResources().getColor(com.dlink.mcafee.defend.R.color.secondaryArcYellowColor))));

			} else if (startValue >= yellowLimit) {

				secondaryPaint.setColor(Color.parseColor("#"+Integer.toHexString(context.getResources().getColor(com.dlink.mcafee.defend.R.color.secondaryArcGreenColor))));

			}

			float angle = 270F / maxValue;
			sweepAngle = (int) (this.startValue * angle);

			invalidate();

		}

		/**
		 * Same bands as updateColor, always choosing the full icon; unlike updateColor it runs for
		 * 0 too, which lands in red when redLimit is at least 0.
		 */
		public final void updateIcon(int startValue) {
			if (startValue <= redLimit ) {
				// red
				icon = context.getResources().getDrawable(com.dlink.mcafee.defend.R.drawable.icn_gauge_red);
			} else if (startValue >= redLimit && startValue <= yellowLimit ) {
				// yellow
				icon = context.getResources().getDrawable(com.dlink.mcafee.defend.R.drawable.icn_gauge_yellow);
			} else if (startValue >= yellowLimit) {
				// green
				icon = context.getResources().getDrawable(com.dlink.mcafee.defend.R.drawable.icn_gauge_green);
			}
			invalidate();
		}

		/**
		 * Turns targetValue into degrees and animates from currentStep by the difference in 100
		 * ms. With max 100: currentStep 0 and value 50 give an increasing step of 135; a later
		 * value 30 gives 81, a decreasing step of 54, and currentStep drops to 81 before the
		 * animation runs.
		 */
		public final void animateProgress(int targetValue) {

			targetProgress = (int) (targetValue * (270F / maxValue));

			// No change in angle: nothing is animated; reverseSweep and progressStep are stored,
			// and redrawFlag makes the next frame repaint the progress arc above the second arc.
			if (currentStep == targetProgress) {
				// Already at the target: mark the sweep as reversed and redraw
				reverseSweep = true;
				progressStep = targetProgress;
				redrawFlag = true;

				invalidate();
				return;
			} else {
				reverseSweep = false;

			}

			if (targetProgress > currentStep) {
				increasing = true;
				progressStep = targetProgress - currentStep;
			}

			// Decreasing: currentStep is lowered to the target now, and the inverting interpolator
			// makes the animation run from the full step down to 0.
			if (targetProgress < currentStep) {
				increasing = false;
				progressStep = currentStep - targetProgress;
				currentStep = currentStep - progressStep;
			}

			// Built after increasing is updated, since the constructor picks the interpolator from
			// it.
			SweepAnimation anim = new SweepAnimation(progressStep, targetValue, 100);
			startAnimation(anim);

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		/**
		 * Keeps the second arc shown once the listened animation ends.
		 */
		@Override
		public void onAnimationEnd(Animation animation) {

			secondArcVisible = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

	}

	/**
	 * Shows a fixed value at once, without animation (coach marks). The limits colour the
	 * progress arc as the animation listeners do; the colour given is the track's.
	 */
	public class GaugeConfig {
		public final Context context;
		public final int value;
		public final int trackColor;

		/**
		 * Stores the value and writes the limits and maxValue onto the view; nothing changes on
		 * screen until apply runs.
		 */
		public GaugeConfig(Context context, int value, int redLimit, int yellowLimit, int maxValue, int trackColor) {
			this.context = context;
			this.value = value;
			this.trackColor = trackColor;
			Gauges.this.redLimit = redLimit;
			Gauges.this.yellowLimit = yellowLimit;
			Gauges.this.maxValue = maxValue;
		}

		/**
		 * @param strokeDp
		 *            width of the arcs in dp
		 */
		public void apply(int strokeDp) {
			// Converts dp to pixels, so 8 dp at density 2.0 gives 16 px; arcBounds is rebuilt from
			// the new width on the next draw.
			strokeWidth = strokeDp * context.getResources().getDisplayMetrics().density;
			progressPaint.setStrokeWidth(strokeWidth);
			progressPaint.setColor(trackColor);
			secondaryPaint.setStrokeWidth(strokeWidth);
			// Same bands as the listeners: up to redLimit red, up to yellowLimit yellow, otherwise
			// green.
			int color = value <= redLimit ? R.color.secondaryArcRedColor
					: value <= yellowLimit ? R.color.secondaryArcYellowColor : R.color.secondaryArcGreenColor;
			secondaryPaint.setColor(context.getResources().getColor(color));
			arcVisible = true;
			alphaFading = false;
			secondArcVisible = false;
			displayValue = value;
			// This keeps the fractional angle, so 45 of 90 gives 135 degrees; maxValue must be
			// non-zero, since 270F / 0 is infinite.
			sweepAngle = value * (270F / maxValue);
			invalidate();
		}
	}

	/**
	 * Inverts the output of the wrapped interpolator.
	 */
	public class InvertingInterpolator implements Interpolator {
		public final Interpolator mInterpolator;

		public InvertingInterpolator() {
			this(new AccelerateDecelerateInterpolator());
		}

		public InvertingInterpolator(Interpolator interpolator) {
			mInterpolator = interpolator;
		}

		/**
		 * Maps 0 to 1 and 1 to 0 through the wrapped curve, so an animation using it runs from its
		 * end value back to its start.
		 */
		@Override
		public float getInterpolation(float input) {
			return 1 - mInterpolator.getInterpolation(input);
		}
	}

	/**
	 * Animates the sweep of the progress arc or of the second arc.
	 */
	public class SweepAnimation extends Animation {

		/**
		 * Degrees covered by one run of the animation.
		 */
		public final float endAngle;
		public final int targetValue;

		/**
		 * The interpolator is fixed here from the view's increasing flag, so later changes to the
		 * flag do not affect a running animation.
		 */
		public SweepAnimation(int endAngle, int targetValue, long duration) {
			this.endAngle = endAngle;
			this.targetValue = targetValue;
			this.setDuration(duration);

			if (increasing) {
				setInterpolator(new AccelerateDecelerateInterpolator());
			} else {
				setInterpolator(new InvertingInterpolator());
			}

		}

		/**
		 * Each frame sets either the progress sweep or the second arc's offset, then the centre
		 * number. With sweepAngle 108, currentStep 0 and endAngle 135, time 0.5 gives angle 67.5
		 * and a second arc of 175.5 degrees; with sweepAngle 200 at time 1 the sum 335 passes 270,
		 * so the offset becomes 70 and the second arc stops at the track's end.
		 */
		@Override
		public void applyTransformation(float interpolatedTime, Transformation transformation) {

			float angle;
			if (!secondArcVisible) {
				angle = interpolatedTime
				    * endAngle;
				redrawFlag = false;

			} else {
				angle = (interpolatedTime
				    * endAngle + currentStep);
				redrawFlag = true;

			}


			// Clamps to the track's 270 degrees.
			if (angle >= 270.0F) {
				angle = 270.0F;
			}
			if (!secondArcVisible) {
				sweepAngle = angle;

			} else {
				if (reverseSweep) {
					sweepOffset = endAngle;

				} else {

					if (angle + sweepAngle >= 270) {
						sweepOffset = 270F - sweepAngle;

					} else {
						sweepOffset = angle;

					}
				}

			}
			// Truncated toward zero, so the number reaches targetValue only when interpolatedTime
			// reaches 1.
			displayValue = (int) (targetValue * interpolatedTime);

			invalidate();

			// When the animation reports it has ended, stepProgress folds the step into
			// currentStep for the next animateProgress.
			if (hasEnded()) {
				stepProgress();

			}

		}
	}

}
