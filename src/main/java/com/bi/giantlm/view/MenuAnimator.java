/*
 * Places buttons on an arc around a trigger button and animates them out of its center and back
 * into it. Margins and animations need measured sizes, so they are built once, on the first global
 * layout. Any setOpen call made before then re-posts itself until that has happened. Opening shows
 * the buttons and shrinks the trigger; closing hides the buttons and restores the trigger.
 */
package com.bi.giantlm.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class MenuAnimator {
	/**
	 * Angles follow the usual math orientation with up as positive y, so three buttons at 160, 270
	 * and 380 degrees sit upper left, straight below and upper right of the trigger.
	 */
	private static final double START_DEG = 160;
	private static final double LENGTH_DEG = 220;
	
	private static final double RADIUS = 0.35; // ratio relative to parent
	
	private static final int DURATION = 350;
	
	private static final int INTERPOLATOR_IN = android.R.anim.decelerate_interpolator;
	
	private static final int INTERPOLATOR_OUT = android.R.anim.accelerate_interpolator;
		
	private final Context context;

	/**
	 * start angle of positioning.
	 */
	private final double radStart;
	
	private final double radInterval;

	private boolean initialized = false;
	private boolean isOpen;
	
	private View triggerButton;
	private View[] buttons;
	
	private Animation[] inAnims, outAnims;
	private Animation triggerInAnim, triggerOutAnim;
	
	public MenuAnimator(Context context, View triggerButton, View... buttons) {
		this.context = context;
		this.triggerButton = triggerButton;
		this.buttons = buttons;
		this.inAnims = new Animation[this.buttons.length];
		this.outAnims = new Animation[this.buttons.length];
		
		this.radStart = Math.toRadians(START_DEG);
		// The 220 degrees are spread over the gaps between buttons, so the last button lands at
		// 380 degrees; a single button gets zero, which avoids dividing by zero.
		this.radInterval = buttons.length > 1
				? Math.toRadians(LENGTH_DEG / (buttons.length - 1))
				: 0;

		// positions depend on the laid out sizes, so wait for the first layout pass
		triggerButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Removing the listener first makes the setup run only once; the setLayoutParams
				// calls below request another layout, which would otherwise run it again on every
				// pass.
				MenuAnimator.this.triggerButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				initPositionsAndAnimations();
			}
		});
	}

	private void initPositionsAndAnimations() {
		float scale = 0.75f;
		// While the menu is open the trigger shrinks to 75 percent around its own center;
		// fillAfter keeps it shrunk after the animation ends.
		this.triggerInAnim = new ScaleAnimation(1, scale, 1, scale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		this.triggerInAnim.setFillAfter(true);
		this.triggerInAnim.setInterpolator(this.context, INTERPOLATOR_IN);
		
		this.triggerOutAnim = new ScaleAnimation(scale, 1, scale, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		this.triggerOutAnim.setInterpolator(this.context, INTERPOLATOR_OUT);
		
		ViewGroup p = (ViewGroup) triggerButton.getParent();
		ViewGroup.MarginLayoutParams param = ((ViewGroup.MarginLayoutParams) triggerButton.getLayoutParams());
		
		// Requires MarginLayoutParams and a laid out parent. The trigger is centered at half the
		// parent width and 40 percent of its height: a 1000 by 1500 parent and a 100 by 100
		// trigger give margins of 450 and 550.
		param.leftMargin = (int) (0.5*p.getWidth() - triggerButton.getWidth()/2.0);
		param.topMargin = (int) (0.4*p.getHeight() - triggerButton.getHeight()/2.0);
		triggerButton.setLayoutParams(param);

		for (int i=0; i<buttons.length; i++) {
			inAnims[i] = createInAnimation(i);
			outAnims[i] = createOutAnimation(i);

			View v = buttons[i];
			ViewGroup.MarginLayoutParams buttonParam = ((ViewGroup.MarginLayoutParams) v.getLayoutParams());
			// Each button center is the trigger center moved by the arc offsets, which are
			// fractions of the parent size; with the sizes above, the 160 degree button at 100
			// wide gets (0.5-0.329)*1000-50, about 121.
			buttonParam.leftMargin = (int) ((0.5+computeX(i))*p.getWidth() - v.getWidth()/2.0);
			buttonParam.topMargin = (int) ((0.4+computeY(i))*p.getHeight() - v.getHeight()/2.0);
			v.setLayoutParams(buttonParam);
		}
		
		initialized = true;
	}
	
	private Animation createInAnimation(int index) {
		AnimationSet anim = new AnimationSet(true);
		anim.setInterpolator(context, INTERPOLATOR_IN);
		
		// The start offset, relative to the parent, is minus the button's arc offset, so each
		// button starts at the trigger center and slides to its own place while it fades in.
		TranslateAnimation trans = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, (float) -computeX(index), TranslateAnimation.RELATIVE_TO_PARENT, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, (float) -computeY(index), TranslateAnimation.RELATIVE_TO_PARENT, 0);
		trans.setDuration(DURATION);
		anim.addAnimation(trans);
				
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		alpha.setDuration(DURATION);
		anim.addAnimation(alpha);
		
		return anim;
	}
	
	private Animation createOutAnimation(int index) {
		AnimationSet anim = new AnimationSet(true);
		anim.setInterpolator(context, INTERPOLATOR_OUT);
		
		TranslateAnimation trans = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, (float) -computeX(index),
				TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, (float) -computeY(index));
		trans.setDuration(DURATION);
		anim.addAnimation(trans);
		
		AlphaAnimation alpha = new AlphaAnimation(1, 0);
		alpha.setDuration(DURATION);
		anim.addAnimation(alpha);
		
		return anim;
	}
	
	/**
	 * x offset of the button as a ratio of the parent width
	 */
	private double computeX(int index) {
		// For index 0 at 160 degrees, x is 0.35 * cos, about -0.329, and computeY gives -0.35 *
		// sin, about -0.120, so the button sits a little left of and above the center.
		return (RADIUS * Math.cos(radStart + index*radInterval));
	}
	
	/**
	 * y offset of the button as a ratio of the parent height
	 */
	private double computeY(int index) {
		return (-RADIUS * Math.sin(radStart + index*radInterval));
	}
	
	public void toggle() {
		setOpen(!isOpen);
	}
	
	public void setOpen(final boolean open) {
		setOpen(open, true);
	}
	
	/**
	 * if called before the first layout, the call is posted until the animations are initialized
	 */
	public void setOpen(final boolean open, final boolean animate) {
		// The retry goes onto the trigger's message queue and keeps re-posting itself until
		// initialized is set; isOpen stays unchanged meanwhile, so toggle still reads the old
		// state.
		if (!initialized) {
			triggerButton.post(new Runnable() {
				@Override
				public void run() {
					setOpen(open, animate);
				}
			});
		} else {
			if (open) {
				for (int i=0; i<buttons.length; i++) {
					buttons[i].setVisibility(View.VISIBLE);
					if (animate) {
						buttons[i].startAnimation(inAnims[i]);
					}
				}
				// Without animation the trigger still runs a 1 ms animation, so it jumps straight
				// to its open or closed scale.
				triggerInAnim.setDuration(animate ? DURATION : 1);
				triggerButton.startAnimation(triggerInAnim);
			} else {
				for (int i=0; i<buttons.length; i++) {
					buttons[i].setVisibility(View.INVISIBLE);
					if (animate) {
						buttons[i].startAnimation(outAnims[i]);
					}
				}
				triggerOutAnim.setDuration(animate ? DURATION : 1);
				triggerButton.startAnimation(triggerOutAnim);
			}
		
			this.isOpen = open;
		}
	}

	public boolean isOpen() {
		return isOpen;
	}
}
