package com.WellaVik.mVaccine.b2b2c.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Field;

/**
 * 
 * 원형 진행 애니메이션 뷰
 * 
 */
public final class ProgressWheel extends View
{

    private int                  mMyBarWidth                                            = 20;
    private int                  mMyCircleRadius                                        = 80;
    private int                  mMyBarColor                                            = 0xAA000000;
    private int                  mMyCircleColor                                         = 0x00000000;
    private int                  mMyRimColor                                            = 0xAADDDDDD;
    private int                  mMyTextColor                                           = 0xFF000000;
    private float                mMyContourSize                                         = 0;
    private int                  mMyContourColor                                        = 0xAA000000;

    private Paint                mMyBarPaint                                            = new Paint();
    private Paint                mMyCirclePaint                                         = new Paint();

    // The rectangle containing our wheel
    private RectF                mOuterRect                                             = new RectF();
    private RectF                mBarRect                                               = new RectF();
    Context context;

    public ProgressWheel(Context context)
    {
        super(context);
        this.context = context;
    }

    public ProgressWheel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;

        parseAttributes(context.obtainStyledAttributes(attrs,
                getStyleableArray(this.context, ScanInfo.decode(""))));
    }

    // ----------------------------------
    // Setting up stuff
    // ----------------------------------

    // 중앙 텍스트 내용
    private String mText                                     = "";

    private String[]             mTextLines                                             = new String[0];

    private final void initPaints() {
        mMyBarPaint.setColor(mMyBarColor);
        mMyBarPaint.setAntiAlias(true);
        mMyBarPaint.setStyle(Style.STROKE);
        mMyBarPaint.setStrokeWidth(mMyBarWidth);

        mRimPaint.setColor(mMyRimColor);
        mRimPaint.setAntiAlias(true);
        mRimPaint.setStyle(Style.STROKE);
        mRimPaint.setStrokeWidth(mRimWidth);

        mMyCirclePaint.setColor(mMyCircleColor);
        mMyCirclePaint.setAntiAlias(true);
        mMyCirclePaint.setStyle(Style.FILL);

        mTextPaint.setColor(mMyTextColor);
        mTextPaint.setStyle(Style.FILL);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mTextSize);

        mContourPaint.setColor(mMyContourColor);
        mContourPaint.setAntiAlias(true);
        mContourPaint.setStyle(Style.STROKE);
        mContourPaint.setStrokeWidth(mMyContourSize);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //Q 전체원 배경
        canvas.drawArc(mBarRect, 360, 360, false, mMyCirclePaint);

        //Q 전체원 테두리
        canvas.drawArc(mBarRect, 360, 360, false, mRimPaint);

        //Q 전체원에 대한 파이모양 윤곽을 그림
        canvas.drawArc(mContourOuterRect, 360, 360, false, mContourPaint);
        canvas.drawArc(mContourRect, 360, 360, false, mContourPaint);

        if (mShouldAnimate) {
            //Q 애니메이션 되는 바 표시
            canvas.drawArc(mBarRect, mProgress - 90, mMyBarLength, false, mMyBarPaint);
        }
        else {
            //Q 진행 바 표시
            canvas.drawArc(mBarRect, -90, mProgress, false, mMyBarPaint);
        }

        // Center text
        float offset = (mTextPaint.descent() - mTextPaint.ascent()) / 2 - mTextPaint.descent();
        float textY = getHeight() / 2 + offset - (mTextLines.length - 1) * (mTextPaint.descent() - mTextPaint.ascent()) / 2;
        for (String line : mTextLines) {
            float textX = getWidth() / 2 - mTextPaint.measureText(line) / 2;

            canvas.drawText(line, textX, textY, mTextPaint);
            textY += mTextPaint.descent() - mTextPaint.ascent();
        }

        //Q 애니메이션 동작
        if (mShouldAnimate) {
            advanceSpin();
        }
    }

    private void advanceSpin() {
        mProgress += mSpinSpeed;
        if (mProgress > 360) {
            mProgress = 0;
        }
        postInvalidateDelayed(mDelayMillis);
    }

    /**
     * 
     * Parse the attributes passed to the view from the XML
     * 
     * @param attributes
     *            the attributes to parse
     */
    private void parseAttributes(TypedArray attributes) {
        mMyBarWidth =
                (int) attributes.getDimension(getIntField(ActionKeys.decode("")),
                        mMyBarWidth);

        mRimWidth = (int) attributes.getDimension(getIntField(ScanInfo.decode("")), mRimWidth);

        mSpinSpeed =
                (int) attributes.getDimension(getIntField(ActionKeys.decode("")),
                        mSpinSpeed);

        mDelayMillis = attributes.getInteger(getIntField(ScanInfo.decode("")), mDelayMillis);
        if (mDelayMillis < 0) {
            mDelayMillis = 0;
        }

        mMyBarColor = attributes.getColor(getIntField(ActionKeys.decode("")), mMyBarColor);

        mMyBarLength = (int) attributes.getDimension(getIntField(ScanInfo.decode("")), mMyBarLength);

        mTextSize = (int) attributes.getDimension(getIntField(ActionKeys.decode("")), mTextSize);

        mMyTextColor = attributes.getColor(getIntField(ScanInfo.decode("")), mMyTextColor);

        if (attributes.hasValue(getIntField(ActionKeys.decode("")))) {
            setText(attributes.getString(0));
        }

        mMyRimColor = attributes.getColor(getIntField(ScanInfo.decode("")), mMyRimColor);

        mMyCircleColor = attributes.getColor(getIntField(ActionKeys.decode("")), mMyCircleColor);

        mMyContourColor = attributes.getColor(getIntField(ScanInfo.decode("")), mMyContourColor);
        mMyContourSize =
                attributes.getDimension(getIntField(ActionKeys.decode("")),
                        mMyContourSize);

        attributes.recycle();
    }

    // ----------------------------------
    // Animation stuff
    // ----------------------------------

    float   mProgress        = 0.0f;
    boolean mShouldAnimate   = false;

    public void stopSpinning() {
        mShouldAnimate = false;
        mProgress = 0.0f;
        postInvalidate();
    }

    public void spin() {
        mShouldAnimate = true;
        postInvalidate();
    }

    /**
     * 
     * Set the progress to a specific value
     * 
     * @param myProgressSize
     *            the progress value
     */
    public void setProgress(float myProgressSize) {
        mShouldAnimate = false;
        mProgress = myProgressSize;
        postInvalidate();
    }

    public void increseProgressValue() {
        mShouldAnimate = false;
        mProgress++;
        if (mProgress > 360) {
            mProgress = 0;
        }
        postInvalidate();

    }

    /**
     * 
     * Reset the count (in increment mode)
     * 
     */
    public void resettingCount() {
        mProgress = 0;
        setText(ScanInfo.decode(""));
        invalidate();
    }

    /**
     * 
     * Set the text in the center, split into lines
     * 
     * @param text
     *            the text to show
     */
    public void setText(String text) {
        this.mText = text;
        mTextLines = this.mText.split(ActionKeys.decode(""));
    }

    /**
     * Check if the wheel is currently spinning
     * 
     */

    public boolean isNowSpinning() {
        return mShouldAnimate;
    }

    // ----------------------------------
    // Getters + setters

    public int getMyCircleRadius() {
        return mMyCircleRadius;
    }

    /**
     * 
     * Sets the radius of the circle
     * 
     * @param mMyCircleRadius
     *            The radius of the circle |
     */

    public void setMyCircleRadius(int mMyCircleRadius) {
        this.mMyCircleRadius = mMyCircleRadius;

    }

    /**
     * 
     * Get the width of the bar
     * 
     */
    public int getMyBarWidth() {
        return mMyBarWidth;
    }

    /**
     * 
     * Sets the width of the bar
     * 
     * @param barWidth
     *            The bar width
     */
    public void setMyBarWidth(int barWidth) {
        this.mMyBarWidth = barWidth;
        if (mMyBarPaint != null) {
            mMyBarPaint.setStrokeWidth(mMyBarWidth);
        }

    }

    /**
     * 
     * Sets the width of the rim
     * 
     * @param rimWidth
     *            rimWidth to set
     */
    public void setMyRimWidth(int rimWidth) {
        this.mRimWidth = rimWidth;
        if (mRimPaint != null) {
            mRimPaint.setStrokeWidth(mRimWidth);
        }

    }

    /**
     * 
     * Get the color of the spinning bar
     * 
     */
    public int getMyBarColor() {
        return mMyBarColor;
    }

    /**
     * 
     * Set the color of the spinning bar
     * 
     * @param barColor
     *            The color of the bar
     */
    public void setMyBarColor(int barColor) {
        this.mMyBarColor = barColor;
        if (mMyBarPaint != null) {
            mMyBarPaint.setColor(mMyBarColor);
        }

    }

    /**
     * 
     * Get the color of the rim
     * 
     */
    public int getMyRimColor() {
        return mMyRimColor;
    }

    /**
     * 
     * Set the color of the rim
     * 
     * @param rimColor
     *            The color of the rim |
     */
    public void setMyRimColor(int rimColor) {
        this.mMyRimColor = rimColor;
        if (mRimPaint != null) {
            mRimPaint.setColor(mMyRimColor);
        }

    }

    /**
     * 
     * Get the color of the circle
     * 
     */
    public int getMyCircleColor() {
        return mMyCircleColor;
    }

    /**
     * 
     * Set the color of the circle
     * 
     * @param circleColor
     *            The color of the circle |
     */
    public void setMyCircleColor(int circleColor) {
        this.mMyCircleColor = circleColor;
        if (mMyCirclePaint != null) {
            mMyCirclePaint.setColor(mMyCircleColor);
        }
    }

    /**
     * 
     * Get the color of the text
     * 
     */
    public int getTextColor() {
        return mMyTextColor;
    }

    /**
     * 
     * Set the color of the text
     * 
     * @param textColor
     *            The color of the text
     */
    public void setTextColor(int textColor) {
        this.mMyTextColor = textColor;
        if (mTextPaint != null) {
            mTextPaint.setColor(mMyTextColor);
        }

    }

    /**
     * 
     * Get the the size of the text
     * 
     */
    public int getTextSize() {
        return mTextSize;
    }

    /**
     * 
     * Set the size of the text
     * 
     * @param textSize
     *            The size of the text
     */
    public void setTextSize(int textSize) {
        this.mTextSize = textSize;
        if (mTextPaint != null) {
            mTextPaint.setTextSize(mTextSize);
        }

    }

    /**
     * 
     * Get the length of the bar
     * 
     */
    public int getMyBarLength() {
        return mMyBarLength;
    }

    /**
     * 
     * Sets the length of the spinning bar
     * 
     * @param barLength
     *            the length of the bar
     */
    public void setMyBarLength(int barLength) {
        this.mMyBarLength = barLength;

    }

    public float getMyContourSize() {
        return mMyContourSize;
    }

    public void setMyContourSize(float mMyContourSize) {
        this.mMyContourSize = mMyContourSize;
        if (mContourPaint != null) {
            mContourPaint.setStrokeWidth(mMyContourSize);
        }
    }

    public int getMyContourColor() {
        return mMyContourColor;
    }

    public void setMyContourColor(int mMyContourColor) {
        this.mMyContourColor = mMyContourColor;
        if (mContourPaint != null) {
            mContourPaint.setColor(mMyContourColor);
        }
    }

    /**
     * 
     * Get the amount of progress that the wheel will increase on every
     * iteration.
     * 
     */
    public int getSpinSpeed() {
        return mSpinSpeed;
    }

    /**
     * 
     * Set the amount of progress to be incresed in every iteration
     * 
     * @param speed
     *            The amount of increase
     */
    public void setSpinSpeed(int speed) {
        this.mSpinSpeed = speed;

    }

    /**
     * 
     * Get the time in between the animation iterations
     * 
     */
    public int getDelayMillis() {
        return mDelayMillis;
    }

    /**
     * 
     * Set the time in between the animation iterations
     * 
     * @param delayMillis
     *            is the time between each animation iteration |
     */
    public void setDelayMillis(int delayMillis) {
        this.mDelayMillis = delayMillis;

    }

    /**
     * 
     * Get the width of the rim
     * 
     */
    public int getMyRimWidth() {
        return mRimWidth;
    }

    public Shader getRimShader() {
        return mRimPaint.getShader();
    }

    public void setRimShader(Shader shader) {
        this.mRimPaint.setShader(shader);
    }

    @Override
    public int getPaddingTop() {
        return paddingTop;
    }

    /**
     * 
     * Sets (not as setSpacing) the top padding value
     * 
     * @param paddingTop
     *            padding to set
     */
    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;

    }

    @Override
    public int getPaddingBottom() {
        return paddingBottom;
    }

    /**
     * 
     * Sets (not as setSpacing) the bottom padding value
     * 
     * @param paddingBottom
     *            padding to set |
     */
    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;

    }

    @Override
    public int getPaddingLeft() {
        return paddingLeft;
    }

    /**
     * 
     * Sets (not as setSpacing) the left padding value
     * 
     * @param paddingLeft
     *            padding to set |
     */
    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;

    }

    @Override
    public int getPaddingRight() {
        return paddingRight;
    }

    /**
     * 
     * Sets (not as setSpacing) the right padding value
     * 
     * @param paddingRight
     *            padding to set
     */
    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;

    }

    // ----------------------------------
    // Sizing related
    // ----------------------------------

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
        calculatorSetup();

        initPaints();

        invalidate();
    }

    private int viewWidth        = 0;
    private int viewHeight       = 0;
    private int mMyCircleBounds0 = 100;

    private int mRimWidth        = 20;
    private int mSpinSpeed       = 2;
    private int mDelayMillis     = 0;
    private int mTextSize        = 20;
    private int mMyBarLength     = 60;

    /**
     * 
     * Figures out how to scale the view
     * 
     */
    private void calculatorSetup() {

        int mMin = (Math.min(viewWidth, viewHeight));
        int mWidth = viewWidth - mMin;
        int mHeight = viewHeight - mMin;

        paddingTop = getPaddingTop() + (mHeight / 2);
        paddingBottom = getPaddingBottom() + (mHeight / 2);
        paddingLeft = getPaddingLeft() + (mWidth / 2);
        paddingRight = getPaddingRight() + (mWidth / 2);

        int w = getWidth();

        int h = getHeight();

        mOuterRect =
                new RectF(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom);

        mBarRect =
                new RectF(paddingLeft
                        + mMyBarWidth,
                        paddingTop + mMyBarWidth,
                        w - paddingRight
                                - mMyBarWidth,
                        h - paddingBottom - mMyBarWidth);

        mContourRect =
                new RectF(mBarRect.left + mRimWidth
                        / 2.0f + mMyContourSize / 2.0f, mBarRect.top
                        + mRimWidth / 2.0f + mMyContourSize / 2.0f, mBarRect.right
                        - mRimWidth / 2.0f - mMyContourSize / 2.0f, mBarRect.bottom
                        - mRimWidth / 2.0f - mMyContourSize / 2.0f);

        mContourOuterRect =
                new RectF(mBarRect.left - mRimWidth
                        / 2.0f - mMyContourSize / 2.0f, mBarRect.top
                        - mRimWidth / 2.0f - mMyContourSize / 2.0f, mBarRect.right
                        + mRimWidth / 2.0f + mMyContourSize / 2.0f, mBarRect.bottom
                        + mRimWidth / 2.0f + mMyContourSize / 2.0f);

        mMyCircleBounds0 = (w - paddingRight - mMyBarWidth) / 2;

        mMyCircleRadius = mMyCircleBounds0 - mMyBarWidth + 1;
    }

    private int      paddingTop    = 5;
    private int      paddingBottom = 5;
    private int      paddingLeft   = 5;
    private int      paddingRight  = 5;

    private Paint      mContourPaint   = new Paint();

    private Paint      mRimPaint       = new Paint();

    private Paint      mTextPaint      = new Paint();

    public static final int[] getStyleableArray(Context context, String identifier) {
        try {
            Class idClass =
                    Class.forName(context.getPackageName()
                            + ScanInfo.decode(""));
            Field[] fields2 = idClass.getFields();

            for (Field f : fields2) {
                if (f.getName().equals(identifier)) { return (int[]) f.get(null); }
            }
        }
        catch (Throwable t) {
        }
        return null;
    }

    private int getIntField(String idName) {
        Field f = null;
        try {
            f =
                    Class.forName(this.context.getPackageName()
                            + ActionKeys.decode("")).getField(idName);
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        int ret = 0;
        try {
            ret = f.getInt(null);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return ret;

    }

    private RectF    mContourOuterRect = new RectF();

    private RectF    mContourRect = new RectF();

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int widthWithoutPadding = width - getPaddingLeft() - getPaddingRight();
        int heightWithoutPadding = height - getPaddingTop() - getPaddingBottom();

        int size = 0;

        if (widthWithoutPadding > heightWithoutPadding) {
            size = heightWithoutPadding;
        }
        else {
            size = widthWithoutPadding;
        }

        setMeasuredDimension(size + getPaddingLeft() + getPaddingRight(), size + getPaddingTop()
                + getPaddingBottom());

    }

    public int getResourceId(String defType, String source) {

        return context.getResources().getIdentifier(source, defType,
                context.getPackageName());
    }

}
