package cz.briralix.sefart.filters;

import android.graphics.Color;

import cz.briralix.sefart.datatypes.EnumChromaticAberrationMode;
import cz.briralix.sefart.utilities.PixelOperation;

import java.util.Random;

/**
 * FilterChromaticAberration class.
 * Provide functions for image or video chromatic aberration effect.
 * 
 */
public class FilterChromaticAberration implements FilterProcessInterface {
	
	// for multi thread
	public volatile boolean mThreadDone_1;
	public volatile boolean mThreadDone_2;
	public volatile boolean mThreadDone_3;	

	private int[] mWorkingInputPixels;
	private int[] mWorkingOutputPixels;	
	private int mFactor;
	private int mWidth;
	private int mHeight;	
	private int mWidthSafe;
	private int mHeightSafe;	
	private Random mRnd;
	private int mAngle1;
	private int mAngle2;
	private int mAngle3;
	private float mStrength;
	
	private int[] mStripDefinitionR; // total for rows or columns
	private int[] mStripDefinitionG;
	private int[] mStripDefinitionB;
	
	private EnumChromaticAberrationMode mMode = EnumChromaticAberrationMode.RADIAL;
	
	private int mDeltaRx;
	private int mDeltaRy;
	private int mDeltaGx;
	private int mDeltaGy;
	private int mDeltaBx;
	private int mDeltaBy;	
	
	// video
	private boolean mVideo; // indicate if is used in video, affect pre generate procedure	
	private boolean mCommonProcess; // indicate if use common process settings
	private int mAngle1Min;
	private int mAngle1Max;	
	private int mAngleInc = 0;
	private int mAngleDelta;
	private int mAngleSteps;
	private float mStrengthMin;
	private float mStrengthMax;
	private float mStrengthInc = 0;
	private int mStrengthDelta;
	private int mStrengthSteps;
	private int[] mStripDefinitionTmp;// array for video redefinition
	

	/**
	 * Class constructor.
	 * 
	 * @param workingPixels pixels in current use for read.
	 * @param outPixels pixels in current use for write.
	 * @param width Image width.
	 * @param height Image height.
	 */
	public FilterChromaticAberration(int[] workingPixels, int[] outPixels, int width, int height, EnumChromaticAberrationMode mode) {
		mWidth = width;
		mHeight = height;			
		mWorkingInputPixels = workingPixels;
		mWorkingOutputPixels = outPixels;		

		mRnd = new Random();
		// The 16 extra rows and columns give the strip arrays and the video scratch array room for
		// the i+1 lookups past the half-size range.
		mWidthSafe = mWidth+16;
		mHeightSafe = mHeight+16;		
		// The geometric mean of the sides scales all random sizes, so 1920x1080 gives 1440. It
		// must be at least 25, or nextInt(mFactor/25) in setDeltas throws.
		mFactor = (int) Math.sqrt(mWidth*mHeight);	
		
		mVideo = false;
		mCommonProcess = false;
		mMode = mode;
	}
	
	/**
	 * Class constructor for common processing.
	 * 
	 * @param workingPixels pixels in current use for read.
	 * @param outPixels pixels in current use for write.
	 * @param width Image width.
	 * @param height Image height.
	 * @param swapAxes If need horizontal and vertical mode swap before use.
	 * @param video If used for video processing.
	 */
	public FilterChromaticAberration(int[] workingPixels, int[] outPixels, int width, int height, EnumChromaticAberrationMode mode,
									ChromaticAberrationRadial radialData, ChromaticAberrationLinear linearData, 
									boolean swapAxes, boolean video) {
		mWidth = width;
		mHeight = height;			
		mWorkingInputPixels = workingPixels;
		mWorkingOutputPixels = outPixels;
		
		// init common used (generally in video)
		mRnd = new Random();
		mWidthSafe = mWidth+16;
		mHeightSafe = mHeight+16;		
		mFactor = (int) Math.sqrt(mWidth*mHeight);		
		
		mVideo = video;
		mCommonProcess = true;
		mMode = mode;
		
		if (mMode == EnumChromaticAberrationMode.RADIAL)
		{
			// init data for mode	
			if (radialData != null)
			{
				mAngle1 = radialData.angle1;
				mAngle2 = radialData.angle2;
				mAngle3 = radialData.angle3;
				mStrength = radialData.strength;
				
				// video setup
				mAngle1Min = mAngle1 - 15;
				mAngle1Max = mAngle1 + 15;	
				if (mAngle1Min < 0)
				{
					mAngle1Min = 0;
					mAngle1Max = 30;
				} else if (mAngle1Max >= 360)
				{
					mAngle1Min = 329;
					mAngle1Max = 359;
				}
				// Per frame the angle moves by -1, 0 or 1 degree for 3 to 9 frames before a new
				// direction is drawn.
				mAngleDelta = mRnd.nextInt(3) - 1;
				mAngleSteps = mRnd.nextInt(7) + 3;
				// Strength varies within 10 percent either way but not below 2, the same floor
				// setDeltas uses.
				mStrengthMin = 0.9f * mStrength;
				if (mStrengthMin < 2.0f)
				{
					mStrengthMin = 2.0f;
				}
				mStrengthMax = 1.1f * mStrength;
				mStrengthDelta = mRnd.nextInt(3) - 1;
				mStrengthSteps = mRnd.nextInt(5) + 2;
			}
		} else
		if ((mMode == EnumChromaticAberrationMode.HORIZONTAL) || (mMode == EnumChromaticAberrationMode.VERTICAL))
		{
			// The swap happens before the scratch array is sized, so its length follows the final
			// mode.
			if (swapAxes)
			{
				if (mMode == EnumChromaticAberrationMode.HORIZONTAL)
				{
					mMode = EnumChromaticAberrationMode.VERTICAL;
				} else
				{
					mMode = EnumChromaticAberrationMode.HORIZONTAL;
				}
			}
			// init data for mode
			if (linearData != null)
			{
				// These are copies, so animating the strips in video never changes the holder's
				// arrays.
				mStripDefinitionR = linearData.stripDefinitionR.clone();
				mStripDefinitionG = linearData.stripDefinitionG.clone();
				mStripDefinitionB = linearData.stripDefinitionB.clone();
			}
			// for video
			if (mMode == EnumChromaticAberrationMode.HORIZONTAL)
			{
				// The scratch array holds the half-size range plus the extra entry written when a
				// boundary moves later.
				mStripDefinitionTmp = new int[mHeightSafe/2+1];
			} else
			{
				mStripDefinitionTmp = new int[mWidthSafe/2+1];
			}
		}
	}
	
	/**
	 * Set random deltas.
	 */	
	public void setDeltas()
	{			
		if ((mMode == EnumChromaticAberrationMode.HORIZONTAL) || (mMode == EnumChromaticAberrationMode.VERTICAL))
		{
			
			// set strip size
			float ssize = (float) (mFactor / 145);
			ssize = ssize + mRnd.nextInt(12);
			if (ssize < 2.0f)
			{
				ssize = 2.0f;
			}
			int stripSize = (int) ssize;
			// Shift magnitudes run from stripSize/5 up to that plus 2*stripSize-1, so stripSize 10
			// gives 2 to 21.
			int add = stripSize / 5;
			int rand = Math.max(stripSize*2, 1);
			// Type and direction are drawn once, so every strip shares which channel stays put and
			// which of the other two is negated. Strips differ only in magnitude and width.
			int type  = mRnd.nextInt(3); // 0 blue-y 1 y-red 2 red-blue
			int dir = mRnd.nextInt(2);			
			// horizontal
			if (mMode == EnumChromaticAberrationMode.HORIZONTAL)
			{

				// init arrays
				mStripDefinitionR = new int[mHeightSafe];
				mStripDefinitionG = new int[mHeightSafe];
				mStripDefinitionB = new int[mHeightSafe];
				
				// set data
				int row = 0;
				int i=0;
				while(row < mHeightSafe)
				{								
					// Strip width is mFactor/35 plus up to mFactor/25-1, halved on every other
					// strip. For 1440 that gives 41 to 97, or 20 to 48 when halved. The last strip
					// is cut off at the array end.
					int width = mRnd.nextInt(mFactor/25) + mFactor/35;
					if ((i % 2) == 0)
					{
						width = width / 2;
					}													
					
					if (type == 0) // blue-y
					{
						mDeltaRx = 0;
						mDeltaGx = mRnd.nextInt(rand) + add;
						mDeltaBx = mRnd.nextInt(rand) + add;
						if (dir == 0)
						{
							mDeltaGx = mDeltaGx * (-1);
						} else
						{
							mDeltaBx = mDeltaBx * (-1);
						}						
					} else
					if (type == 1) // y-red
					{
						mDeltaRx = mRnd.nextInt(rand) + add;
						mDeltaGx = 0;
						mDeltaBx = mRnd.nextInt(rand) + add;
						if (dir == 0)
						{
							mDeltaRx = mDeltaRx * (-1);
						} else
						{
							mDeltaBx = mDeltaBx * (-1);
						}						
					} else // red-blue
					{
						mDeltaRx = mRnd.nextInt(rand) + add;
						mDeltaGx = mRnd.nextInt(rand) + add;
						mDeltaBx = 0;
						if (dir == 0)
						{
							mDeltaRx = mDeltaRx * (-1);
						} else
						{
							mDeltaGx = mDeltaGx * (-1);
						}						
					}
					for(int r = 0; r < width; r++)
					{
						if (row < mHeightSafe)
						{
							mStripDefinitionR[row] = mDeltaRx;
							mStripDefinitionG[row] = mDeltaGx;
							mStripDefinitionB[row] = mDeltaBx;
						}
						row++;
					}
					i++;
				}
			} else
			{
				// init arrays
				mStripDefinitionR = new int[mWidthSafe];
				mStripDefinitionG = new int[mWidthSafe];
				mStripDefinitionB = new int[mWidthSafe];
				
				// set data
				int column = 0;
				int i=0;
				while(column < mWidthSafe)
				{								
					int width = mRnd.nextInt(mFactor/25) + mFactor/35;
					if ((i % 2) == 0)
					{
						width = width / 2;
					}													
					
					if (type == 0) // blue-y
					{
						mDeltaRx = 0;
						mDeltaGx = mRnd.nextInt(rand) + add;
						mDeltaBx = mRnd.nextInt(rand) + add;
						if (dir == 0)
						{
							mDeltaGx = mDeltaGx * (-1);
						} else
						{
							mDeltaBx = mDeltaBx * (-1);
						}						
					} else
					if (type == 1) // y-red
					{
						mDeltaRx = mRnd.nextInt(rand) + add;
						mDeltaGx = 0;
						mDeltaBx = mRnd.nextInt(rand) + add;
						if (dir == 0)
						{
							mDeltaRx = mDeltaRx * (-1);
						} else
						{
							mDeltaBx = mDeltaBx * (-1);
						}						
					} else // red-blue
					{
						mDeltaRx = mRnd.nextInt(rand) + add;
						mDeltaGx = mRnd.nextInt(rand) + add;
						mDeltaBx = 0;
						if (dir == 0)
						{
							mDeltaRx = mDeltaRx * (-1);
						} else
						{
							mDeltaGx = mDeltaGx * (-1);
						}						
					}
					for(int c = 0; c < width; c++)
					{
						if (column < mWidthSafe)
						{
							mStripDefinitionR[column] = mDeltaRx;
							mStripDefinitionG[column] = mDeltaGx;
							mStripDefinitionB[column] = mDeltaBx;
						}
						column++;
					}
					i++;
				}				
			}
		} else
		{			
			// angle2 and angle3 are offsets of 105 to 134 degrees, negated together, so the three
			// channels point in well separated directions. mAngle2 and mAngle3 store absolute
			// angles.
			int angle1 = mRnd.nextInt(360);
			int angle2 = mRnd.nextInt(30)+105;
			int angle3 = mRnd.nextInt(30)+105;
			if (mRnd.nextBoolean())
			{
				angle2 *= -1;
				angle3 *= -1;
			}
			
			// 1440/130 gives 11 after integer division, so strength is 11 to 26, with a minimum of
			// 2. The int casts on the deltas truncate toward zero.
			float strength = (float) (mFactor / 130);
			strength = strength + mRnd.nextInt(16);
			if (strength < 2.0f)
			{
				strength = 2.0f;
			}
			mStrength = strength;
			
				// set red
				double angle_rad = Math.toRadians(angle1);
				mAngle1 = angle1;
				mDeltaRx = (int) (Math.cos(angle_rad) * strength);
				mDeltaRy = (int) (Math.sin(angle_rad) * strength);			
				
				// set green
				angle_rad = Math.toRadians(angle1 + angle2);
				mAngle2 = angle1 + angle2;
				mDeltaGx = (int) (Math.cos(angle_rad) * strength);
				mDeltaGy = (int) (Math.sin(angle_rad) * strength);
				
				// set blue
				angle_rad = Math.toRadians(angle1 + angle2 + angle3);
				mAngle3 = angle1 + angle2 + angle3;
				mDeltaBx = (int) (Math.cos(angle_rad) * strength);
				mDeltaBy = (int) (Math.sin(angle_rad) * strength);	
		}
	}
	
	/**
	 * Set aberration mode.
	 * 
	 * @param mode
	 */
	public void setMode(EnumChromaticAberrationMode mode)
	{
		// Only the mode changes. Deltas, strip arrays and the video scratch array must already
		// suit the new mode before process().
		mMode = mode;
	}
	
	/**
	 * Set direct deltas.
	 * 
	 * @param dxRed X delta for red channel.
	 * @param dyRed Y delta for red channel.
	 * @param dxGreen X delta for green channel.
	 * @param dyGreen Y delta for green channel.
	 * @param dxBlue X delta for blue channel.
	 * @param dyBlue Y delta for blue channel.
	 */
	public void setDeltas(int dxRed, int dyRed, int dxGreen, int dyGreen, int dxBlue, int dyBlue)
	{	
		// Only RADIAL mode reads these deltas when rendering; strip modes use the strip arrays.
		mDeltaRx = dxRed;
		mDeltaRy = dyRed;
		mDeltaGx = dxGreen;
		mDeltaGy = dyGreen;
		mDeltaBx = dxBlue;
		mDeltaBy = dyBlue;
	}
	
	/**
	 * Get DeltaBy.
	 * 
	 * @return Integer delta Y for blue channel for Radial mode.
	 */
	public int getDeltaBy()
	{
		return mDeltaBy;
	}
	
	/**
	 * Get DeltaRx.
	 * 
	 * @return Integer delta X for red channel for Radial mode.
	 */
	public int getDeltaRx()
	{
		return mDeltaRx;
	}
	
	/**
	 * Get DeltaRy
	 * 
	 * @return Integer delta Y for red channel for Radial mode.
	 */
	public int getDeltaRy()
	{
		return mDeltaRy;
	}
	
	/**
	 * Get DeltaGx.
	 * 
	 * @return Integer delta X for green channel for Radial mode.
	 */
	public int getDeltaGx()
	{
		return mDeltaGx;
	}
	
	/**
	 * Get DeltaGy.
	 *
	 * @return Integer delta Y for green channel for Radial mode.
	 */
	public int getDeltaGy()
	{
		return mDeltaGy;
	}
	
	/**
	 * Get DeltaBx.
	 *
	 * @return Integer delta X for blue channel for Radial mode.
	 */
	public int getDeltaBx()	{
		return mDeltaBx;
	}
	
	/**
	 * Set angles and strength data to holder.
	 * Works only in Radial mode
	 * 
	 * @param radialData Holder for data needed to build this setting.
	 */
	public void setRadialData(ChromaticAberrationRadial radialData)
	{
		// The angles written are absolute, angle1 plus offsets, matching what the video
		// constructor reads back.
		if ((radialData != null) && (mMode == EnumChromaticAberrationMode.RADIAL))
		{
			radialData.angle1 = mAngle1;
			radialData.angle2 = mAngle2;
			radialData.angle3 = mAngle3;
			radialData.strength = mStrength;
		}
	}
	
	/**
	 * Set supplied settings for horizontal or vertical stripe mode.
	 * 
	 * @param redStrips Array of integers definition number of shifted pixles to left or right
	 * @param greenStrips
	 * @param blueStrips 
	 */
	public void setStripDefinition(int[] redStrips, int[] greenStrips, int[] blueStrips)
	{
		// Arrays are stored without copying. In video mode preGenerateData rewrites them in place,
		// so the caller sees the changes.
		mStripDefinitionR = redStrips;
		mStripDefinitionG = greenStrips;
		mStripDefinitionB = blueStrips;
	}
	
	/**
	 * Get used in horizontal or vertical mode, array of integer with left and right shift values
	 * for red channel.
	 * 
	 * @return Array of integer with left and right shift values.
	 */
	public int[] getStripDefinitionR()
	{
		if (mStripDefinitionR != null)
		{
			return mStripDefinitionR.clone();
		} else
		{
			return null;
		}
	}
	
	/**
	 * Get used in horizontal or vertical mode, array of integer with left and right shift values
	 * for green channel.
	 * 
	 * @return Array of integer with left and right shift values.
	 */	
	public int[] getStripDefinitionG()
	{
		if (mStripDefinitionG != null)
		{
			return mStripDefinitionG.clone();
		} else
		{
			return null;
		}
	}
	
	/**
	 * Get used in horizontal or vertical mode, array of integer with left and right shift values
	 * for blue channel.
	 * 
	 * @return Array of integer with left and right shift values.
	 */		
	public int[] getStripDefinitionB()
	{
		if (mStripDefinitionB != null)
		{
			return mStripDefinitionB.clone();
		} else
		{
			return null;
		}
	}
	
	/**
	 * Copy current strip definitions to holder.
	 * Works only in Horizontal and Vertical mode.
	 * 
	 * @param linearData Holder for defining data.
	 */
	public void setLinearData(ChromaticAberrationLinear linearData)
	{
		// Strip arrays must be set by now. They are cloned, so the holder stays independent.
		if ((linearData != null) && ((mMode == EnumChromaticAberrationMode.HORIZONTAL) || (mMode == EnumChromaticAberrationMode.VERTICAL)))
		{
			linearData.stripDefinitionR = mStripDefinitionR.clone();
			linearData.stripDefinitionG = mStripDefinitionG.clone();
			linearData.stripDefinitionB = mStripDefinitionB.clone();
		}
	}
		
	/**
	 * Process chromatic aberration on set pixels.
	 * Creates 3 subthreads for processing.
	 */	
	@Override
	public void process()
	{
		process(false);
	}
	
	public void process(final boolean preview)
	{
		mThreadDone_1 = false;
		mThreadDone_2 = false;
		mThreadDone_3 = false;		
		
		// Frame data is advanced once before the workers start, so all three bands use the same
		// deltas.
		if (mVideo)
		{
			preGenerateData();
		}
		
		Thread thread1 = new Thread(new Runnable() {
			public void run() {
					// Bands split the rows by integer division, and each end equals the next
					// start, so no row is missed or written twice. A height of 1000 gives 0-333,
					// 333-666 and 666-1000.
					aberration(0, mHeight/3, !preview);
					mThreadDone_1 = true;
			}
		});				
		thread1.start();
		
		Thread thread2 = new Thread(new Runnable() {
			public void run() {
					aberration(mHeight/3, mHeight/3*2, !preview);
					mThreadDone_2 = true;
			}
		});				
		thread2.start();	

		Thread thread3 = new Thread(new Runnable() {
			public void run() {
					aberration(mHeight/3*2, mHeight, !preview);
					mThreadDone_3 = true;
			}
		});				
		thread3.start();
		
		while(!mThreadDone_1 || !mThreadDone_2 || !mThreadDone_3){};	
	}
	
	/**
	 * Core task for chromatic aberraton.
	 * Provide all modes.
	 * 
	 * @param rowStart Starting row to be processed.
	 * @param rowEnd Ending row to be processed.
	 * @param fullSize If strip definitions are read at half index and scaled by 2.
	 */
	private void aberration(int rowStart, int rowEnd, boolean fullSize)
	{
		int rtmp;
		int gtmp;
		int btmp;
		int value;
		
		int multiplier = 1;
		if (fullSize)
		{
			multiplier = 2;
		}
		PixelOperation op = new PixelOperation(mWorkingInputPixels, mWidth, mHeight);		
		
		// proceed each row
		for(int h= rowStart; h < rowEnd; h++)
		{						
			// proceed each pixel
			for(int w = 0; w < mWidth; w++)
			{
				if (mMode == EnumChromaticAberrationMode.RADIAL)
				{		
					// read color safely also outside of image
					//red
					rtmp = (op.getSafePixel(w+mDeltaRx, h+mDeltaRy) & 0x00ff0000) >> 16;
					
					//green
					gtmp = (op.getSafePixel(w+mDeltaGx, h+mDeltaGy) & 0x0000ff00) >> 8;
					
					//blue
					btmp = (op.getSafePixel(w+mDeltaBx, h+mDeltaBy) & 0x000000ff);
				} else
				{
					int row;
					if (mMode == EnumChromaticAberrationMode.HORIZONTAL)
					{
						if (fullSize)
						{
							row = h / 2;
						} else
						{
							row = h;
						}
						
						//red					
						rtmp = (op.getSafePixel(w+(mStripDefinitionR[row]*multiplier), h) & 0x00ff0000) >> 16;					
						//green					
						gtmp = (op.getSafePixel(w+(mStripDefinitionG[row]*multiplier), h) & 0x0000ff00) >> 8;					
						//blue
						btmp = (op.getSafePixel(w+(mStripDefinitionB[row]*multiplier), h) & 0x000000ff);
					} else
					{
						if (fullSize)
						{
							row = w / 2;
						} else
						{
							row = w;
						}
						//red					
						rtmp = (op.getSafePixel(w, h+(mStripDefinitionR[row]*multiplier)) & 0x00ff0000) >> 16;					
						//green					
						gtmp = (op.getSafePixel(w, h+(mStripDefinitionG[row]*multiplier)) & 0x0000ff00) >> 8;					
						//blue
						btmp = (op.getSafePixel(w, h+(mStripDefinitionB[row]*multiplier)) & 0x000000ff);
					}
				}

				//  capping of color values, only safety, alpha = 255 = 100%
				rtmp = Math.min(rtmp, 255);
				gtmp = Math.min(gtmp, 255);
				btmp = Math.min(btmp, 255);
				rtmp = Math.max(rtmp, 0);
				gtmp = Math.max(gtmp, 0);
				btmp = Math.max(btmp, 0);
				
				value =  Color.rgb(rtmp, gtmp, btmp);
				// Each worker writes only its own rows, so the threads never write the same output
				// entry.
				mWorkingOutputPixels[w+h*mWidth] = value;
			}
		}		
	}
	
	/**
	 * Generate data for video.
	 */
	private void preGenerateData()
	{
		int maxMinus1;
		
		if (mMode == EnumChromaticAberrationMode.RADIAL)
		{
			// radial
			
			// set red
			float strength = mStrength + mStrengthInc;
			// Deltas come from the current increment before it advances, so the first frame uses
			// the unmodified angles and strength.
			double angle_rad = Math.toRadians(mAngle1 + mAngleInc);
			mDeltaRx = (int) (Math.cos(angle_rad) * strength);
			mDeltaRy = (int) (Math.sin(angle_rad) * strength);			
			
			// set green
			angle_rad = Math.toRadians(mAngle2 + mAngleInc);							
			mDeltaGx = (int) (Math.cos(angle_rad) * strength);
			mDeltaGy = (int) (Math.sin(angle_rad) * strength);
			
			// set blue
			angle_rad = Math.toRadians(mAngle3 + mAngleInc);			
			mDeltaBx = (int) (Math.cos(angle_rad) * strength);
			mDeltaBy = (int) (Math.sin(angle_rad) * strength);			
			
			// count next data
			mAngleSteps--;
			mAngleInc = mAngleInc + mAngleDelta;
			// At a limit the new direction is forced away from it or to zero, so the angle bounces
			// back inside its window.
			if ((mAngleSteps <= 0) || ((mAngle1 + mAngleInc <= mAngle1Min) || (mAngle1 + mAngleInc >= mAngle1Max)))
			{
				// change dir or steps
				mAngleDelta = mRnd.nextInt(3) -1;
				mAngleSteps = mRnd.nextInt(7) + 3;
				
				if ((mAngle1 + mAngleInc <= mAngle1Min) && (mAngleDelta < 0))
				{
					mAngleDelta = mAngleDelta * (-1);
				}
				if ((mAngle1 + mAngleInc >= mAngle1Max) && (mAngleDelta > 0))
				{
					mAngleDelta = mAngleDelta * (-1);
				}				
			}
			
			mStrengthSteps--;
			mStrengthInc = mStrengthInc + (float) mStrengthDelta;
			// Strength steps by a whole unit per frame within its 10 percent range.
			if ((mStrengthSteps <= 0) || ((mStrength + mStrengthInc <= mStrengthMin) || (mStrength + mStrengthInc >= mStrengthMax)))
			{
				// change dir or steps
				mStrengthDelta = mRnd.nextInt(3) -1;
				mStrengthSteps = mRnd.nextInt(5) + 2;
				
				if ((mStrength + mStrengthInc <= mStrengthMin) && (mStrengthDelta < 0))
				{
					mStrengthDelta = mStrengthDelta * (-1);
				}
				if ((mStrength + mStrengthInc >= mStrengthMax) && (mStrengthDelta > 0))
				{
					mStrengthDelta = mStrengthDelta * (-1);
				}				
			}						
		} else
		{
			if (mMode == EnumChromaticAberrationMode.HORIZONTAL)
			{		
				// Only entries 0 to half the size plus one are animated, which is the range read
				// at half index when rendering at full size. For a height of 1080 that is entries
				// 0 to 541. The reads at i+1 stay in bounds because the arrays carry 16 extra
				// entries.
				maxMinus1 = mHeight / 2;
			} else
			{
				maxMinus1 = mWidth / 2;
			}			
			
			// randomly move strip edges for next frame
			for(int i=0; i < maxMinus1+1;i++)
			{
				if (mStripDefinitionR[i] != mStripDefinitionR[i+1])
				{
					int proceed = mRnd.nextInt(3);
					if (proceed == 0)
					{
						mStripDefinitionTmp[i] = mStripDefinitionR[i+1];						
					} else
					if (proceed == 2)
					{
						mStripDefinitionTmp[i] = mStripDefinitionR[i];
						i++;
						mStripDefinitionTmp[i] = mStripDefinitionR[i-1];						
					} else
					{
						mStripDefinitionTmp[i] = mStripDefinitionR[i];
					}
				} else
				{
					mStripDefinitionTmp[i] = mStripDefinitionR[i];
				}
			}
			System.arraycopy(mStripDefinitionTmp, 0, mStripDefinitionR, 0, maxMinus1+1);
			for(int i=0; i < maxMinus1+1;i++)
			{
				if (mStripDefinitionG[i] != mStripDefinitionG[i+1])
				{
					int proceed = mRnd.nextInt(3);
					if (proceed == 0)
					{
						mStripDefinitionTmp[i] = mStripDefinitionG[i+1];						
					} else
					if (proceed == 2)
					{
						mStripDefinitionTmp[i] = mStripDefinitionG[i];
						i++;
						mStripDefinitionTmp[i] = mStripDefinitionG[i-1];						
					} else
					{
						mStripDefinitionTmp[i] = mStripDefinitionG[i];
					}
				} else
				{
					mStripDefinitionTmp[i] = mStripDefinitionG[i];
				}
			}		
			System.arraycopy(mStripDefinitionTmp, 0, mStripDefinitionG, 0, maxMinus1+1);
			for(int i=0; i < maxMinus1+1;i++)
			{
				if (mStripDefinitionB[i] != mStripDefinitionB[i+1])
				{
					int proceed = mRnd.nextInt(3);
					if (proceed == 0)
					{
						mStripDefinitionTmp[i] = mStripDefinitionB[i+1];						
					} else
					if (proceed == 2)
					{
						mStripDefinitionTmp[i] = mStripDefinitionB[i];
						i++;
						mStripDefinitionTmp[i] = mStripDefinitionB[i-1];						
					} else
					{
						mStripDefinitionTmp[i] = mStripDefinitionB[i];
					}
				} else
				{
					mStripDefinitionTmp[i] = mStripDefinitionB[i];
				}
			}
			System.arraycopy(mStripDefinitionTmp, 0, mStripDefinitionB, 0, maxMinus1+1);				
		}
	}
}
