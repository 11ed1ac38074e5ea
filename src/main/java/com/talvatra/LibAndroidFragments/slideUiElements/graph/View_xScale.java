/*
 * Draws a horizontal value scale for a graph. Each draw first resizes the view to the height its
 * labels and optional title need, then paints the background, ticks, labels and title. drawXScale
 * picks a tick step from the value range and the pixel width of the widest label, then draws each
 * tick through DrawXOneTick. It reports the second tick's pixel position and the tick spacing
 * through sendMsg_ParamsChanged whenever they change. The inherited isDrawTicksLine flag changes
 * both the expected height and the label baselines.
 */
package com.talvatra.LibAndroidFragments.slideUiElements.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.albeBex.Utils;

@SuppressLint("Instantiatable") public class View_xScale extends View_Scale
	{
		public View_xScale(Context context, AttributeSet attrs)
			{
				super(context, attrs);
				init();
			}

		public View_xScale(Context context)
			{
				super(context);
				init();
			}

		/**
		 * The view must already have layout params from its parent, and setting them requests a
		 * new layout pass.
		 */
		private void setScaleHeight(int h)
			{
				ViewGroup.LayoutParams params = getLayoutParams();
				params.height = h;
				setLayoutParams(params);
			}

		/**
		 * Sums 8 px of tick padding when tick lines are drawn, 1 px, the scale font height and,
		 * for a non-empty title, the title font height, each truncated to int. For example, ticks
		 * on, a 12 px scale font and a 14 px title give 8 + 1 + 12 + 14 = 35.
		 */
		private int GetExpectedHeight()
			{
				int paddingTop = 0;
				int scaleHeaderHeight = 0;

				if(isDrawTicksLine)
					paddingTop = 8;
				String scaleHeader = getScaleTitleText();

				if(!scaleHeader.isEmpty())
					scaleHeaderHeight = (int) Utils.getFontHeight(paint_TitleText);

				int height = paddingTop + 1 + (int) Utils.getFontHeight(paint_ScaleText) + scaleHeaderHeight;

				return height;
			}

		@Override protected void onDraw(Canvas canvas)
			{
				// A height change only takes effect after the relayout, so this pass still draws
				// at the current size.
				int expectedH = GetExpectedHeight();
				if(expectedH != getHeight())
					{
						setScaleHeight(expectedH);
					}
				super.onDraw(canvas);

				drawXScale(canvas, paint_ScaleText, (float) getScaleMinVal(),
						(float) getScaleMaxVal(), (float) 1, 1);

				String scaleHeader = getScaleTitleText();
				if(!scaleHeader.isEmpty())
					{
						drawBottomScaleHeader(canvas, scaleHeader);
					}

			}

		public void drawXScale(Canvas canvas, Paint paintForScale, float xMin, float xMax,
				float expectedTimeInterval, int multiplayerForString)
			{
				drawScaleBgColor(canvas, getScaleBgColor());
				short expectedPrecisionForXInterval = (short) View_LineGraph.CalcDecimalPlaces(expectedTimeInterval, xMin, xMax);
				// The max value, formatted with the precision derived from the interval, is the
				// sample label whose width sets the minimum tick spacing, after scaling by
				// multiplayerForString.
				String maxStringExample = Utils.Double2String(xMax * multiplayerForString, expectedPrecisionForXInterval, false,
						false);

				String strFormat = String.format("%s", maxStringExample);
                int minimalTickSpace = 10;
                int minimalTextWidth = Utils.getStringWidth(paintForScale, strFormat);
				int miminalGapInPt = minimalTextWidth+minimalTickSpace;
				// The pixel gap is converted to value units as the difference of two
				// point-to-value conversions, so the result does not depend on where the axis
				// starts.
				float miminalGapInRealX = View_LineGraph.XPtToRealX(getInternalRectLeft(), getInternalRectWidth(), getInternalRectLeft()
                        + miminalGapInPt, xMin, xMax) - View_LineGraph.XPtToRealX(getInternalRectLeft(), getInternalRectWidth(),
                        getInternalRectLeft(), xMin, xMax);

				{
					double v = xMax - xMin;
					double log10 = Math.log10(v);
					double fractionalPart = log10 - (int) log10;
					// Rounds the exponent to the nearest integer. A range of 350 gives log10 2.54,
					// so ln = 3 and stepBase10 = 100. A range of 200 gives 2.30, ln = 2 and a step
					// of 10.
					int ln = (int) (Math.floor(log10) + (fractionalPart > 0.5 ? 1 : 0));
					double stepBase10 = Math.pow(10, ln - 1);

					double firstTickX = Utils.GetRoundVal(xMin, miminalGapInRealX);
					double lastTickX = Utils.GetRoundVal(xMax, miminalGapInRealX);
					// When both ends round to the same value, first moves down and last moves up
					// by 10% of their magnitude whatever their sign, unless they are zero. For
					// example, 50 and 50 become 45 and 55.
					if(firstTickX == lastTickX)
						{
							firstTickX *= (firstTickX < 0 ? 1.1f : 0.9f);
							lastTickX *= (lastTickX < 0 ? 0.9f : 1.1f);
						}

					double step = stepBase10;

					// Despite its name, this holds the internal width in pixels.
					int bottomMargin = getInternalRectRight() - getInternalRectLeft();

					int singleElementWidth = miminalGapInPt + minimalTickSpace;
					// Each tick needs its label gap plus another 10 px. For example, a 400 px
					// width and a 30 px label give 400 / 50 + 1 = 9 ticks.
					int maxTicksFitInWidth = bottomMargin / (singleElementWidth) + 1;

					// Doubles the step until the span holds no more steps than fit, with the ends
					// re-derived using the step value before it is doubled.
					while(((lastTickX - firstTickX) / step) > maxTicksFitInWidth)
						{
							firstTickX = Utils.GetRoundVal(xMin, step);
							lastTickX = Utils.GetRoundVal(xMax, step);
							step *= 2;
						}

					int maxTicksToDraw = (int) ((double) (lastTickX - firstTickX) / (step) + 1);

					double xTickVal = firstTickX;
					// Runs one iteration past maxTicksToDraw; ticks that fall outside the internal
					// rect are skipped by the bounds check below, not by the loop limit.
					for(int xTickNumber = 0; xTickNumber <= maxTicksToDraw; xTickNumber++, xTickVal = xTickVal + step)
						{

							long pX = (long) View_LineGraph.RealXToPtX(xTickVal, xMin, xMax, getInternalRectLeft(),
									getInternalRectRight());
							long pXNext = (long) View_LineGraph.RealXToPtX(xTickVal + step, xMin, xMax, getInternalRectLeft(),
									getInternalRectRight());
							long spaceBetweenTicksT = (pXNext - pX);

							// Only the first tick reports offset and spacing, and only when they
							// differ from the stored values, so a redraw of an unchanged scale
							// sends no message.
							if(xTickNumber == 0)
								{
									if(firstTickOffset != pXNext || spaceBetweenTicks != spaceBetweenTicksT)
										{
											firstTickOffset = pXNext;
											spaceBetweenTicks = spaceBetweenTicksT;
											sendMsg_ParamsChanged(MSG_SCALE_TICK_PARAMS_CHANGED,
                                                    (int) firstTickOffset, PADDING_LEFT, spaceBetweenTicks);
										}
								}

							if(pX >= getInternalRectLeft() && pX <= getInternalRectRight())
								{
									// Labels always use two decimal places here, regardless of the
									// precision computed for the width estimate.
									short decimalPlacesForXText = 2;

									DrawXOneTick(canvas, paintForScale, (short) pX, (float) xTickVal, decimalPlacesForXText);
								}

							// draw small vertical line from the horizontal
							// scale

							if(isDrawTicksLine)
								{
									// The short mark sits halfway before each tick and is drawn
									// only when it is strictly inside the internal rect.
									if(pX - spaceBetweenTicksT / 2 > getInternalRectLeft() &&
											pX - spaceBetweenTicksT / 2 < getInternalRectRight())
										{
											canvas.drawLine(pX - spaceBetweenTicksT / 2, 2, pX - spaceBetweenTicksT / 2, 4,
                                                    paintForScale);
										}
								}
						}
				}
			}

		void DrawXOneTick(Canvas canvas, Paint paintForScale, short pX, float xTick,
				short decimalPlacesForXText)
			{
				if(pX <= getInternalRectRight())
					{
						String xTickStr = Utils.Double2String(xTick, decimalPlacesForXText, false, false);
						int stringWidth = Utils.getStringWidth(paintForScale, xTickStr);

						if(isDrawTicksLine)

							{
								canvas.drawLine(pX, 2, pX, 8, paintForScale);
								// With tick lines, the label baseline is 9 px plus the font
								// height, so the text sits under the 2–8 px tick mark. Both
								// baselines match the padding used in GetExpectedHeight.
								canvas.drawText(xTickStr, pX - stringWidth / 2, 9 + Utils.getFontHeight(paintForScale),
										paintForScale);
							}
						else
							{
								canvas.drawText(xTickStr, pX - stringWidth / 2, 1 + Utils.getFontHeight(paintForScale),
                                        paintForScale);
							}

					}
			}

		/**
		 * Centres the title on the canvas width and places it half a title-font height above the
		 * bottom of the scale, drawing it along a horizontal path from x1 to x2.
		 */
		private void drawBottomScaleHeader(Canvas canvas, String scaleHeader)
			{
				int swidth = Utils.getStringWidth(paint_TitleText, scaleHeader);

				int x1 = canvas.getWidth() / 2 - swidth / 2;

				int x2 = x1 + swidth;

				int y1 = (int) (getScaleHeight() - Utils.getFontHeight(paint_TitleText) / 2f);
				int y2 = y1;

				drawTextOnPath(canvas, paint_TitleText, scaleHeader, x1, y1, x2, y2);

			}

	}
