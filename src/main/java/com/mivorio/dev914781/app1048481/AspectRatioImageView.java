/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio inside the space the parent
 * offers. The constructor reads a bit mask of dimensions to adjust, an optional ancestor view id
 * and two scale factors from styled attributes. onMeasure may shrink the available space to a
 * fraction of that ancestor's size, then scales the drawable to fit and passes exact measure specs
 * to ImageView. Without a drawable, with no dimension to adjust, or with a non-positive intrinsic
 * size, measuring falls back to ImageView unchanged.
 */
package com.mivorio.dev914781.app1048481;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of the value at index 0 turns on height adjustment and bit 2 turns on width
		// adjustment, so 3 adjusts both and the default 0 adjusts neither.
		int adjustType = a.getInt(0, 0);
		adjustHeight = (adjustType & 1) == 1;
		adjustWidth = (adjustType & 2) == 2;
		// -1 means no reference ancestor, and onMeasure then skips the ancestor search.
		referenceViewId = a.getResourceId(2, -1);
		widthRatio = (double) a.getFloat(3, 1.0f);
		heightRatio = (double) a.getFloat(1, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		// Available space is the spec size less padding; padding is added back after scaling, so
		// the drawable rather than the whole view keeps the ratio.
		double availableWidth = (double) (widthSize - paddingWidth);
		double availableHeight = (double) (heightSize - paddingHeight);

		// With both ratios at 1.0 the search is skipped, even when a reference id is set.
		if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent p = getParent();

			// Walks up from the direct parent and stops at the first ancestor whose id matches; if
			// none matches, the available space stays as the parent gave it.
			while (p instanceof View) {
				View v = (View) p;
				if (v.getId() == referenceViewId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						double refavailableWidth;
						double refavailableHeight;
						// A positive layout width is a fixed size, while match_parent and
						// wrap_content are negative, so the ancestor's last measured width is used
						// instead; a 600 px ancestor with ratio 0.5 and 20 px padding gives 600 *
						// 0.5 - 20 = 280.
						if (lp.width > 0) {
							refavailableWidth = ((double) lp.width) * widthRatio;
						} else {
							refavailableWidth = ((double) v.getMeasuredWidth()) * widthRatio;
						}
						refavailableWidth -= (double) paddingWidth;
						if (lp.height > 0) {
							refavailableHeight = ((double) lp.height) * heightRatio;
						} else {
							refavailableHeight = ((double) v.getMeasuredHeight()) * heightRatio;
						}
						refavailableHeight -= (double) paddingHeight;

						// The reference only tightens the limit: it applies when it is positive
						// and smaller than what the parent offers.
						if (refavailableWidth > 0 && availableWidth > refavailableWidth) {
							availableWidth = refavailableWidth;
						}
						if (refavailableHeight > 0 && availableHeight > refavailableHeight) {
							availableHeight = refavailableHeight;
						}
					}
					break;
				}
				p = v.getParent();
			}
		}
		Drawable d = this.getDrawable();
		if (d != null) {
			if (adjustHeight && adjustWidth) {
				double intrinsicWidth = (double) d.getIntrinsicWidth();
				double intrinsicHeight = (double) d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// choose the scale at which the drawable fits
					// the available space in both dimensions
					double ratioWidth = Math.abs(availableWidth / intrinsicWidth);
					double ratioHeight = Math.abs(availableHeight / intrinsicHeight);
					// With 300 by 400 available and a 100 by 50 drawable, the scales are 3 and 8,
					// so 3 wins and the view measures 300 by 150 plus padding.
					double ratio = Math.min(ratioWidth, ratioHeight);

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * ratio) + 0.5) + paddingWidth,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * ratio) + 0.5) + paddingHeight,
									MeasureSpec.EXACTLY));
					return;
				}
			} else if (adjustHeight) {
				double intrinsicWidth = (double) d.getIntrinsicWidth();
				// Height follows width: a 100 by 50 drawable with 300 available width gets 50 *
				// 300 / 100 = 150 height, and the width spec passes through unchanged.
				if (intrinsicWidth > 0) {
					// need to know the available width
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) ((d.getIntrinsicHeight() * availableWidth / intrinsicWidth) + 0.5) + paddingHeight,
									MeasureSpec.EXACTLY));
					return;
				}
			} else if (adjustWidth) {
				// Mirrors the height case: width is intrinsic width times available height over
				// intrinsic height, and the height spec is kept.
				double intrinsicHeight = (double) d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// need to know the available height
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) ((d.getIntrinsicWidth() * availableHeight / intrinsicHeight) + 0.5) + paddingWidth,
									MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
