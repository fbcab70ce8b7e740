package kr.go.pelraro.nip.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/** The host's part for a GlSurfaceView under Robolectric: a GL10 stand-in, frames and touches. */
public class GlHost
{
	public final GlSurfaceView view;
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL11Ext.class, GL11ExtensionPack.class }, (p, m, a) -> {
				Class<?> r = m.getReturnType();
				return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == float.class ? (Object) 0f : null;
			});

	public GlHost(GlSurfaceView view)
	{
		this.view = view;
		view.onSurfaceCreated(gl, null);
		view.onSurfaceChanged(gl, 1080, 1920);
	}

	public void frame()
	{
		view.onDrawFrame(gl);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public String state()
	{
		try
		{
			Field f = GlSurfaceView.class.getDeclaredField("m_CurrState");
			f.setAccessible(true);
			return String.valueOf(f.get(view));
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Runs frames, lets the main looper's clock go on and waits for the requests, until the state is reached. */
	public String runUntil(String wanted)
	{
		for (int i = 0; i < 200 && !state().equals(wanted); i++)
		{
			frame();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			SystemClock.sleep(10);
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		frame();
		return state();
	}

	public void tap(int x, int y)
	{
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		frame();
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		frame();
	}
}
