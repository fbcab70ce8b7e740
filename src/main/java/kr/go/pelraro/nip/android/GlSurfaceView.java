/*
 * Runs a translucent OpenGL overlay that shows a series of popup screens as a small state machine:
 * splash, notice, update, tutorial, research survey, a waiting screen and an error screen.
 * SetNextState records a pending target. The next onDrawFrame then releases the old state,
 * initialises the new one and clears the pending marker; on every other frame it calls the current
 * state's Play method, while onTouchEvent routes input to that state's TouchEvent method. The
 * splash state starts three background fetches whose onPostExecute handlers fill the shared
 * transmissionResult slots, and after 3 seconds the view moves to TRANSMISSION, which waits for
 * all three slots before choosing the next popup. Touch positions and the GL projection both use a
 * fixed 1080x1920 layout space.
 */
package kr.go.pelraro.nip.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

/**
 * Acts as its own renderer, so the surface and frame callbacks run on the GL thread, while touch
 * events, Handler callbacks and AsyncTask results run on other threads and share the same fields.
 */
public class GlSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer
{
	/**
	 * Surface size in pixels, set in onSurfaceChanged; onTouchEvent divides by it to map touches
	 * into the 1080x1920 layout space.
	 */
	public int m_nWidth;
	public int m_nHeight;
	public MainActivity mActivity;
	/**
	 * Obtained on the first touch and then given every later event.
	 */
	public VelocityTracker mTracker;

	private static final String TAG = "NipHelper";
	/**
	 * Target frame length in milliseconds; onDrawFrame sleeps for whatever part of it the frame
	 * did not use, which holds drawing near 20 frames per second.
	 */
	private static final int FRAME_DELAY = 50;

	public enum POPUP_STATE
	{
		NONE,
		SPLASH,
		NOTICE,
		UPDATE,
		TUTORIAL,
		RESEARCH,
		TRANSMISSION,
		ERROR
	};

	/**
	 * m_NextState stays NONE except between a SetNextState call and the next onDrawFrame, so
	 * onTouchEvent can use it as a transition-in-progress flag.
	 */
	private POPUP_STATE m_CurrState;
	private POPUP_STATE m_PrevState;
	private POPUP_STATE m_NextState;

	private Context mContext;
	private long m_lCurTime;

	/**
	 * Last touch in layout space. The Play methods read the action and position to draw pressed
	 * buttons, so a button stays highlighted after ACTION_DOWN until another event arrives.
	 */
	private int m_nTouchAction;
	private int m_nTouchX;
	private int m_nTouchY;
	/**
	 * Scroll gesture state shared by notice and research. m_nTouchY_Last is the reference Y,
	 * m_bScroll_Ready means the press began in the scrollable area, m_bScroll means the drag
	 * passed 5 units, and m_nScrollY is the text offset.
	 */
	private int m_nTouchY_Last;
	private int m_nScrollY;
	private boolean m_bScroll_Ready;
	private boolean m_bScroll;
	/**
	 * Largest scroll offset for the notice text; a negative value means the text fits and drags
	 * are ignored.
	 */
	private int m_nLimitY;
	private boolean noticeCheck;
	private int researchLimitY;
	/**
	 * Chosen survey answer: 0 when none is chosen, 1 to 3 otherwise; it is sent as ANSWER.
	 */
	private int researchCheck;

	private Handler m_Handler;
	private ResourceManager rm;
	private GL10 mGL;
	private CustomProgress mProgress;
	/**
	 * One slot per startup fetch, in the order version, notice, research. -1 means no answer yet,
	 * 1 means that popup should be shown, and 0 means skip it.
	 */
	private int[] transmissionResult;
	/**
	 * While true, transmissionPlay holds the waiting screen even after all fetches are done;
	 * closeRunnable clears it.
	 */
	private boolean isJustProgress;

	/**
	 * Each of the four request builders overwrites this field before starting its task. The task
	 * receives the string value itself, so a later overwrite does not change a request that is
	 * already running.
	 */
	private String urlString = "";
	private String noticeContent;
	private String noticeId;
	private String researchContent;
	private String researchSubject;
	private String researchId;
	private Runnable closeRunnable;

	public GlSurfaceView(Context context)
	{
		super(context);
		ViewInit(context);
	}

	public GlSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		ViewInit(context);
	}

	public void ViewInit(Context context)
	{
		Log.d(TAG, "****** ViewInit");
		// 8 bits per RGBA channel and a 16-bit depth buffer; the alpha channel lets the cleared
		// background stay transparent above the views under this on-top surface.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setRenderer(this);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderOnTop(true);
		mContext = context;

		// Bound to the looper of the thread that constructs the view, so closeRunnable and the
		// progress-dialog runnable run there rather than on the GL thread.
		m_Handler = new Handler();

		m_CurrState = POPUP_STATE.NONE;
		m_PrevState = POPUP_STATE.NONE;
		m_NextState = POPUP_STATE.NONE;

		// Fires 3 seconds after splash init. It lifts the progress hold and moves to TRANSMISSION,
		// but leaves in place an ERROR screen that a failed fetch has already set.
		closeRunnable = new Runnable()
		{
			public void run()
			{
				Log.d(TAG, "*** closeRunable ****");
				SetJustProgressFlag(false);
				if (m_CurrState != POPUP_STATE.ERROR)
				{
					SetNextState(POPUP_STATE.TRANSMISSION);
				}
			}
		};

		// All slots start unanswered, so the waiting screen cannot be left before each fetch
		// reports.
		transmissionResult = new int[] { -1, -1, -1 };
		isJustProgress = false;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		mGL = gl;
		// Created on the GL thread with the current GL object, before onSurfaceChanged and
		// onDrawFrame use it.
		rm = new ResourceManager(mContext, mGL);
		rm.checkGLError(gl);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		Log.d(TAG, "onSurfaceChanged - width : " + width + ", height : " + height);

		m_nWidth = width;
		m_nHeight = height;

		rm.SetSize(width, height);

		gl.glViewport(0, 0, m_nWidth, m_nHeight);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// Left 0, right 1080, bottom 1920, top 0, so y grows downward. Layout numbers then match
		// the scaled touch coordinates, and any aspect ratio is stretched to fit.
		gl.glOrthof(0, 1080.0f, 1920.0f, 0, -1, 1);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_BLEND);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_LINE_SMOOTH);
		// Each draw is mixed with what is under it according to its own alpha.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * Either plays the current state or, when a transition is pending, carries it out. A
	 * transition frame draws nothing after the clear, so the new state's first Play runs on the
	 * following frame.
	 */
	public void onDrawFrame(GL10 gl)
	{
		m_lCurTime = System.nanoTime();

		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		// Clearing to fully transparent black lets the views underneath show wherever nothing is
		// drawn.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		if (m_NextState == POPUP_STATE.NONE)
		{
			if (m_CurrState == POPUP_STATE.SPLASH)
			{
				splashPlay();
			}
			else if (m_CurrState == POPUP_STATE.NOTICE)
			{
				noticePlay();
			}
			else if (m_CurrState == POPUP_STATE.UPDATE)
			{
				updatePlay();
			}
			else if (m_CurrState == POPUP_STATE.TUTORIAL)
			{
				tutorialPlay();
			}
			else if (m_CurrState == POPUP_STATE.RESEARCH)
			{
				researchPlay();
			}
			else if (m_CurrState == POPUP_STATE.TRANSMISSION)
			{
				transmissionPlay();
			}
			else if (m_CurrState == POPUP_STATE.ERROR)
			{
				errorPlay();
			}
		}
		else
		{
			// Runs once per transition, before the previous state's release and the next state's
			// init.
			rm.releaseHashMap();
			Log.d(TAG, "prev State : " + m_PrevState + ", next State : " + m_NextState);

			// close previous state and initialize
			if (m_PrevState == POPUP_STATE.SPLASH)
			{
				splashRelease();
			}
			else if (m_PrevState == POPUP_STATE.NOTICE)
			{
				noticeRelease();
			}
			else if (m_PrevState == POPUP_STATE.UPDATE)
			{
				updateRelease();
			}
			else if (m_PrevState == POPUP_STATE.TUTORIAL)
			{
				tutorialRelease();
			}
			else if (m_PrevState == POPUP_STATE.RESEARCH)
			{
				researchRelease();
			}
			else if (m_PrevState == POPUP_STATE.TRANSMISSION)
			{
				transmissionRelease();
			}
			else if (m_PrevState == POPUP_STATE.ERROR)
			{
				errorRelease();
			}

			if (m_NextState == POPUP_STATE.SPLASH)
			{
				splashInit();
			}
			else if (m_NextState == POPUP_STATE.NOTICE)
			{
				noticeInit();
			}
			else if (m_NextState == POPUP_STATE.UPDATE)
			{
				updateInit();
			}
			else if (m_NextState == POPUP_STATE.TUTORIAL)
			{
				tutorialInit();
			}
			else if (m_NextState == POPUP_STATE.RESEARCH)
			{
				researchInit();
			}
			else if (m_NextState == POPUP_STATE.TRANSMISSION)
			{
				transmissionInit();
			}
			else if (m_NextState == POPUP_STATE.ERROR)
			{
				errorInit();
			}

			// Clearing the pending state ends the transition and unlocks touch input.
			m_NextState = POPUP_STATE.NONE;
		}

		try
		{
			// Example: if the frame took 12 ms since m_lCurTime, sleep is 50 - 12 = 38 ms; a frame
			// longer than 50 ms gets no sleep.
			long sleep = FRAME_DELAY - ((System.nanoTime() - m_lCurTime) / 1000000);
			if (sleep > 0)
			{
				Thread.sleep(sleep);
			}
		}
		catch (InterruptedException e)
		{
			Log.d("Test", "exception " + e.getMessage());
		}
	}

	/**
	 * Returns false while a transition is pending, so the gesture is not consumed. Otherwise it
	 * scales the event, stores it for the Play methods, dispatches on the current state and
	 * returns true.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		// touch lock
		if (m_NextState != POPUP_STATE.NONE)
		{
			return false;
		}

		int action = event.getAction() & MotionEvent.ACTION_MASK;

		// Example: on a 720-pixel-wide surface, x = 360 becomes 360 * 1080 / 720 = 540, the
		// horizontal centre of the layout.
		m_nTouchX = (int) (event.getX() * 1080.0f / m_nWidth);
		m_nTouchY = (int) (event.getY() * 1920.0f / m_nHeight);
		m_nTouchAction = action;

		if (mTracker == null)
		{
			mTracker = VelocityTracker.obtain();
		}
		mTracker.addMovement(event);

		if (m_CurrState == POPUP_STATE.SPLASH)
		{
			splashTouchEvent(action, m_nTouchX, m_nTouchY);
		}
		else if (m_CurrState == POPUP_STATE.NOTICE)
		{
			noticeTouchEvent(action, m_nTouchX, m_nTouchY);
		}
		else if (m_CurrState == POPUP_STATE.UPDATE)
		{
			updateTouchEvent(action, m_nTouchX, m_nTouchY);
		}
		else if (m_CurrState == POPUP_STATE.TUTORIAL)
		{
			toturialTouchEvent(action, m_nTouchX, m_nTouchY);
		}
		else if (m_CurrState == POPUP_STATE.RESEARCH)
		{
			researchTouchEvent(action, m_nTouchX, m_nTouchY);
		}
		else if (m_CurrState == POPUP_STATE.TRANSMISSION)
		{
			transmissionTouchEvent(action, m_nTouchX, m_nTouchY);
		}
		else if (m_CurrState == POPUP_STATE.ERROR)
		{
			errorTouchEvent(action, m_nTouchX, m_nTouchY);
		}

		return true;
	}

	public void SetMainActivity(MainActivity mainActivity)
	{
		Log.d(TAG, "SetMainActivity : " + mainActivity);
		mActivity = mainActivity;
	}

	/**
	 * Swaps states at once, so m_CurrState already names the target while m_NextState marks the
	 * pending release and init. Two calls before one frame make m_PrevState the first target, and
	 * the state before it is then never released.
	 */
	public void SetNextState(POPUP_STATE nextState)
	{
		Log.d(TAG, "SetNextState : " + nextState);
		m_NextState = nextState;
		m_PrevState = m_CurrState;
		m_CurrState = m_NextState;
	}

	public void SetJustProgressFlag(boolean flag)
	{
		if (flag == true)
		{
			isJustProgress = true;
		}
		else
		{
			isJustProgress = false;
		}
	}

	/**
	 * Does nothing when no dialog is showing; nulling the field lets transmissionInit create a new
	 * one later.
	 */
	public void dismissProgress()
	{
		if (mProgress != null)
		{
			mProgress.dismiss();
			mProgress = null;
		}
	}

	private void splashInit()
	{
		Log.d(TAG, "****  splashInit");

		// The delayed switch and the three fetches below all start here. Fetches that finish first
		// only fill transmissionResult; a failed one switches to ERROR, which the runnable then
		// leaves alone.
		m_Handler.postDelayed(closeRunnable, 3000);

		getVersion();
		getNotice();
		getResearch();
	}

	private void splashRelease()
	{

	}

	private void splashPlay()
	{
		rm.DrawScale("popup/title.png", 0, 0, 1080, 1920);
	}

	private void splashTouchEvent(int action, int touchX, int touchY)
	{

	}

	private void noticeInit()
	{
		noticeCheck = false;
		// m_nLimitY is not reset here, because setContent may already have set it during the
		// splash fetches.
		m_nScrollY = 0;
		m_nTouchY_Last = 0;
		m_bScroll_Ready = false;
		m_bScroll = false;
	}

	private void noticeRelease()
	{
		noticeId = "";
		noticeContent = "";
		m_nLimitY = 0;
		m_nScrollY = 0;
	}

	private void noticePlay()
	{
		rm.DrawScale("popup/popup_bg.png", -50, -50, 1180, 2020);
		rm.DrawAlign("popup/popup_board.png", 540, (540 + 420), 1, 1);

		rm.DrawAlign("popup/header_notice.png", 540, (468), 1, 1);

		rm.SetTextColor(0, 0, 0, 255);
		rm.clipRect(0, 550, 1080, 780);
		// Text is drawn at y 530 minus the scroll offset, between the rm.clipRect and rm.restore
		// calls.
		rm.DrawStringSplitWithNewLine(noticeContent, 35, 530 - m_nScrollY, 56, 34, 0);
		rm.restore();

		rm.Draw("popup/box_uncheck.png", 35 + 15, 1450 + 20);
		if (noticeCheck == true)
		{
			rm.Draw("popup/box_check.png", 35 + 15, 1450 + 15);
		}

		rm.DrawAlign("popup/btn_ok_off.png", 540, (1400), 1, 1);

		// The pressed image is used only while the stored action is DOWN or MOVE and
		// rm.PointInRect accepts the touch for the 270,1301 540x118 rectangle.
		if ((m_nTouchAction == MotionEvent.ACTION_MOVE && rm.PointInRect(270, 1301, 540, 118, m_nTouchX, m_nTouchY)) ||
						(m_nTouchAction == MotionEvent.ACTION_DOWN && rm.PointInRect(270, 1301, 540, 118, m_nTouchX, m_nTouchY)))
		{
			rm.DrawAlign("popup/btn_ok_on.png", 540, (1400), 1, 1);
		}
	}

	private void noticeTouchEvent(int action, int touchX, int touchY)
	{
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				m_nTouchY_Last = m_nTouchY;
				// Only a press that rm.PointInRect places in 0,710 1080x400 can turn into a
				// scroll; any other press is handled as a tap on release.
				if (rm.PointInRect(0, 710, 1080, 400, touchX, touchY))
				{
					m_bScroll_Ready = true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (m_bScroll_Ready == true)
				{
					float dy = m_nTouchY_Last - m_nTouchY;
					// The distance is just the absolute value of dy. The first move past 5 units
					// switches to scrolling without moving the text, and since m_nTouchY_Last
					// still holds the press point, the next move applies the whole offset.
					// Example: a press at 800, then moves to 806 and 820, adds 800 - 820 = -20,
					// which is clamped to 0.
					if ((float) (Math.sqrt(dy * dy)) > 5)
					{
						m_bScroll = true;
						m_bScroll_Ready = false;
					}
				}
				else if (m_bScroll == true)
				{
					// A negative limit means the text fits, so the offset stays 0.
					if (m_nLimitY < 0)
					{
						break;
					}

					m_nScrollY += m_nTouchY_Last - m_nTouchY;
					m_nTouchY_Last = m_nTouchY;

					if (m_nScrollY < 0)
					{
						m_nScrollY = 0;
					}
					else if (m_nScrollY > m_nLimitY)
					{
						m_nScrollY = m_nLimitY;
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				// A release counts as a tap only if no scroll started; after a scroll it just ends
				// the gesture.
				if (m_bScroll == false)
				{
					if (rm.PointInRect(270, 1301, 540, 118, m_nTouchX, m_nTouchY))
					{
						// When a survey is pending, this moves to RESEARCH without calling
						// noticeClose, so the checkbox choice and noticeId are passed on only in
						// the close path.
						if (transmissionResult[2] == 1)
						{	// to research
							SetNextState(POPUP_STATE.RESEARCH);
						}
						else
						{
							mActivity.noticeClose(noticeCheck, noticeId);
						}
					}
					else if (rm.PointInRect(50, 1450, 286, 45, m_nTouchX, m_nTouchY))
					{
						noticeCheck = !noticeCheck;
					}
				}
				else
				{
					if (m_bScroll == true)
					{
						m_bScroll = false;
						m_bScroll_Ready = false;
					}
				}
				break;
		}
	}

	/**
	 * Called from getNoticeTask.onPostExecute. The limit is the rm.getLineCountWithNewLine result
	 * times 45, minus 400: 12 gives 140, and 8 gives -40, which turns scrolling off.
	 */
	public void setContent(String content)
	{
		noticeContent = content;
		m_nLimitY = rm.getLineCountWithNewLine(content, 40) * 45 - 400;
	}

	private void updateInit()
	{

	}

	private void updateRelease()
	{

	}

	private void updatePlay()
	{
		rm.DrawScale("popup/popup_bg.png", -50, -50, 1180, 2020);
		rm.DrawAlign("popup/popup_board.png", 540, (540 + 420), 1, 1);

		rm.DrawAlign("popup/header_update.png", 540, (628), 1, 1);

		rm.SetTextColor(0, 0, 0, 255);
		rm.DrawStringSplit("새로운 버전이 있습니다.||지금 업데이트 하시겠습니까?|", 540, 850, 45, 1);

		// OK takes x 0 to 540 and cancel takes x 540 to 1080, both at y 540 + 150 + 559 = 1249
		// with height 118; the touch handler tests the same rectangles.
		rm.DrawAlign("popup/btn_ok_off.png", (0), (540 + 150 + 559), 0, 0);
		if ((m_nTouchAction == MotionEvent.ACTION_MOVE && rm.PointInRect(0, 540 + 150 + 559, 540, 118, m_nTouchX, m_nTouchY)) ||
						(m_nTouchAction == MotionEvent.ACTION_DOWN && rm.PointInRect(0, (540 + 150 + 559), 540, 118, m_nTouchX, m_nTouchY)))
		{
			rm.DrawAlign("popup/btn_ok_on.png", (0), (540 + 150 + 559), 0, 0);
		}

		rm.DrawAlign("popup/btn_cancel_off.png", 540, (540 + 150 + 559), 0, 0);
		if ((m_nTouchAction == MotionEvent.ACTION_MOVE && rm.PointInRect(540, 540 + 150 + 559, 540, 118, m_nTouchX, m_nTouchY)) ||
						(m_nTouchAction == MotionEvent.ACTION_DOWN && rm.PointInRect(540, (540 + 150 + 559), 540, 118, m_nTouchX, m_nTouchY)))
		{
			rm.DrawAlign("popup/btn_cancel_on.png", 540, (540 + 150 + 559), 0, 0);
		}

	}

	private void updateTouchEvent(int action, int touchX, int touchY)
	{
		// Acts on release only, and reads the stored fields rather than its parameters, which hold
		// the same values.
		if (m_nTouchAction == MotionEvent.ACTION_UP && rm.PointInRect(0, 540 + 150 + 559, 540, 118, m_nTouchX, m_nTouchY))
		{
			// google play
			Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
			// The market: scheme opens the store page for this app's package; the popup stays on
			// UPDATE afterwards.
			marketLaunch.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
			mActivity.startActivity(marketLaunch);
		}
		else if (m_nTouchAction == MotionEvent.ACTION_UP && rm.PointInRect(540, (540 + 150 + 559), 540, 118, m_nTouchX, m_nTouchY))
		{
			// Cancel ends the activity instead of going on to the notice or research popups.
			mActivity.finish();
		}
	}

	private void tutorialInit()
	{

	}

	private void tutorialRelease()
	{

	}

	private void tutorialPlay()
	{
		rm.DrawScale("popup/tutorial.png", 0, 0, 1080, 1920);
	}

	private void toturialTouchEvent(int action, int touchX, int touchY)
	{
		// Any release anywhere closes the tutorial.
		if (m_nTouchAction == MotionEvent.ACTION_UP)
		{
			mActivity.closeTutorial();
		}

	}

	private void researchInit()
	{
		// No answer is chosen at first, so confirm stays inactive until one of the three slots is
		// tapped.
		researchCheck = 0;
	}

	private void researchRelease()
	{
		researchSubject = "";
		researchContent = "";
		researchLimitY = 0;
		m_nScrollY = 0;
	}

	private void researchPlay()
	{
		rm.DrawScale("popup/popup_bg.png", -50, -50, 1180, 2020);
		rm.DrawAlign("popup/popup_board.png", 540, (540 + 420), 1, 1);

		rm.DrawAlign("popup/header_research.png", 540, 468, 1, 1);
		rm.SetTextColor(0, 0, 0, 255);
		rm.clipRect(0, 550, 1080, 250);
		rm.DrawStringSplitWithNewLine(researchContent, 50, 530 - m_nScrollY, 46, 34, 0);
		rm.restore();

		rm.DrawString("1. 만족", 250, 925, 45, 0);
		rm.DrawString("2. 보통", 250, 1025, 45, 0);
		rm.DrawString("3. 불만족", 250, 1125, 45, 0);

		rm.Draw("popup/slot_uncheck.png", 700, 930);
		rm.Draw("popup/slot_uncheck.png", 700, 1030);
		rm.Draw("popup/slot_uncheck.png", 700, 1130);

		if (researchCheck == 1)
		{
			rm.Draw("popup/slot_check.png", 700, 930);
		}
		else if (researchCheck == 2)
		{
			rm.Draw("popup/slot_check.png", 700, 1030);
		}
		else if (researchCheck == 3)
		{
			rm.Draw("popup/slot_check.png", 700, 1130);
		}

		rm.DrawAlign("popup/btn_confirm_off.png", 0, 1400 + 12, 0, 0);
		// Confirm shows as pressed only once an answer has been chosen.
		if ((m_nTouchAction == MotionEvent.ACTION_MOVE && rm.PointInRect(0, 1400, 1080, 118, m_nTouchX, m_nTouchY) && researchCheck != 0) ||
						(m_nTouchAction == MotionEvent.ACTION_DOWN && rm.PointInRect(0, 1400, 1080, 118, m_nTouchX, m_nTouchY) && researchCheck != 0))
		{
			rm.DrawAlign("popup/btn_confirm_on.png", 0, 1400 + 12, 0, 0);
		}
	}

	private void researchTouchEvent(int action, int touchX, int touchY)
	{
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				m_nTouchY_Last = m_nTouchY;
				// Scrolling can start only from a press that rm.PointInRect places in 0,710
				// 1080x250.
				if (rm.PointInRect(0, 710, 1080, 250, touchX, touchY))
				{
					m_bScroll_Ready = true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (m_bScroll_Ready == true)
				{
					float dy = m_nTouchY_Last - m_nTouchY;
					if ((float) (Math.sqrt(dy * dy)) > 5)
					{
						m_bScroll = true;
						m_bScroll_Ready = false;
					}
				}
				else if (m_bScroll == true)
				{
					if (researchLimitY < 0)
					{
						break;
					}

					m_nScrollY += m_nTouchY_Last - m_nTouchY;
					m_nTouchY_Last = m_nTouchY;

					if (m_nScrollY < 0)
					{
						m_nScrollY = 0;
					}
					else if (m_nScrollY > researchLimitY)
					{
						m_nScrollY = researchLimitY;
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				if (m_bScroll == false)
				{
					// Each 48x48 slot at x 700 picks answer 1, 2 or 3, and a later tap replaces
					// the choice.
					if (rm.PointInRect(700, 930, 48, 48, m_nTouchX, m_nTouchY))
					{
						researchCheck = 1;
					}
					else if (rm.PointInRect(700, 1030, 48, 48, m_nTouchX, m_nTouchY))
					{
						researchCheck = 2;
					}
					else if (rm.PointInRect(700, 1130, 48, 48, m_nTouchX, m_nTouchY))
					{
						researchCheck = 3;
					}
					else if (rm.PointInRect(0, 1400, 1080, 118, m_nTouchX, m_nTouchY) && researchCheck != 0)
					{
						// The screen stays on RESEARCH; the send task's reply decides what comes
						// next.
						sendResearch();
					}
				}
				else
				{
					if (m_bScroll == true)
					{
						m_bScroll = false;
						m_bScroll_Ready = false;
					}
				}
				break;
		}
	}

	/**
	 * Like setContent, but it passes 26 to rm.getLineCountWithNewLine; for example, 10 gives 10 *
	 * 45 - 400 = 50.
	 */
	public void setResearch(String content)
	{
		researchContent = content;
		researchLimitY = rm.getLineCountWithNewLine(content, 26) * 45 - 400;
	}

	private void transmissionInit()
	{
		Log.d(TAG, "transmission init");
		// Posting moves dialog creation from the GL thread to the handler's thread, and the null
		// check keeps a second dialog from opening while one is still showing.
		m_Handler.postDelayed(new Runnable()
		{
			public void run()
			{
				if (mProgress == null)
				{
					mProgress = CustomProgress.show(mContext, "", "", true, true, null);
				}
			}
		}, 1);

	}

	private void transmissionRelease()
	{
		Log.d(TAG, "transmission release");
		if (mProgress != null)
		{
			mProgress.dismiss();
			mProgress = null;
		}
	}

	private void transmissionPlay()
	{
		// Once all three fetches are in, the order is update, then notice, then research, then
		// closeGlView. A notice OK later goes on to research when slot 2 is 1.
		if (isJustProgress == false && isTransmissionComplete())
		{
			Log.d(TAG, "transmissionResult[0]=" + transmissionResult[0] + " transmissionResult[1]=" + transmissionResult[1] + " transmissionResult[2]=" + transmissionResult[2]);
			if (transmissionResult[0] == 1)
			{	// to update
				SetNextState(POPUP_STATE.UPDATE);
			}
			else if (transmissionResult[1] == 1)
			{	// to notice
				SetNextState(POPUP_STATE.NOTICE);
			}
			else if (transmissionResult[2] == 1)
			{	// to research
				SetNextState(POPUP_STATE.RESEARCH);
			}
			else
			{
				Log.d(TAG, "transmissionPlay -> closeGlview()");
				mActivity.closeGlView();
			}
		}
	}

	private void transmissionTouchEvent(int action, int touchX, int touchY)
	{

	}

	private void errorInit()
	{

	}

	private void errorRelease()
	{

	}

	private void errorPlay()
	{
		rm.Draw("popup/error.png", 0, 0);
	}

	private void errorTouchEvent(int action, int touchX, int touchY)
	{
		// A release anywhere on the layout closes the app.
		if (m_nTouchAction == MotionEvent.ACTION_UP && rm.PointInRect(0, 0, 1080, 1920, m_nTouchX, m_nTouchY))
		{
			mActivity.closeApp();
		}
	}

	/**
	 * Builds the version URL from the dev or real server base and starts getVersionTask. From
	 * Honeycomb on, the thread-pool executor lets this run alongside the notice and research
	 * fetches instead of queuing behind them.
	 */
	public void getVersion()
	{
		Log.d(TAG, "get version");
		if (StaticClass.DEV_MODE)
		{
			urlString = StaticClass.DEV_SERVER_URL + "/m_nip/app/getversion.jsp?OS=GM";
		}
		else
		{
			urlString = StaticClass.REAL_SERVER_URL + "/m_nip/app/getversion.jsp?OS=GM";
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			new getVersionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlString });
		}
		else
		{
			new getVersionTask().execute(new String[] { urlString });
		}
	}

	public void getNotice()
	{
		if (StaticClass.DEV_MODE)
		{
			urlString = StaticClass.DEV_SERVER_URL + "/m_nip/app/getnotice.jsp";
		}
		else
		{
			urlString = StaticClass.REAL_SERVER_URL + "/m_nip/app/getnotice.jsp";
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			new getNoticeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlString });
		}
		else
		{
			new getNoticeTask().execute(new String[] { urlString });
		}
	}

	public void getResearch()
	{
		if (StaticClass.DEV_MODE)
		{
			urlString = StaticClass.DEV_SERVER_URL + "/m_nip/app/getsat.jsp";
		}
		else
		{
			urlString = StaticClass.REAL_SERVER_URL + "/m_nip/app/getsat.jsp";
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			new getResearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlString });
		}
		else
		{
			new getResearchTask().execute(new String[] { urlString });
		}
	}

	/**
	 * researchId, filled by the research fetch, and the chosen answer become the SEQ and ANSWER
	 * query parameters.
	 */
	public void sendResearch()
	{
		if (StaticClass.DEV_MODE)
		{
			urlString = StaticClass.DEV_SERVER_URL + "/m_nip/app/setsat.jsp?SEQ=" + researchId + "&ANSWER=" + researchCheck;
		}
		else
		{
			urlString = StaticClass.REAL_SERVER_URL + "/m_nip/app/setsat.jsp?SEQ=" + researchId + "&ANSWER=" + researchCheck;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			new sendResearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlString });
		}
		else
		{
			new sendResearchTask().execute(new String[] { urlString });
		}
	}

	/**
	 * True once no slot is -1. A failed fetch never sets its slot, so in that case only the ERROR
	 * path moves the view on.
	 */
	private boolean isTransmissionComplete()
	{
		for (int i = 0; i < 3; i++)
		{
			if (transmissionResult[i] == -1)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * All four tasks follow one pattern: doInBackground reads the whole reply on a worker thread,
	 * and onPostExecute parses it on the UI thread and writes this view's fields.
	 */
	private class getVersionTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			URL myFileUrl;
			BufferedInputStream bis = null;
			BufferedReader br = null;
			String returnedString = null;
			try
			{
				myFileUrl = new URL(urls[0]);
				URLConnection con = myFileUrl.openConnection();
				con.connect();
				bis = new BufferedInputStream(myFileUrl.openStream(), 8192);

				br = new BufferedReader(new InputStreamReader(bis, "UTF-8"));
				StringBuilder sb = new StringBuilder();

				String line = null;
				// readLine drops line breaks, so a multi-line reply is joined into one string
				// before JSON parsing.
				while ((line = br.readLine()) != null)
				{
					sb.append(line);
				}

				returnedString = sb.toString();
				Log.d(TAG, "getversion:" + returnedString);
			}
			catch (Exception e)
			{
				// A null result makes onPostExecute switch to ERROR on the UI thread.
				System.out.println("예외발생");
			}
			// The streams are closed after the try, so a read that fails partway still closes
			// whatever was opened.
			if (null != bis)
			{
				try
				{
					bis.close();
				}
				catch (Exception e)
				{
					Log.d("GlSurfaceView ", e.getMessage());
				}
			}

			if (null != br)
			{
				try
				{
					br.close();
				}
				catch (Exception e)
				{
					Log.d("GlSurfaceView ", e.getMessage());
				}
			}
			return returnedString;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			JSONObject root = null;
			String strVersion;
			int nResult;
			// A null or empty body sends the view to ERROR, while a RESULT below 0 counts as no
			// update.
			if (null != result && false == result.isEmpty())
			{
				try
				{
					root = new JSONObject(result);

					// RESULT arrives as a string and is parsed. A missing key, a non-numeric value
					// or invalid JSON throws and lands in the catch.
					nResult = Integer.parseInt(root.getString("RESULT"));
					if (nResult >= 0)
					{
						strVersion = root.getString("VER");
						// Slot 0 becomes 1 only when mActivity reports the server version as
						// bigger.
						if (mActivity.isSrvVersionBigger(strVersion))
						{
							transmissionResult[0] = 1;
						}
						else
						{
							transmissionResult[0] = 0;
						}
					}
					else
					{
						transmissionResult[0] = 0;
					}
				}
				catch (Exception e)
				{
					// json parsing error
					System.out.println("예외발생");
					SetNextState(POPUP_STATE.ERROR);
				}
			}
			else
			{
				SetNextState(POPUP_STATE.ERROR);
			}
		}
	}

	private class getNoticeTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			URL myFileUrl;
			BufferedInputStream bis = null;
			BufferedReader br = null;
			String returnedString = null;
			try
			{
				Log.d(TAG, urls[0]);
				myFileUrl = new URL(urls[0]);
				URLConnection con = myFileUrl.openConnection();
				con.connect();
				bis = new BufferedInputStream(myFileUrl.openStream(), 8192);

				br = new BufferedReader(new InputStreamReader(bis, "UTF-8"));
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = br.readLine()) != null)
				{
					sb.append(line);
				}

				returnedString = sb.toString();
				Log.d(TAG, "getNotice: " + returnedString);
			}
			catch (Exception e)
			{
				// A null result makes onPostExecute switch to ERROR on the UI thread.
				System.out.println("예외발생");
			}
			if (null != bis)
			{
				try
				{
					bis.close();
				}
				catch (Exception e)
				{
					Log.d("GlSurfaceView ", e.getMessage());
				}
			}

			if (null != br)
			{
				try
				{
					br.close();
				}
				catch (Exception e)
				{
					Log.d("GlSurfaceView ", e.getMessage());
				}
			}
			return returnedString;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			JSONObject root = null;
			int nResult;
			if (null != result && false == result.isEmpty())
			{
				try
				{
					root = new JSONObject(result);

					nResult = Integer.parseInt(root.getString("RESULT"));
					if (nResult >= 0)
					{
						// noticeId is stored even for a notice already read; the content and
						// scroll limit are set only for an unread one.
						noticeId = root.getString("NOTICEID");
						if (!mActivity.isAlreadyRead(noticeId))
						{
							setContent(root.getString("CONTENT"));
							transmissionResult[1] = 1;
						}
						else
						{
							transmissionResult[1] = 0;
						}
					}
					else
					{
						transmissionResult[1] = 0;
					}
				}
				catch (Exception e)
				{
					// json parsing error
					System.out.println("예외발생");
					SetNextState(POPUP_STATE.ERROR);
				}
			}
			else
			{
				SetNextState(POPUP_STATE.ERROR);
			}
		}
	}

	private class getResearchTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			URL myFileUrl;
			BufferedInputStream bis = null;
			BufferedReader br = null;
			String returnedString = null;
			try
			{
				myFileUrl = new URL(urls[0]);
				URLConnection con = myFileUrl.openConnection();
				con.connect();
				bis = new BufferedInputStream(myFileUrl.openStream(), 8192);

				br = new BufferedReader(new InputStreamReader(bis, "UTF-8"));
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = br.readLine()) != null)
				{
					sb.append(line);
				}

				returnedString = sb.toString();
				Log.d(TAG, "getResearch: " + returnedString);
			}
			catch (Exception e)
			{
				// A null result makes onPostExecute switch to ERROR on the UI thread.
				System.out.println("예외발생");
			}
			if (null != bis)
			{
				try
				{
					bis.close();
				}
				catch (Exception e)
				{
					Log.d("GLSurfaceView", e.getMessage());
				}
			}

			if (null != br)
			{
				try
				{
					br.close();
				}
				catch (Exception e)
				{
					Log.d("GLSurfaceView", e.getMessage());
				}
			}
			return returnedString;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			JSONObject root = null;
			int nResult;
			if (null != result && false == result.isEmpty())
			{
				try
				{
					root = new JSONObject(result);

					nResult = Integer.parseInt(root.getString("RESULT"));
					Log.d(TAG, "nResult=" + nResult);
					if (nResult >= 0)
					{
						// The subject, content and SEQ are stored before the already-answered
						// check, so researchId is ready for sendResearch.
						researchSubject = root.getString("SUBJECT");
						researchContent = root.getString("CONTENT");
						researchId = root.getString("SEQ");
						Log.d(TAG, "id : " + researchId + ", subject : " + researchSubject + ", content : " + researchContent);
						if (!mActivity.isAlreadyResearch(researchId))
						{
							// Assigns the same content again and computes researchLimitY.
							setResearch(researchContent);
							transmissionResult[2] = 1;
							Log.d(TAG, "research is set..");
						}
						else
						{
							transmissionResult[2] = 0;
						}
					}
					else
					{
						transmissionResult[2] = 0;
					}
				}
				catch (Exception e)
				{
					// json parsing error
					System.out.println("예외발생");
					SetNextState(POPUP_STATE.ERROR);
				}
			}
			else
			{
				SetNextState(POPUP_STATE.ERROR);
			}
		}
	}

	private class sendResearchTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			URL myFileUrl;
			BufferedInputStream bis = null;
			BufferedReader br = null;
			String returnedString = null;
			try
			{
				myFileUrl = new URL(urls[0]);
				URLConnection con = myFileUrl.openConnection();
				con.connect();
				bis = new BufferedInputStream(myFileUrl.openStream(), 8192);

				br = new BufferedReader(new InputStreamReader(bis, "UTF-8"));
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = br.readLine()) != null)
				{
					sb.append(line);
				}

				returnedString = sb.toString();
				Log.d(TAG, "getResearch: " + returnedString);
			}
			catch (Exception e)
			{
				// A null result makes onPostExecute switch to ERROR on the UI thread.
				System.out.println("예외발생");
			}
			if (null != bis)
			{
				try
				{
					bis.close();
				}
				catch (Exception e)
				{
					Log.d("GLSurfaceView", e.getMessage());
				}
			}

			if (null != br)
			{
				try
				{
					br.close();
				}
				catch (Exception e)
				{
					Log.d("GLSurfaceView", e.getMessage());
				}
			}
			return returnedString;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			JSONObject root = null;
			if (null != result && false == result.isEmpty())
			{
				try
				{
					root = new JSONObject(result);

					// RESULT is parsed only so that a malformed reply reaches the catch. Its value
					// is not checked, and any reply that parses calls researchClose with the
					// answered id.
					Integer.parseInt(root.getString("RESULT"));
					mActivity.researchClose(researchId);
				}
				catch (Exception e)
				{
					// json parsing error
					System.out.println("예외발생");
					SetNextState(POPUP_STATE.ERROR);
				}
			}
			else
			{
				SetNextState(POPUP_STATE.ERROR);
			}
		}
	}
}
