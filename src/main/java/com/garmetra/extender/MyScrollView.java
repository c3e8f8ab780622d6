/*
 * Scrolls its content on drag gestures and shows pinch-zoom by applying an instant, persistent
 * ScaleAnimation to the whole view. Each touch event goes to a ScaleGestureDetector and a
 * GestureDetector before ScrollView's own handling. The zoom level is kept in scale, clamped
 * between 0.4 and 1.0, and the view is drawn at its inverse.
 */
package com.garmetra.extender;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
	
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	/**
	 * This is the inverse of the drawn magnification: 1.0 is normal size and 0.4 is drawn at 2.5
	 * times.
	 */
	private float scale = 1.0f;
	
	public MyScrollView(Context context) {
		super(context);
		this.setupGestures();
	}
	
	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setupGestures();
	}
	
	private void setupGestures() {
		// With fill-viewport off, the child keeps its own measured height instead of being
		// stretched to the view's height.
		this.setFillViewport(false);
		this.requestLayout();
		this.gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
			@Override
			public void onLongPress(MotionEvent e) {
			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				MyScrollView.this.scrollContent(distanceX, distanceY);
				return false;
			}
			@Override
			public void onShowPress(MotionEvent e) {
			}
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
		});
		this.scaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Spreading the fingers lowers scale and enlarges the drawing. At scale 0.8, a
				// factor of 1.1 gives delta -0.1 and scale 0.7, so the animation runs from 1.25 to
				// about 1.43 times.
				float delta = 1.0f - detector.getScaleFactor();
				float lastScale = MyScrollView.this.scale;
				MyScrollView.this.scale += delta;
				if (MyScrollView.this.scale < 0.4f)
					MyScrollView.this.scale = 0.4f;
				if (MyScrollView.this.scale > 1.0f)
					MyScrollView.this.scale = 1.0f;
				ScaleAnimation scaleAnim = new ScaleAnimation(1.0f / lastScale, 1.0f / MyScrollView.this.scale,
															1.0f / lastScale, 1.0f / MyScrollView.this.scale,
															detector.getFocusX(), detector.getFocusY());
				// A zero duration with fill-after applies the transform at once and keeps it. A
				// view animation changes only drawing, not layout or touch hit areas.
				scaleAnim.setDuration(0);
				scaleAnim.setFillAfter(true);
				scaleAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				MyScrollView.this.startAnimation(scaleAnim);
				return true;
			}
		});
	}
	
	public void scrollContent(float dx, float dy) {
		this.scrollBy((int)dx, (int)dy);
		this.invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		this.scaleDetector.onTouchEvent(ev);
		this.gestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
	
}
