/*
 * Emulates enough of the fixed-function GL10 API to render a GlSurfaceView under Robolectric into
 * a 1080x1920 bitmap. A dynamic proxy sends every GL call to call, which tracks texture ids, the
 * bound texture, a matrix stack, alpha, vertex and texture-coordinate buffers and a scissor
 * rectangle. glDrawArrays then draws the bound texture as one rectangle onto the canvas. The Tex
 * shadow stores each uploaded bitmap under the texture bound at that moment, which is why textures
 * and bound are static.
 */
package kr.go.pelraro.nip.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.os.Looper;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for a GlSurfaceView under Robolectric, which has no GL thread: a GL10
 * stand-in that draws the textured quads into a 1080x1920 bitmap, frames, and touches.
 */
public class GlHost
{
	/**
	 * These are static so that the shadow and every GlHost in the same test see the same textures.
	 */
	static final Map<Integer, Bitmap> textures = new HashMap<Integer, Bitmap>();
	static int bound;

	/** Keeps each uploaded texture's pixels for the stand-in to draw. */
	@Implements(GLUtils.class)
	public static class Tex
	{
		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border)
		{
			// A copy is kept, so the pixels drawn later no longer depend on the app's own bitmap
			// after upload.
			textures.put(bound, bitmap.copy(Bitmap.Config.ARGB_8888, false));
		}
	}

	public final GlSurfaceView view;
	public final Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
	private final Canvas canvas = new Canvas(screen);
	private final ArrayDeque<Matrix> stack = new ArrayDeque<Matrix>();
	private Matrix matrix = new Matrix();
	private FloatBuffer vertices, texCoords;
	private Rect scissor;
	private boolean scissorOn;
	private int alpha = 255, nextId = 1;

	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL11Ext.class, GL11ExtensionPack.class }, (p, m, a) -> {
				call(m.getName(), a);
				Class<?> r = m.getReturnType();
				// Every GL call returns false, 0, 0f or null according to its return type, so a
				// query such as glGetError reads as no error.
				return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == float.class ? (Object) 0f : null;
			});

	public GlHost(GlSurfaceView view)
	{
		this.view = view;
		view.onSurfaceCreated(gl, null);
		view.onSurfaceChanged(gl, 1080, 1920);
	}

	private void call(String name, Object[] a)
	{
		switch (name)
		{
			// glGenTextures(n, ids, offset) writes n new ids from nextId into ids starting at
			// offset. The ids start at 1 because 0 is GL's name for no texture.
			case "glGenTextures": for (int i = 0; i < (Integer) a[0]; i++) ((int[]) a[1])[(Integer) a[2] + i] = nextId++; break;
			case "glBindTexture": bound = (Integer) a[1]; break;
			case "glClear": canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); break;
			case "glPushMatrix": stack.push(new Matrix(matrix)); break;
			case "glPopMatrix": matrix = stack.pop(); break;
			// Transforms are pre-concatenated as GL multiplies its matrix, so the last call made
			// acts first on the vertices. Only x and y are used, and rotation takes just the
			// angle.
			case "glTranslatef": matrix.preTranslate((Float) a[0], (Float) a[1]); break;
			case "glScalef": matrix.preScale((Float) a[0], (Float) a[1]); break;
			case "glRotatef": matrix.preRotate((Float) a[0]); break;
			// Only the alpha of glColor4f is kept; for example, a[3] of 0.5 gives (int) 127.5,
			// which is 127.
			case "glColor4f": alpha = (int) ((Float) a[3] * 255); break;
			case "glVertexPointer": vertices = (FloatBuffer) a[3]; break;
			case "glTexCoordPointer": texCoords = (FloatBuffer) a[3]; break;
			// GL's scissor origin is bottom-left and the canvas origin is top-left. For example,
			// x=0, y=100, w=200, h=50 gives the rect (0, 1770, 200, 1820).
			case "glScissor": scissor = new Rect((Integer) a[0], 1920 - (Integer) a[1] - (Integer) a[3], (Integer) a[0] + (Integer) a[2], 1920 - (Integer) a[1]); break;
			// Only the scissor test's on/off state is tracked, and every other capability is
			// ignored.
			case "glEnable": case "glDisable": if ((Integer) a[0] == GL10.GL_SCISSOR_TEST) scissorOn = name.equals("glEnable"); break;
			case "glDrawArrays": draw(); break;
			default:
		}
	}

	private void draw()
	{
		Bitmap tex = textures.get(bound);
		if (tex == null || vertices == null || texCoords == null)
		{
			return;
		}
		// The quad is taken as the rectangle spanned by its first and fourth x,y pairs (floats 0,1
		// and 6,7). The texture coordinates at the same indexes are scaled by the texture size, so
		// 0.5 on a 256-pixel-wide texture is pixel 128.
		RectF dst = new RectF(vertices.get(0), vertices.get(1), vertices.get(6), vertices.get(7));
		Rect src = new Rect((int) (texCoords.get(0) * tex.getWidth()), (int) (texCoords.get(1) * tex.getHeight()),
				(int) (texCoords.get(6) * tex.getWidth()), (int) (texCoords.get(7) * tex.getHeight()));
		canvas.save();
		// The clip is set before concat, so the scissor stays in screen pixels while the quad
		// itself is transformed.
		if (scissorOn && scissor != null)
		{
			canvas.clipRect(scissor);
		}
		canvas.concat(matrix);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAlpha(alpha);
		canvas.drawBitmap(tex, src, dst, paint);
		canvas.restore();
	}

	public void frame()
	{
		// The matrix is reset so that transforms from the previous frame do not carry over, and
		// the looper is idled afterwards so work posted while drawing also runs.
		matrix.reset();
		view.onDrawFrame(gl);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public String state()
	{
		try
		{
			// Reads the view's private m_CurrState by reflection, and its String.valueOf is what
			// runUntil and AppStart compare with state names.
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
		// The loop runs at most 200 rounds, each a frame, 100 ms of looper time and a 10 ms real
		// sleep, which gives up to 20 seconds of looper time. After that the current state is
		// returned even if it is not the wanted one, so callers have to check it.
		for (int i = 0; i < 200 && !state().equals(wanted); i++)
		{
			frame();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		frame();
		return state();
	}

	public void tap(int x, int y)
	{
		// A frame runs after both the press and the release, so the view's drawing can react to
		// each event before the next one arrives.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		frame();
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		frame();
	}
}
