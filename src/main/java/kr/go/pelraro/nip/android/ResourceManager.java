package kr.go.pelraro.nip.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLUtils;
import android.os.Vibrator;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Owns every texture, text texture, sprite table, sound and music object for one GL context. All
 * drawing goes through mGl and must run on the GL thread. Each draw call rewrites the shared
 * vertex buffer of the cached texture it uses.
 */
public class ResourceManager
{
    private static final String TAG = "Resource Manager";
    private static final String loadingTag = "Sprite Loading";
    // 공통으로 사용할 멤버 변수들
    private static GL10 mGl;
    /**
     * mContext, mGl and mRand are static, so constructing another ResourceManager replaces them
     * for every existing instance.
     */
    private static Context mContext;
    private static Random mRand;
    
    // 문자 관련 멤버 변수들
    private int nRed;
    private int nGreen;
    private int nBlue;
    private int nAlpha;
    private int nStyle;
    
    // 리소스 관련 멤버 변수들
    private HashMap<String, GlTexture> mTexturePool;
    private HashMap<String, GlTexture> mTextPool;
    
    // 스프라이트 관련 멤버 변수들
    private HashMap<Integer, GlTexture> mSpritePool;
    /**
     * Maps an image number to how many loaded sprites refer to it. The texture stays in
     * mSpritePool until that count drops to zero.
     */
    private HashMap<Integer, Integer> mSpriteRefPool;
    private HashMap<Integer, byte[]> mSpriteNoPool;
    
    /**
     * The tables below are keyed by sprite id and filled together by LoadSprite. A key in
     * mAniCountPool means the sprite is loaded.
     */
    private HashMap<Integer, Integer> mAniCountPool;
    private HashMap<Integer, byte[]> mAniPool;
    
    private HashMap<Integer, Integer> mFrameCountPool; 
    private HashMap<Integer, byte[]> mFramePool;
    
    private HashMap<Integer, Integer> mLayerCountPool;
    private HashMap<Integer, byte[]> mLayerPool;
    
    public ArrayList<Integer> spriteList;

    // 비트맵 로딩 관련 멤버 변수들
    private BitmapFactory.Options mBitmapOptions;

    // 사운드 관련 멤버 변수들
    private SoundPool mSoundPool; 
    private HashMap<String, Integer> mSoundPoolMap; 
    private AudioManager mAudioManager;

    // 진동 관련 멤버 변수들
    private Vibrator mVibrator;
    
    // 음악 관련
    private MediaPlayer mMediaPlayer = null;

    // 기타 멤버 변수들
    private String m_sLoopSound;
    /**
     * 0 means no looping sound stream is active.
     */
    private int m_nStreamId;

    /**
     * Screen size in pixels, set by SetSize. clipRect scales from the 1080x1920 layout to this
     * size, so SetSize must be called before clipping.
     */
    private int m_nWidth;
    private int m_nHeight;
    
    
    private String[] mSoundFile = new String[]{};


    /**
     * 리소스 관리 클래스를 초기화한다.
     * 
     * @param context
     *            context 값
     * @param gl
     *            gl 값
     */
    public ResourceManager(Context context, GL10 gl)
    {
        mContext = context;
        mGl = gl;   

        mTexturePool = new HashMap<String, GlTexture>();
        
        mSpritePool = new HashMap<Integer, GlTexture>();
        mSpriteRefPool = new HashMap<Integer, Integer>();
        mSpriteNoPool = new HashMap<Integer, byte[]>();
        
        mAniCountPool = new HashMap<Integer, Integer>();
        mAniPool = new HashMap<Integer, byte[]>();
        
        mFrameCountPool = new HashMap<Integer, Integer>();  
        mFramePool = new HashMap<Integer, byte[]>();
        
        mLayerCountPool = new HashMap<Integer, Integer>();
        mLayerPool = new HashMap<Integer, byte[]>();
        
        spriteList = new ArrayList<Integer>();
        mTextPool = new HashMap<String, GlTexture>();
        
        mMediaPlayer = null;
        
        // SoundPool 클래스를 초기화. 합성할 사운드 최대 4개.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mSoundPoolMap = new HashMap<String, Integer>();

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        
        mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
        
        // 비트맵 로딩할 때의 옵션
        mBitmapOptions = new BitmapFactory.Options();

        // 메모리 소비가 적은 옵션으로 설정
        mBitmapOptions.inPurgeable = true;
        mBitmapOptions.inDither = false;
        mBitmapOptions.inSampleSize = 1;

        // 랜덤을 위한 변수
        mRand = new Random();

        // Text defaults to opaque white with style 0 (not bold) until SetTextColor or SetTextStyle
        // change it.
        nRed = 255;
        nGreen = 255;
        nBlue = 255;
        nAlpha = 255;
        nStyle = 0;

        // 사운드 합성 중 onloadcomplete가 일어나면 재생한다.
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
            {
                // Every sample plays as soon as its load finishes: full volume on both sides,
                // priority 1, no loop, normal rate. Loading a sound into this pool therefore also
                // plays it.
                mSoundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
            }
        });
    }



    /**
     * 루프사운드를 멈춘다.
     */
    public void StopSound()
    {
        // SoundPool stream ids are non-zero, so 0 here means nothing is looping.
        if (m_nStreamId != 0)
        {
            mSoundPool.stop(m_nStreamId);
            m_nStreamId = 0;
        }        
    }



    public void PlayMusic(String path)
    {
        try
        {
            // The previous player is stopped and dropped first, so only one player started by this
            // method sounds at a time.
            if (mMediaPlayer != null)
            {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            // Both operands are the same maximum, so the volume is 1.0 whenever that maximum is
            // non-zero.
            float volume = (float) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            Uri path2 = Uri.parse(path);

            mMediaPlayer = MediaPlayer.create(mContext, path2);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setVolume(volume, volume);
            mMediaPlayer.start();

            m_sLoopSound = null;
        }
        catch (Exception e)
        {
            System.out.println("예외발생");
            if (mMediaPlayer != null)
            {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    /**
     * 음악을 멈춘다.
     */
    public void StopMusic()
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * This works as a toggle for the given player. A playing one is stopped and reset, and no new
     * sound starts. Otherwise a new player is created and started.
     */
    public void PlayMusic(MediaPlayer mediaPlayer, String path)
    {
        try
        {
            if (mediaPlayer.isPlaying())
            {            	
            	Log.d(TAG, "MediaPlayer is Playing");
            	
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            else
            {
                float volume = (float) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                Uri path2 = Uri.parse(path);                

                // The parameter is reassigned locally. The caller's reference still points at the
                // old player and never sees the one started here.
                mediaPlayer = MediaPlayer.create(mContext, path2);
                mediaPlayer.setLooping(false);
                mediaPlayer.setVolume(volume, volume);
                // The player releases itself when playback ends, since no caller holds a reference
                // to it.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						Log.d(TAG, "MediaPlayer on Complete");					
						mp.stop();
						mp.reset();
						mp.release();
					}
				});
                
                mediaPlayer.start();
            }
            
        }
        catch (Exception e)
        {
            System.out.println("예외발생");
            if (mediaPlayer != null)
            {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        }        
    }

    public void Vibrate(int milliseconds)
    {
        // Vibrator.vibrate requires the VIBRATE permission in the manifest.
        mVibrator.vibrate(milliseconds);
    }

    /**
     * 텍스쳐 객체를 바인드하기 위해 텍스쳐 풀로부터 텍스쳐 객체를 검색한다. 텍스쳐 객체가 메모리 상에 적재되어 있지 않다면 텍스쳐 객체를 메모리 상에
     * 적재하고, 텍스쳐 풀에 삽입한다.
     * 
     * @param imgName
     *            이미지 이름
     * @return 텍스쳐 객체 값
     */
    public GlTexture GetTexture(String imgName)
    {
        // createTexture puts the texture into mTexturePool itself, so the lookup below returns it.
        // A null result is not cached, so a missing asset is reloaded on every call.
        if (!mTexturePool.containsKey(imgName))
        {
            GlTexture texture = createTexture(mGl, imgName);
            if (texture == null)
            {
                return null;
            }
        }

        return mTexturePool.get(imgName);
    }



    /**
     * 텍스쳐 객체를 메모리 상에 적재하고, 텍스쳐 풀에 삽입한다.
     * 
     * @param gl
     *            gl 값
     * @param resourceId
     *            애셋 리소스 이름(뒤에 확장자명이 붙는다)
     */
    private GlTexture createTexture(GL10 gl, String resourceId)
    {
        // Names starting with "http" are downloaded; everything else is read from assets.
        // resourceId must have at least 4 characters, or substring throws.
        Bitmap bitmap;

        // 웹 이미지
        if (resourceId.substring(0, 4).equals("http"))
        {
            bitmap = LoadBitmapUrl(resourceId);
        }
        // scratch 내 이미지
        else
        {
            bitmap = LoadBitmap(resourceId);
        }

        // 비트맵이 없으면, 뭔가 에러가 난거.
        if (bitmap == null)
        {
            Log.d(TAG, "createTexture: error - " + resourceId);

            // 웹 이미지의 경우만 예외처리
            if (resourceId.substring(0, 4).equals("http"))
            {
                // 1x1 이미지를 만든다.
                Bitmap bitmap_ = null;
                // A failed web image still gets a cached 1x1 texture, so GetTexture finds it and
                // does not reconnect on every frame. Failed assets return null instead.
                try
                {
                    bitmap_ = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
                catch (Exception e)
                {
                    System.out.println("예외발생");
                }
                Paint paint = new Paint();
                paint.setAlpha(255);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(bitmap_, 0, 0, paint);

                // 텍스쳐 객체를 만든다.
                GlTexture texture = new GlTexture();
                // Drawn size and texture size are both 1, so the whole single-pixel texture is
                // used.
                texture.w = 1;
                texture.h = 1;
                texture.tex_w = 1;
                texture.tex_h = 1;
                texture.setTexCoord();

                // 텍스쳐 객체를 생성하고 바인드한다.
                gl.glGenTextures(1, texture.id, 0);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id[0]);

                // 텍스쳐의 확대/축소, 그리고 텍스쳐의 좌표 영역이 넘어설 때 필터링 방식을 설정한다.
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

                // 텍스쳐에 비트맵을 입힌다.
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

                // 텍스쳐 풀에 텍스쳐 객체를 집어 넣는다.
                mTexturePool.put(resourceId, texture);

                // 메모리 해제.
                bitmap.recycle();
                bitmap_.recycle();

                return texture;
            }
            else
            {
                return null;
            }
        }

        // 2의 배수 단위로 넓이와 높이를 만든다.
        Bitmap bitmap_ = null;
        try
        {
            // The bitmap is copied into one whose sides are powers of two. ARGB_8888 bitmaps start
            // transparent, so the padding stays transparent.
            bitmap_ = Bitmap.createBitmap(SzUtil.getPow2(bitmap.getWidth()), SzUtil.getPow2(bitmap.getHeight()),
                Bitmap.Config.ARGB_8888);
        }
        catch (Exception e)
        {
            System.out.println("예외발생");
        }
        Paint paint = new Paint();
        paint.setAlpha(255);
        Canvas canvas = new Canvas(bitmap_);
        // Drawing at (0,0) puts the image in the top-left corner of the padded bitmap, which is
        // where the texture coordinates expect it.
        canvas.drawBitmap(bitmap, 0, 0, paint);

        // 텍스쳐 객체를 만든다.
        GlTexture texture = new GlTexture();
        // w and h get the source bitmap size and tex_w and tex_h the padded size. Example: a
        // 100x60 image padded to 128x64 keeps w=100 and h=60.
        texture.w = bitmap.getWidth();
        texture.h = bitmap.getHeight();
        texture.tex_w = bitmap_.getWidth();
        texture.tex_h = bitmap_.getHeight();
        texture.setTexCoord();

        // 텍스쳐 객체를 생성하고 바인드한다.
        gl.glGenTextures(1, texture.id, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id[0]);

        // 텍스쳐의 확대/축소, 그리고 텍스쳐의 좌표 영역이 넘어설 때 필터링 방식을 설정한다.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

        // 텍스쳐에 비트맵을 입힌다.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap_, 0);

        // 텍스쳐 풀에 텍스쳐 객체를 집어 넣는다.
        mTexturePool.put(resourceId, texture);

        // 메모리 해제.
        bitmap_.recycle();
        // GL holds its own copy once texImage2D returns, so both bitmaps can be recycled.
        bitmap.recycle();

        return texture;
    }

    /**
     * The caller owns bitmap; only the padded copy is recycled here. The texture is pooled under
     * resourceId + "_" + index.
     */
    private GlTexture createTexture(GL10 gl, String resourceId, int index, Bitmap bitmap)
    {
        Bitmap bitmap_ = null;

        // 비트맵이 없으면, 뭔가 에러가 난거.
        if (bitmap == null)
        {
            Log.d(TAG, "createTexture: error - " + resourceId + "_" + index);

            return null;
        }
        else
        {
            // 2의 배수 단위로 넓이와 높이를 만든다.

            try
            {
                bitmap_ = Bitmap.createBitmap(SzUtil.getPow2(bitmap.getWidth()), SzUtil.getPow2(bitmap.getHeight()),
                    Bitmap.Config.ARGB_8888);
            }
            catch (Exception e)
            {
                System.out.println("예외발생");
            }
            Paint paint = new Paint();
            paint.setAlpha(255);
            Canvas canvas = new Canvas(bitmap_);
            canvas.drawBitmap(bitmap, 0, 0, paint);

            // 텍스쳐 객체를 만든다.
            GlTexture texture = new GlTexture();
            texture.w = bitmap.getWidth();
            texture.h = bitmap.getHeight();
            texture.tex_w = bitmap_.getWidth();
            texture.tex_h = bitmap_.getHeight();
            texture.setTexCoord();

            // 텍스쳐 객체를 생성하고 바인드한다.
            gl.glGenTextures(1, texture.id, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id[0]);

            // 텍스쳐의 확대/축소, 그리고 텍스쳐의 좌표 영역이 넘어설 때 필터링 방식을 설정한다.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

            // 텍스쳐에 비트맵을 입힌다.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap_, 0);

            // 텍스쳐 풀에 텍스쳐 객체를 집어 넣는다.
            String hashKey = resourceId + "_" + index;
            mTexturePool.put(hashKey, texture);

            bitmap_.recycle();

            return texture;
        }
    }



    // asset manager를 이용한 로딩
    private Bitmap LoadBitmap(String filename)
    {
        Bitmap bitmap = null;

        AssetManager mngr = mContext.getAssets();

        try
        {
            BufferedInputStream istr = new BufferedInputStream(mngr.open(filename));
            // mBitmapOptions is shared with GetBitmapWidth and GetBitmapHeight, which must reset
            // inJustDecodeBounds. If they did not, this call would return null.
            bitmap = BitmapFactory.decodeStream(istr, null, mBitmapOptions);
            istr.close();
        }
        catch (Exception e)
        {
            Log.d(TAG, "LoadBitmap: fail to load bitmap - " + filename);
        }
        return bitmap;
    }



    // asset manager 대신 FileInputStream을 활용한 로딩
    private Bitmap LoadBitmap2(String filename)
    {
        // Same as LoadBitmap, but filename is a file system path instead of an asset name.
        Bitmap bitmap = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;

        try
        {
            fis = new FileInputStream(filename);
            bis = new BufferedInputStream(fis);

            bitmap = BitmapFactory.decodeStream(bis, null, mBitmapOptions);

            bis.close();
        }
        catch (Exception e)
        {
            Log.d(TAG, "LoadBitmap: fail to load bitmap - " + filename);
        }
        return bitmap;
    }



    // 웹이미지 로딩
    private Bitmap LoadBitmapUrl(String img_src)
    {
        Bitmap bitmap = null;

        try
        {
            // URL에서 스트림을 열어 bitmap처리
            InputStream is = OpenHttpConnection(img_src);

            // A null stream skips decoding; the close below then throws into the catch, so the
            // result is null either way.
            if (is != null)
            {
                bitmap = BitmapFactory.decodeStream(is, null, mBitmapOptions);
            }

            is.close();
        }
        catch (Exception e)
        {
            Log.d(TAG, "LoadBitmap: fail to load bitmap - " + img_src);
        }
        return bitmap;
    }



    // 웹이미지 로딩에서 http 오픈하기
    private InputStream OpenHttpConnection(String urlString)
    {
        // This returns null unless the server answers 200 and no exception occurs.
        InputStream in = null;
        int response = -1;

        try
        {
            URL url = new URL(urlString);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

            httpConn.setRequestMethod("GET");
            httpConn.connect();

            response = httpConn.getResponseCode();

            if (response == HttpURLConnection.HTTP_OK)
            {
                in = httpConn.getInputStream();
            }
        }
        catch (Exception e)
        {
            System.out.println("예외발생");
        }

        return in;
    }



    /**
     * 텍스쳐 객체를 정해진 좌표로 스크린 상에 그려낸다.
     * 
     * @param imgName
     *            텍스쳐 이름
     * @param x
     *            텍스쳐의 좌상측 x 좌표 값
     * @param y
     *            텍스쳐의 좌상측 y 좌표 값
     */

    public void Draw(String imgName, int x, int y)
    {
        GlTexture texture = GetTexture(imgName);
        if (texture == null)
        {
            return;
        }

        // The push and pop keep any matrix change made during this draw from leaking into later
        // draws.
        mGl.glPushMatrix();

        // 텍스쳐 좌표를 지정한다.
        mGl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture.mFloatTextureBuffer);

        // 텍스쳐 객체의 좌표 값을 지정한다.
        texture.setVertices(x, y, 0);

        // 텍스쳐를 그려낸다.
        mGl.glVertexPointer(2, GL10.GL_FLOAT, 0, texture.mFloatVerticeBuffer);
        // Android bitmaps hold premultiplied alpha and GLUtils.texImage2D uploads them that way,
        // so the source factor is GL_ONE. The same blend is used by every textured draw in this
        // class.
        mGl.glEnable(GL10.GL_BLEND);
        mGl.glEnable(GL10.GL_LINE_SMOOTH);
        mGl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mGl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id[0]);
        mGl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        // Blending is turned off again because later code may assume it is off.
        mGl.glDisable(GL10.GL_BLEND);
        mGl.glDisable(GL10.GL_LINE_SMOOTH);

        mGl.glPopMatrix();
    }



    /**
     * 텍스쳐 객체를 정해진 좌표로 스크린 상에 그려낸다.
     * <p>
     * 이 메서드는 정해진 좌표를 기준으로 텍스쳐의 위치를 정하는 메서드이다.
     * 
     * @param imgName
     *            텍스쳐 이름
     * @param x
     *            텍스쳐를 그려낼 좌표 x
     * @param y
     *            텍스쳐를 그려낼 좌표 y
     * @param hAlign
     *            가로 기준점. 0이면 좌측, 1이면 중앙, 2이면 우측
     * @param vAlign
     *            세로 기준점. 0이면 상단, 1이면 중앙, 2이면 하단
     */

    public void DrawAlign(String imgName, int x, int y, int hAlign, int vAlign)
    {
        GlTexture texture = GetTexture(imgName);

        if (texture == null)
        {
            return;
        }

        mGl.glPushMatrix();

        // 텍스쳐 좌표를 지정한다.
        mGl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture.mFloatTextureBuffer);

        // 텍스쳐 객체의 좌표 값을 지정한다.
        switch (hAlign)
        {
            // hAlign and vAlign values other than 1 and 2 behave like 0.
            case 0:
                // 좌측 좌표를 기준으로
                break;

            case 1:
                // 텍스쳐 가로크기의 절반을 -해주면 중앙을 기준으로 좌표가 바뀐다.
                x -= (int) (texture.w / 2.0f);
                break;

            case 2:
                // 가로 크기를 -해주면 우측이 기준이 된다.
                x -= (int) (texture.w / 1.0f);
                break;
        }
        switch (vAlign)
        {
            case 0:
                // 상단 좌표를 기준으로
                break;

            case 1:
                y -= (int) (texture.h / 2.0f);
                break;

            case 2:
                y -= (int) (texture.h / 1.0f);
                break;
        }
        // Example: a 100x50 texture with hAlign 1 and vAlign 2 at (200, 300) draws its top-left
        // corner at (150, 250).
        texture.setVertices(x, y, 0);

        // 텍스쳐를 그려낸다.
        mGl.glVertexPointer(2, GL10.GL_FLOAT, 0, texture.mFloatVerticeBuffer);
        mGl.glEnable(GL10.GL_BLEND);
        mGl.glEnable(GL10.GL_LINE_SMOOTH);
        mGl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mGl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id[0]);
        mGl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        mGl.glDisable(GL10.GL_BLEND);
        mGl.glDisable(GL10.GL_LINE_SMOOTH);

        mGl.glPopMatrix();
    }



    /**
     * 텍스쳐 객체를 정해진 좌표로 스크린 상에 그려낸다.
     * <p>
     * 이 메서드는 정해진 좌표를 기준으로 텍스쳐의 위치를 정하는 메서드이다. 해당 텍스쳐의 특정 부분 만큼만 잘라서 그려줌.
     * 즉, 텍스쳐 일부분만 그려준다.
     * 
     * @param imgName
     *            텍스쳐 이름. (뒤에 확장자명이 붙음)
     * @param x
     *            텍스쳐를 그려낼 좌표 x
     * @param y
     *            텍스쳐를 그려낼 좌표 y
     * @param srcX
     *            텍스쳐에서 잘라낼 부분의 x 좌표
     * @param srcY
     *            텍스쳐에서 잘라낼 부분의 y 좌표
     * @param pieceW
     *            텍스쳐에서 잘라낼 부분의 너비
     * @param pieceH
     *            텍스쳐에서 잘라낼 부분의 높이
     */

    public void DrawPiece(String imgName, int x, int y, int srcX, int srcY, int pieceW, int pieceH)
    {
        // 텍스쳐
        GlTexture texture = GetTexture(imgName);

        // 화면에 그려질 좌표
        float destVertices[] = new float[] { -1, -1, 0, 0, 0, 0, 0, 0 };
        // The vertices go top-left, top-right, bottom-left, bottom-right, the order
        // GL_TRIANGLE_STRIP needs for one quad.
        destVertices[0] = x;
        destVertices[1] = y;
        destVertices[2] = x + pieceW;
        destVertices[3] = y;
        destVertices[4] = x;
        destVertices[5] = y + pieceH;
        destVertices[6] = x + pieceW;
        destVertices[7] = y + pieceH;

        // 텍스쳐에서 잘라내는 부분의 좌표
        float srcVertices[] = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        srcVertices[0] = srcX / texture.tex_w;
        srcVertices[1] = srcY / texture.tex_h;
        srcVertices[2] = (srcX + pieceW) / texture.tex_w;
        srcVertices[3] = srcY / texture.tex_h;
        srcVertices[4] = srcX / texture.tex_w;
        srcVertices[5] = (srcY + pieceH) / texture.tex_h;
        srcVertices[6] = (srcX + pieceW) / texture.tex_w;
        srcVertices[7] = (srcY + pieceH) / texture.tex_h;

        mGl.glPushMatrix();

        mGl.glTranslatef(x + (texture.w / 2.0f), y + (texture.h / 2.0f), 0.0f);
        mGl.glScalef(1, 1, 1);
        mGl.glTranslatef(-(x + (texture.w / 2.0f)), -(y + (texture.h / 2.0f)), 0.0f);

        // 텍스쳐 좌표를 지정한다.
        ByteBuffer vbb = ByteBuffer.allocateDirect(32);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer pieceTexBuffer = vbb.asFloatBuffer();
        pieceTexBuffer.put(srcVertices);
        pieceTexBuffer.position(0);
        mGl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, pieceTexBuffer);

        // 텍스쳐 객체의 좌표 값을 지정한다.
        float fullW = texture.w;
        float fullH = texture.h;
        texture.w = pieceW;
        texture.h = pieceH;

        texture.mFloatVerticeBuffer.rewind();
        texture.mFloatVerticeBuffer.put(destVertices);
        texture.mFloatVerticeBuffer.rewind();

        // 텍스쳐를 그려낸다.
        mGl.glVertexPointer(2, GL10.GL_FLOAT, 0, texture.mFloatVerticeBuffer);
        mGl.glEnable(GL10.GL_BLEND);
        mGl.glEnable(GL10.GL_LINE_SMOOTH);
        mGl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mGl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id[0]);
        mGl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        texture.w = fullW;
        texture.h = fullH;

        mGl.glDisable(GL10.GL_BLEND);
        mGl.glDisable(GL10.GL_LINE_SMOOTH);

        mGl.glPopMatrix();
    }



    public void DrawAlpha(String imgName, int x, int y)
    {
        GlTexture texture = GetTexture(imgName);
        if (texture == null)
        {
            return;
        }

        mGl.glPushMatrix();

        // 텍스쳐 좌표를 지정한다.
        mGl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture.mFloatTextureBuffer);

        // 텍스쳐 객체의 좌표 값을 지정한다.
        texture.setVertices(x, y, 0);

        // 텍스쳐를 그려낸다.
        mGl.glVertexPointer(2, GL10.GL_FLOAT, 0, texture.mFloatVerticeBuffer);
        mGl.glEnable(GL10.GL_BLEND);
        mGl.glEnable(GL10.GL_LINE_SMOOTH);

        // This colour alpha is what makes the draw translucent.
        mGl.glColor4f(1.0f, 1.0f, 1.0f, 0.7f);

        // Unlike the other draws, the source is multiplied by its alpha here.
        mGl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mGl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id[0]);
        mGl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        mGl.glDisable(GL10.GL_BLEND);
        mGl.glDisable(GL10.GL_LINE_SMOOTH);

        // glColor4f is global state and is restored to opaque white for later draws.
        mGl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        mGl.glPopMatrix();
    }



    // 원본 너비, 높이에 따른 비율을 구해서 DrawScalef 호출
    public void DrawScale(String imgName, int x, int y, int nRealWidth, int nRealHeight)
    {
        GlTexture texture = GetTexture(imgName);

        if (texture == null)
        {
            return;
        }

        // The scale is relative to the texture's w and h. Example: w=64 and nRealWidth=128 give
        // 2.0. A w of 0 gives an infinite scale.
        float fScaleX = (float) nRealWidth / (float) texture.w;
        float fScaleY = (float) nRealHeight / (float) texture.h;

        DrawScalef(imgName, x, y, fScaleX, fScaleY);
    }



    /**
     * 텍스쳐의 크기를 정한다.
     * 
     * @param fScaleX
     *            그림의 가로 비율
     * @param fScaleY
     *            그림의 세로 비율
     * 
     */

    public void DrawScalef(String imgName, int x, int y, float fScaleX, float fScaleY)
    {
        GlTexture texture = GetTexture(imgName);
        if (texture == null)
        {
            return;
        }

        mGl.glPushMatrix();
        // Scaling about (x, y) keeps the top-left corner fixed while the image grows or shrinks.
        mGl.glTranslatef(x, y, 0);
        mGl.glScalef(fScaleX, fScaleY, 0);
        mGl.glTranslatef(-x, -y, 0);

        // 텍스쳐 좌표를 지정한다.
        mGl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture.mFloatTextureBuffer);

        // 텍스쳐 객체의 좌표 값을 지정한다.

        texture.setVertices(x, y, 0);

        // 텍스쳐를 그려낸다.
        mGl.glVertexPointer(2, GL10.GL_FLOAT, 0, texture.mFloatVerticeBuffer);
        mGl.glEnable(GL10.GL_BLEND);
        mGl.glEnable(GL10.GL_LINE_SMOOTH);
        mGl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mGl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id[0]);
        mGl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        mGl.glDisable(GL10.GL_BLEND);
        mGl.glDisable(GL10.GL_LINE_SMOOTH);

        mGl.glPopMatrix();

    }



    // java code에서 상하좌우 반전
    // 상하좌우 반전할 이미지 이름, 좌표, 반전타입 (1,2,3)
    public void DrawFlipf(String imgName, int x, int y, int type)
    {
        GlTexture texture = GetTexture(imgName);
        if (texture == null)
        {
            return;
        }
        mGl.glPushMatrix();
        // Type 1 mirrors left-right, 2 mirrors top-bottom, 3 does both, and anything else draws
        // unflipped. Each flip is about the image centre.
        if (type == 1)
        {
            mGl.glTranslatef(x + texture.w / 2.0f, y + texture.h / 2.0f, 0);
            mGl.glScalef(-1, 1, 1);
            mGl.glTranslatef(-(x + texture.w / 2.0f), -(y + texture.h / 2.0f), 0);
        }
        else if (type == 2)
        {
            mGl.glTranslatef(x + texture.w / 2.0f, y + texture.h / 2.0f, 0);
            mGl.glScalef(1, -1, 1);
            mGl.glTranslatef(-(x + texture.w / 2.0f), -(y + texture.h / 2.0f), 0);
        }
        else if (type == 3)
        {
            mGl.glTranslatef(x + texture.w / 2.0f, y + texture.h / 2.0f, 0);
            mGl.glScalef(-1, -1, 1);
            mGl.glTranslatef(-(x + texture.w / 2.0f), -(y + texture.h / 2.0f), 0);
        }
        else
        {
            mGl.glTranslatef(x + texture.w / 2.0f, y + texture.h / 2.0f, 0);
            mGl.glScalef(1, 1, 1);
            mGl.glTranslatef(-(x + texture.w / 2.0f), -(y + texture.h / 2.0f), 0);
        }

        // 텍스쳐 좌표를 지정한다.
        mGl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture.mFloatTextureBuffer);

        // 텍스쳐 객체의 좌표 값을 지정한다.

        texture.setVertices(x, y, 0);

        // 텍스쳐를 그려낸다.
        mGl.glVertexPointer(2, GL10.GL_FLOAT, 0, texture.mFloatVerticeBuffer);
        mGl.glEnable(GL10.GL_BLEND);
        mGl.glEnable(GL10.GL_LINE_SMOOTH);
        mGl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mGl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id[0]);
        mGl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        mGl.glDisable(GL10.GL_BLEND);
        mGl.glDisable(GL10.GL_LINE_SMOOTH);

        mGl.glPopMatrix();
    }



    // 다이얼로그의 캐릭터를 그려주기 위한 용도
    public void DrawDialogCharacter(String imgName, int x, int y, int type, int tint)
    {
        GlTexture texture = GetTexture(imgName);
        if (texture == null)
        {
            return;
        }
        mGl.glPushMatrix();
        if (type == 1)
        {
            mGl.glTranslatef(x + texture.w / 2.0f, y + texture.h / 2.0f, 0);
            mGl.glScalef(-1, 1, 1);
            mGl.glTranslatef(-(x + texture.w / 2.0f), -(y + texture.h / 2.0f), 0);
        }
        else if (type == 2)
        {
            mGl.glTranslatef(x + texture.w / 2.0f, y + texture.h / 2.0f, 0);
            mGl.glScalef(1, -1, 1);
            mGl.glTranslatef(-(x + texture.w / 2.0f), -(y + texture.h / 2.0f), 0);
        }
        else if (type == 3)
        {
            mGl.glTranslatef(x + texture.w / 2.0f, y + texture.h / 2.0f, 0);
            mGl.glScalef(-1, -1, 1);
            mGl.glTranslatef(-(x + texture.w / 2.0f), -(y + texture.h / 2.0f), 0);
        }
        else
        {
            mGl.glTranslatef(x + texture.w / 2.0f, y + texture.h / 2.0f, 0);
            mGl.glScalef(1, 1, 1);
            mGl.glTranslatef(-(x + texture.w / 2.0f), -(y + texture.h / 2.0f), 0);
        }

        // 텍스쳐 좌표를 지정한다.
        mGl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture.mFloatTextureBuffer);

        // 텍스쳐 객체의 좌표 값을 지정한다.

        texture.setVertices(x, y, 0);

        // 텍스쳐를 그려낸다.
        mGl.glVertexPointer(2, GL10.GL_FLOAT, 0, texture.mFloatVerticeBuffer);
        mGl.glEnable(GL10.GL_BLEND);
        mGl.glEnable(GL10.GL_LINE_SMOOTH);

        // Tint 1 draws at half brightness and tint 2 draws black, by changing the colour the
        // texture is combined with. Any other value keeps the current colour.
        if (tint == 1)
        {
            mGl.glColor4f(0.5f, 0.5f, 0.5f, 1.0f);
        }
        if (tint == 2)
        {
            mGl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
        }

        mGl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mGl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id[0]);
        mGl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        mGl.glDisable(GL10.GL_BLEND);
        mGl.glDisable(GL10.GL_LINE_SMOOTH);
        // The tint is cleared so that it does not colour later draws.
        mGl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        mGl.glPopMatrix();
    }



    /**
     * 텍스쳐를 (dx, dy)만큼 이동시켜서 그려낸다.
     * 
     * @param imgName
     *            그림의 이름(뒤에 확장자명은 붙지 않음)
     * @param x
     *            텍스쳐를 그릴 좌표 x
     * @param y
     *            텍스쳐를 그릴 좌표 y
     * @param dx
     *            이동할 x 거리
     * @param dy
     *            이동할 y 거리
     */

    public void DrawTranslatef(String imgName, int x, int y, int dx, int dy)
    {
        GlTexture texture = GetTexture(imgName);
        if (texture == null)
        {
            return;
        }

        mGl.glPushMatrix();

        // 텍스쳐 좌표를 지정한다.
        mGl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture.mFloatTextureBuffer);

        // 텍스쳐 객체의 좌표 값을 지정한다.

        texture.setVertices(x, y, 0);

        // This translation changes only the matrix, not the vertices just set, and takes effect at
        // glDrawArrays. The z of 1.0 also moves the quad in depth.
        mGl.glTranslatef(dx, dy, 1.0f);

        // 텍스쳐를 그려낸다.
        mGl.glVertexPointer(2, GL10.GL_FLOAT, 0, texture.mFloatVerticeBuffer);
        mGl.glEnable(GL10.GL_BLEND);
        mGl.glEnable(GL10.GL_LINE_SMOOTH);
        mGl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mGl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id[0]);
        mGl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        mGl.glDisable(GL10.GL_BLEND);
        mGl.glDisable(GL10.GL_LINE_SMOOTH);

        mGl.glPopMatrix();
    }



    /**
     * 텍스쳐를 회전시켜서 그려낸다.
     * 
     * @param imgName
     *            그림의 이름(뒤에 확장자명은 붙지 않음)
     * @param x
     *            텍스쳐를 그릴 x 좌표
     * @param y
     *            텍스쳐를 그릴 y 좌표
     * @param fAngle
     *            회전각도
     */

    public void DrawRotatef(String imgName, int x, int y, float fAngle)
    {
        GlTexture texture = GetTexture(imgName);
        if (texture == null)
        {
            return;
        }

        mGl.glPushMatrix();

        // 회전에 필요
        mGl.glTranslatef(x + texture.w / 2.0f, y + texture.h / 2.0f, 0);
        // glRotatef takes degrees. The surrounding translations make it rotate about the image
        // centre.
        mGl.glRotatef(fAngle, 0, 0, 1);
        mGl.glTranslatef(-(x + texture.w / 2.0f), -(y + texture.h / 2.0f), 0);

        // 텍스쳐 좌표를 지정한다.
        mGl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture.mFloatTextureBuffer);

        // 텍스쳐 객체의 좌표 값을 지정한다.
        texture.setVertices(x, y, 0);

        // 텍스쳐를 그려낸다.
        mGl.glVertexPointer(2, GL10.GL_FLOAT, 0, texture.mFloatVerticeBuffer);
        mGl.glEnable(GL10.GL_BLEND);
        mGl.glEnable(GL10.GL_LINE_SMOOTH);
        mGl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mGl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id[0]);

        // 텍스쳐 위치를 계산한다.
        texture.setVertices(x, y, 0);

        mGl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        mGl.glDisable(GL10.GL_BLEND);
        mGl.glDisable(GL10.GL_LINE_SMOOTH);

        mGl.glPopMatrix();
    }
    
    
    /**
     * Draws the source texture into the destination texture through a framebuffer object. Both
     * names must already load through GetTexture.
     */
    public void RenderToTexture(GL10 gl, String dstImgName, String srcImgName, int startX, int startY)
    {
        // 원하는 이미지 불러오기
        GlTexture dstTexture = GetTexture(dstImgName);
        GlTexture srcTexture = GetTexture(srcImgName);
        
        // The GL object must implement GL11ExtensionPack and GL11Ext; otherwise these casts throw
        // ClassCastException.
        GL11ExtensionPack gl11ExtPack = (GL11ExtensionPack) gl;


        int[] frameBuffer = new int[1];
        int[] renderBuffer = new int[1];
        gl11ExtPack.glGenFramebuffersOES(1, frameBuffer, 0);
        gl11ExtPack.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, frameBuffer[0]);
        gl11ExtPack.glGenRenderbuffersOES(1, renderBuffer, 0);

        // 프레임버퍼랑 연결
        gl11ExtPack.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES, GL10.GL_TEXTURE_2D,
            dstTexture.id[0], 0);

        // 프레임버퍼 확인
        int status = gl11ExtPack.glCheckFramebufferStatusOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES);
        if (status != GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES)
        {
            Log.d(TAG, "FrameBuffer status : " + status);
            throw new RuntimeException("FrameBuffer is not complete : " + Integer.toHexString(status));
        }

        int[] viewport = new int[4];
        gl.glGetIntegerv(GL11.GL_VIEWPORT, viewport, 0);

        // 뷰포트 사이즈 프레임버퍼 사이즈에 맞게 설정
        gl.glViewport(0, 0, (int) dstTexture.w, (int) dstTexture.h);

        // 텍스처 사용으로 설정
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, srcTexture.id[0]);
        gl11ExtPack.glBindTexture(GL10.GL_TEXTURE_2D, srcTexture.id[0]);
        gl11ExtPack.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        // 텍스쳐 좌표 넘겨줌
        float[] vert = new float[] { 0.0f, 0.0f, srcTexture.w, srcTexture.h};
        
        // 텍스쳐 그려줌
        GL11Ext gl11Ext = (GL11Ext) gl;
        // The crop rectangle selects the whole source, and glDrawTexfOES draws it at (startX,
        // startY) without using the current matrix.
        gl11Ext.glTexParameterfv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, vert, 0);
        gl11Ext.glDrawTexfOES(startX, startY, 0.0f, srcTexture.w, srcTexture.h);

        // 텍스처 다시 끄기
        gl.glDisable(GL10.GL_BLEND);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glDisable(GL10.GL_TEXTURE_2D);

        // 프레임버퍼 원래대로 돌려줌
        gl11ExtPack.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
        gl11ExtPack.glBindRenderbufferOES(GL11ExtensionPack.GL_RENDERBUFFER_OES, 0);
        gl11ExtPack.glDeleteRenderbuffersOES(1, renderBuffer, 0);
        gl11ExtPack.glDeleteFramebuffersOES(1, frameBuffer, 0);
        // The viewport is restored to the size it had before this call.
        gl.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        
    }
    
    

    /**
     * 스프라이트를 읽는다. 특정 레이블(spd{$id} 패턴과 일치)의 연결된 리소스를 읽어서 메모리 풀에 적재한다.
     * 
     * @param nSpriteId
     *            스프라이트 id
     * @return 로딩 성공 여부
     */
    public boolean LoadSprite(int nSpriteId)
    {
        Integer keyId = (Integer) nSpriteId;
        long curTime = 0;
        long duration = 0;
        
        curTime = System.currentTimeMillis();
        
        // 이미 스프라이트가 로딩되어 있을 경우
        if (mAniCountPool.containsKey(keyId))
        {            
            // The presence of mAniCountPool is the loaded marker for every per-sprite table. A
            // repeated load returns here without touching the image reference counts, so one
            // ReleaseSprite undoes any number of LoadSprite calls for the same id.
            duration = System.currentTimeMillis() - curTime;
            
            Log.d(loadingTag, "sprite id : " + nSpriteId + ", load time : " + duration);
            
            return true;
        }        
        
        InputStream istr = null;
        try
        {
            // 스프라이트 리소스의 아이디 가져오기
            String resName = "spd" + nSpriteId;
            // getIdentifier returns 0 when no raw resource has this name; the sprite is then
            // reported as not loaded.
            int resId = mContext.getResources().getIdentifier(resName, "raw", mContext.getPackageName());
            if (resId == 0)
            {
                return false;
            }

            // 리소스 열고, 필요한 자료형으로 변환
            istr = mContext.getResources().openRawResource(resId);
            DataInputStream dis = new DataInputStream(istr);

            // 리소스 읽기
            byte[] byBufData = new byte[dis.available()];
            // The whole resource is read into one buffer sized by available(). Every offset below
            // indexes into this buffer.
            dis.read(byBufData);

            // 동작 정보에 대한 읽기
            int nCount = SzUtil.BytesToIntR(byBufData, 0);
            int nSiz = 4;

            int nAniCount = nCount;
            Log.d(TAG, "ani - nCount : " + nCount);            

            // The counts come from the file. A count larger than the remaining bytes makes
            // arraycopy throw, which ends in the catch and returns false.
            byte[] buf = new byte[nCount * 7];
            System.arraycopy(byBufData, nSiz, buf, 0, buf.length);
            mAniPool.put(keyId, buf);
            nSiz += buf.length;
            Log.d(TAG, "ani - byBufData's lenght : " + buf.length);

            // Frame 설정 정보 읽기
            nCount = SzUtil.BytesToIntR(byBufData, nSiz);
            mFrameCountPool.put(keyId, nCount);
            nSiz += 4;

            Log.d(TAG, "frame - nCount : " + nCount);

            buf = new byte[nCount * 6];
            System.arraycopy(byBufData, nSiz, buf, 0, buf.length);
            mFramePool.put(keyId, buf);
            nSiz += buf.length;
            Log.d(TAG, "frame - byBufData's lenght : " + buf.length);

            // 레이어 설정 정보 읽기
            nCount = SzUtil.BytesToIntR(byBufData, nSiz);
            mLayerCountPool.put(keyId, nCount);
            nSiz += 4;

            Log.d(TAG, "layer - nCount : " + nCount);
            buf = new byte[nCount * 8];
            System.arraycopy(byBufData, nSiz, buf, 0, buf.length);
            mLayerPool.put(keyId, buf);
            nSiz += buf.length;
            Log.d(TAG, "layer - byBufData's lenght : " + buf.length);

            // 이미지 설정 읽기
            nCount = SzUtil.BytesToShort(byBufData, nSiz);
            // This count is a short, not an int like the three counts before it, so the header
            // here is 2 bytes.
            nSiz += 2;

            buf = new byte[nCount * 2];
            System.arraycopy(byBufData, nSiz, buf, 0, buf.length);
            mSpriteNoPool.put(keyId, buf);
            nSiz += buf.length;
            Log.d(TAG, "image - nCount : " + nCount);
            Log.d(TAG, "image - byBufData's lenght : " + buf.length);

            mAniCountPool.put(keyId, nAniCount);

            // The image textures are loaded and reference counted only after all four tables are
            // stored.
            LoadSpriteImg(keyId);

            // 닫기
            dis.close();
            istr.close();
            
            duration = System.currentTimeMillis() - curTime;            
            Log.d(loadingTag, "sprite id : " + nSpriteId + ", load time : " + duration);
            
            return true;
        }
        catch (Exception e)
        {
            System.out.println("예외발생");
            if (istr != null)
            {
                try
                {
                    istr.close();
                }
                catch (IOException ioe)
                {
                    Log.d(TAG, "LoadSprite: fail to close resource - " + nSpriteId);
                }
            }
        }
        return false;
    }

    /**
     * This method reference-counts each image number across all loaded sprites. Example: sprites 1
     * and 2 both list image 7, so its count is 2. Releasing sprite 1 drops it to 1 and the texture
     * stays in mSpritePool. An image listed twice in one sprite is counted twice, and
     * ReleaseSprite decrements it twice to match.
     */
    public void LoadSpriteImg(Integer nKeySprite)
    {
        byte[] data = mSpriteNoPool.get(nKeySprite);
        int count = data.length / 2;
        int nImageIdx;
        for (int i = 0; i < count; i++)
        {
            nImageIdx = (int) SzUtil.BytesToShort(data, i * 2);

            Integer spriteImgRefCnt;
            GlTexture glImage;

            // 이미 텍스쳐가 풀에 집어 넣어져 있는 경우
            if (mSpriteRefPool.containsKey(nImageIdx))
            {
                spriteImgRefCnt = mSpriteRefPool.get(nImageIdx);
                mSpriteRefPool.put(nImageIdx, spriteImgRefCnt + 1);
            }
            // 텍스쳐가 풀에 집어 넣어져 있지 않은 경우
            else
            {
                spriteImgRefCnt = 1;
                // Images are read from the asset path sprite/<number>.png. A failed load stores
                // null here; drawSpriteImg skips null textures, so the missing layer is not drawn.
                glImage = GetTexture("sprite/" + nImageIdx + ".png");

                mSpritePool.put(nImageIdx, glImage);
                mSpriteRefPool.put(nImageIdx, spriteImgRefCnt);
            }
        }
    }

    /**
     * 스프라이트를 메모리 풀에서 제거한다.
     * 
     * @param nSpriteId
     *            스프라이트 id
     * @return true
     */
    // 미리 읽혀져 있는 스프라이트를 메모리 풀에서 제거
    public boolean ReleaseSprite(int nSpriteId)
    {
        // Every pool filled by LoadSprite is cleared here, keyed by the same id. Calling this for
        // an id that is not loaded is a no-op that returns true.
        Integer keyId = (Integer) nSpriteId;

        // 로딩되어 있는 상태가 아니라면 진행하지 않음.
        if (!mAniCountPool.containsKey(keyId))
        {
            return true;
        }

        // 읽혀진 애니메이션 정보를 해제
        mAniCountPool.remove(keyId);

        // 에니메이션 설정 버퍼 해제
        byte[] buf = mAniPool.get(keyId);
        mAniPool.remove(keyId);

        // 프레임 정보 해제
        mFrameCountPool.remove(keyId);

        // 프레임 설정 버퍼 해제
        buf = mFramePool.get(keyId);
        mFramePool.remove(keyId);

        // 레이어 정보 해제
        mLayerCountPool.remove(keyId);

        // 레이어 설정 버퍼 해제
        buf = mLayerPool.get(keyId);
        mLayerPool.remove(keyId);

        // 해제하려는 이미지 아이디 가져오기
        // 스프라이트 이미지 번호 가져오기
        buf = mSpriteNoPool.get(keyId);

        int count = buf.length / 2;

        Integer imgKeyId = null;
        Integer spriteImgRefCnt;
        GlTexture glImage;
        for (int i = 0; i < count; i++)
        {
            // 스프라이트 이미지 번호가 지정된 바이트 버퍼에서 추출
            imgKeyId = (int) SzUtil.BytesToShort(buf, i * 2);

            // Every image number in the list must have been counted by LoadSpriteImg; a missing
            // entry unboxes null and throws.
            spriteImgRefCnt = mSpriteRefPool.get(imgKeyId);

            // 해게하려는 이미지의 참조 횟수가 1보다 크다면 참조 횟수 값만 감소시킨다.
            if (spriteImgRefCnt > 1)
            {
                spriteImgRefCnt = mSpriteRefPool.get(imgKeyId);
                mSpriteRefPool.put(imgKeyId, spriteImgRefCnt - 1);
            }
            // 해당 이미지의 참조 횟수가 1 이하라면 메모리 풀에서 제거
            else
            {
                mSpriteRefPool.remove(imgKeyId);

                // The GlTexture is still held in mTexturePool under its sprite/<number>.png key. A
                // later LoadSprite therefore gets the cached texture back through GetTexture, and
                // releaseHashMap frees the GL name.
                glImage = mSpritePool.get(imgKeyId);
                // GL 텍스쳐 자체는 여기서 해제하지 않는다.

                mSpritePool.remove(imgKeyId);
            }
        }

        // 스프라이트 이미지 번호 정보를 갖는 바이트 버퍼 해제
        mSpriteNoPool.remove(keyId);

        return true;
    }

    /**
     * 특정 스프라이트의 그룹과 서브에 해당하는 최대 프레임 수를 알아낸다.
     * 
     * @param nSpriteId
     *            스프라이트 id
     * @param nAniGroup
     *            그룹 id
     * @param nAniSub
     *            서브 id
     * @return 최대 프레임을 반환
     */
    public int GetMaxFrame(int nSpriteId, int nAniGroup, int nAniSub)
    {
        byte byMaxFrame = 0;
        Integer keyId = (Integer) nSpriteId;

        // 로딩되어 있는 상태가 아니라면 진행하지 않음.
        if (!mAniCountPool.containsKey(keyId))
        {
            return 0;
        }

        // The int autoboxes to the same Integer key as keyId.
        int nCount = mAniCountPool.get(nSpriteId);

        byte[] buf = mAniPool.get(nSpriteId);

        for (int i = 0; i < nCount; i++)
        {
            if ((buf[i * 7] == nAniGroup) && (buf[i * 7 + 1] == nAniSub))
            {
                // The frame count is a signed byte, so a stored count above 127 comes back
                // negative.
                byMaxFrame = buf[i * 7 + 2];
                break;
            }
        }

        return byMaxFrame;
    }

    /**
     * 특정 스프라이트를 화면 상에 그려낸다.
     * 
     * @param nSpriteId
     *            스프라이트 id
     * @param x
     *            x 좌표
     * @param y
     *            y 좌표
     * @param nAniGroup
     *            스프라이트 그룹 id
     * @param nAniSub
     *            스프라이트 서브 id
     * @param nClk
     *            그려낼 스프라이트의 프레임 번호
     * @param bLoop
     *            스프라이트를 루핑시킬 것인지의 여부
     * @return 스프라이트의 프레임 소비 카운트,프레임 번호 값
     */
    public int DrawSprite(int nSpriteId, int x, int y, int nAniGroup, int nAniSub, int nClk, boolean bLoop)
    {
        // nClk packs two values: the low 16 bits are the frame number and the bits above are the
        // tick counter for that frame. For example, 0x00030002 means frame 2 with 3 ticks already
        // spent. The return value uses the same packing, so callers feed it back in on the next
        // call.
        int nFrameNo = nClk & 0xFFFF;
        int nCounter = nClk >> 16;

        int i, j;
        // 스프라이트 설정 정보 가져오기
        Integer keyId = (Integer) nSpriteId;
        int nSpriteCnt;
        byte[] pbyAniSet;
        byte[] pbyFrmSet;
        byte[] pbyImgSet;

        // The sprite must already be loaded with LoadSprite. If it is not, get returns null and
        // unboxing it into int throws NullPointerException.
        nSpriteCnt = mAniCountPool.get(keyId);
        pbyAniSet = mAniPool.get(keyId);
        pbyFrmSet = mFramePool.get(keyId);
        pbyImgSet = mLayerPool.get(keyId);

        for (i = 0; i < nSpriteCnt; i++)
        {
            // Each animation record is 7 bytes starting at i * 7. Byte 0 is the group, byte 1 the
            // sub, byte 2 the frame count (a signed byte), and byte 3 the unsigned index of the
            // record's first frame in the frame table. The remaining bytes are not read here.
            if ((pbyAniSet[(i * 7) + 0] == nAniGroup) && (pbyAniSet[(i * 7) + 1] == nAniSub))
            {
                // 프레임 번호 유효 범위 확인 후 조절
                if ((nFrameNo >= pbyAniSet[(i * 7) + 2]) || (nFrameNo < 0))
                {
                    // 스프라이트를 루핑시킬 경우
                    if (bLoop)
                        nFrameNo = 0;
                    // 마지막 프레임 번호로 조정
                    else
                        nFrameNo = pbyAniSet[(i * 7) + 2] - 1;
                }

                // 그려낼 스프라이트 이미지 설정 버퍼 정보 가져오기 (부호 없는 값)
                int nFrmBufOffset = SzUtil.unsignedToBytes(pbyAniSet[(i * 7) + 3]);

                Integer imgNoOffset;

                // Each frame record is 6 bytes at (nFrmBufOffset + nFrameNo) * 6. Byte 0 is the
                // tick count to hold the frame, byte 1 the layer count, and bytes 2 to 5 the int
                // index of the frame's first layer record. Example: offset 3 and frame 2 give
                // record 30, layer count at 31, layer index at 32.
                byte byLayerCount = pbyFrmSet[(nFrmBufOffset + nFrameNo) * 6 + 1];

                imgNoOffset = SzUtil.BytesToIntR(pbyFrmSet, ((nFrmBufOffset + nFrameNo) * 6) + 2);
                // 스프라이트 그리기
                for (j = imgNoOffset; j < imgNoOffset + byLayerCount; j++)
                {
                    // Each layer record is 8 bytes of four shorts: image number, x offset, y
                    // offset and an attribute word. The offsets are subtracted from the draw
                    // position. The image number keys mSpritePool, which LoadSpriteImg filled.
                    short nImageNo = SzUtil.BytesToShort(pbyImgSet, j * 8);
                    short byImgSetX = SzUtil.BytesToShort(pbyImgSet, (j * 8) + 2);
                    short byImgSetY = SzUtil.BytesToShort(pbyImgSet, (j * 8) + 4);
                    short byImgSetAlpha = SzUtil.BytesToShort(pbyImgSet, (j * 8) + 6);
                    int byImgSetLR = ((byImgSetAlpha & 0x000c) >> 2);
                    // The low two bits of the attribute word pick the flip passed to
                    // drawSpriteImg: 1, 2 or 3, with 0 meaning no flip.
                    int byImgSetUD = ((byImgSetAlpha & 0x0003));
                    // Bits 8 to 11 lower the alpha in steps of 16. Example: a nibble of 3 gives
                    // 255 - 48 = 207, 0 gives 255 and 15 gives 15.
                    int nAlpha = 0xFF - ((byImgSetAlpha & 0x0F00) >> 8) * 0x10;

                    drawSpriteImg((GlTexture) mSpritePool.get((int) nImageNo), x - (int) byImgSetX, y - (int) byImgSetY,
                        nAlpha, (int) byImgSetUD);
                }

                // The counter is incremented before the compare, so a frame whose hold byte is 1
                // advances on every call and a hold of 4 stays for four calls.
                if (++nCounter >= pbyFrmSet[(nFrmBufOffset + nFrameNo) * 6])
                {
                    nFrameNo++;

                    // 프레임이 완료되면 nFrameNo, nCounter 모두 0
                    if (nFrameNo > pbyAniSet[(i * 7) + 2])
                    {
                        nFrameNo = 0;
                        nCounter = 0;
                    }
                    // 아니면 카운터만 초기화
                    else
                        nCounter = 0;
                }
                // Only the first record matching group and sub is drawn.
                break;
            }
        }

        // If no record matches, nothing is drawn and nFrameNo and nCounter repack to the same
        // value that came in as nClk.
        int ret = (nCounter << 16) | nFrameNo;
        return ret;
    }

    // 스프라이트의 특정 영역만 적용해서 그리기
    public int DrawSpriteSection(int nSpriteId, int x, int y, int nAniGroup, int nAniSub, int nClk, int nFrmCount,
        boolean bLoop)
    {
        int nFrameNo = nClk & 0xFFFF;
        int nCounter = nClk >> 16;

        int i, j;
        // 스프라이트 설정 정보 가져오기
        Integer keyId = (Integer) nSpriteId;
        int nSpriteCnt;
        byte[] pbyAniSet;
        byte[] pbyFrmSet;
        byte[] pbyImgSet;

        nSpriteCnt = mAniCountPool.get(keyId);
        pbyAniSet = mAniPool.get(keyId);
        pbyFrmSet = mFramePool.get(keyId);
        pbyImgSet = mLayerPool.get(keyId);

        for (i = 0; i < nSpriteCnt; i++)
        {
            if ((pbyAniSet[(i * 7) + 0] == nAniGroup) && (pbyAniSet[(i * 7) + 1] == nAniSub))
            {
                // 프레임 번호 유효 범위 확인 후 조절
                if ((nFrameNo >= nFrmCount) || (nFrameNo < 0))
                {
                    // 스프라이트를 루핑시킬 경우
                    if (bLoop)
                        nFrameNo = 0;
                    // 마지막 프레임 번호로 조정
                    else
                        nFrameNo = nFrmCount - 1;
                }

                // 그려낼 스프라이트 이미지 설정 버퍼 정보 가져오기 (부호 없는 값)
                int nFrmBufOffset = SzUtil.unsignedToBytes(pbyAniSet[(i * 7) + 3]);

                Integer imgNoOffset;

                byte byLayerCount = pbyFrmSet[(nFrmBufOffset + nFrameNo) * 6 + 1];

                imgNoOffset = SzUtil.BytesToIntR(pbyFrmSet, ((nFrmBufOffset + nFrameNo) * 6) + 2);
                // 스프라이트 그리기
                for (j = imgNoOffset; j < imgNoOffset + byLayerCount; j++)
                {
                    short nImageNo = SzUtil.BytesToShort(pbyImgSet, j * 8);
                    short byImgSetX = SzUtil.BytesToShort(pbyImgSet, (j * 8) + 2);
                    short byImgSetY = SzUtil.BytesToShort(pbyImgSet, (j * 8) + 4);
                    short byImgSetAlpha = SzUtil.BytesToShort(pbyImgSet, (j * 8) + 6);
                    int byImgSetLR = ((byImgSetAlpha & 0x000c) >> 2);
                    int byImgSetUD = ((byImgSetAlpha & 0x0003));
                    int nAlpha = 0xFF - ((byImgSetAlpha & 0x0F00) >> 8) * 0x10;

                    drawSpriteImg((GlTexture) mSpritePool.get((int) nImageNo), x - (int) byImgSetX, y - (int) byImgSetY,
                        nAlpha, (int) byImgSetUD);
                }

                if (++nCounter >= pbyFrmSet[(nFrmBufOffset + nFrameNo) * 6])
                {
                    nFrameNo++;

                    // 프레임이 완료되면 nFrameNo, nCounter 모두 0
                    if (nFrameNo > pbyAniSet[(i * 7) + 2])
                    {
                        nFrameNo = 0;
                        nCounter = 0;
                    }
                    // 아니면 카운터만 초기화
                    else
                        nCounter = 0;
                }
                break;
            }
        }

        int ret = (nCounter << 16) | nFrameNo;
        return ret;
    }

    /**
     * 그림자 등의 그림을 특정 스프라이트를 화면 상에 그려낸다.
     * 
     * @param nSpriteId
     *            스프라이트 id
     * @param x
     *            x 좌표
     * @param y
     *            y 좌표
     * @param nAniGroup
     *            스프라이트 그룹 id
     * @param nAniSub
     *            스프라이트 서브 id
     * @param nClk
     *            그려낼 스프라이트의 프레임 번호
     * @param bLoop
     *            스프라이트를 루핑시킬지 여부
     * @return 스프라이트의 프레임 소비 카운트,프레임 번호 값 반환
     */
    // 그림자 그리기
    public int DrawSpriteShadow(int nSpriteId, int x, int y, int nAniGroup, int nAniSub, int nClk, boolean bLoop)
    {

        int nFrameNo = nClk & 0xFFFF;
        int nCounter = nClk >> 16;

        int i, j;
        // 스프라이트 설정 정보 가져오기
        Integer keyId = (Integer) nSpriteId;
        int nSpriteCnt;
        byte[] pbyAniSet;
        byte[] pbyFrmSet;
        byte[] pbyImgSet;

        nSpriteCnt = mAniCountPool.get(keyId);
        pbyAniSet = mAniPool.get(keyId);
        pbyFrmSet = mFramePool.get(keyId);
        pbyImgSet = mLayerPool.get(keyId);

        // The decoding and drawing are the same as DrawSprite; only the callers differ.
        for (i = 0; i < nSpriteCnt; i++)
        {
            if ((pbyAniSet[(i * 7) + 0] == nAniGroup) && (pbyAniSet[(i * 7) + 1] == nAniSub))
            {
                // 프레임 번호 유효 범위 확인 후 조절
                if ((nFrameNo >= pbyAniSet[(i * 7) + 2]) || (nFrameNo < 0))
                {
                    // 스프라이트를 루핑시킬 경우
                    if (bLoop)
                        nFrameNo = 0;
                    // 마지막 프레임 번호로 조정
                    else
                        nFrameNo = pbyAniSet[(i * 7) + 2] - 1;
                }

                // 그려낼 스프라이트 이미지 설정 버퍼 정보 가져오기 (부호 없는 값)
                int nFrmBufOffset = SzUtil.unsignedToBytes(pbyAniSet[(i * 7) + 3]);

                Integer imgNoOffset;

                byte byLayerCount = pbyFrmSet[(nFrmBufOffset + nFrameNo) * 6 + 1];

                imgNoOffset = SzUtil.BytesToIntR(pbyFrmSet, ((nFrmBufOffset + nFrameNo) * 6) + 2);
                // 스프라이트 그리기
                for (j = imgNoOffset; j < imgNoOffset + byLayerCount; j++)
                {
                    short nImageNo = SzUtil.BytesToShort(pbyImgSet, j * 8);
                    short byImgSetX = SzUtil.BytesToShort(pbyImgSet, (j * 8) + 2);
                    short byImgSetY = SzUtil.BytesToShort(pbyImgSet, (j * 8) + 4);
                    short byImgSetAlpha = SzUtil.BytesToShort(pbyImgSet, (j * 8) + 6);
                    int byImgSetLR = ((byImgSetAlpha & 0x000c) >> 2);
                    int byImgSetUD = ((byImgSetAlpha & 0x0003));
                    int nAlpha = 0xFF - ((byImgSetAlpha & 0x0F00) >> 8) * 0x10;

                    drawSpriteImg((GlTexture) mSpritePool.get((int) nImageNo), x - (int) byImgSetX, y - (int) byImgSetY,
                        nAlpha, (int) byImgSetUD);
                }

                if (++nCounter >= pbyFrmSet[(nFrmBufOffset + nFrameNo) * 6])
                {
                    nFrameNo++;

                    // 프레임이 완료되면 nFrameNo, nCounter 모두 0
                    if (nFrameNo > pbyAniSet[(i * 7) + 2])
                    {
                        nFrameNo = 0;
                        nCounter = 0;
                    }
                    // 아니면 카운터만 초기화
                    else
                        nCounter = 0;
                }
                break;
            }
        }

        int ret = (nCounter << 16) | nFrameNo;
        return ret;
    }

    /**
     * 텍스쳐 이미지에 투명도를 부여하고, 상하좌우 반전을 하여 특정 좌표에 그려낸다.
     * 
     * @param glImage
     *            그려낼 이미지 텍스쳐 객체
     * @param x
     *            그려낼 x 좌표
     * @param y
     *            그려낼 y 좌표
     * @param nAlpha
     *            투명도(0~255)
     * @param nReverse
     *            상하좌우 반전 정보. 1~3. 1 일 경우 y축 기준 반전. 2일 경우 x축 기준 반전. 3일 경우 원점을 기준으로 대칭
     *            반전
     */
    public void drawSpriteImg(GlTexture glImage, int x, int y, int nAlpha, int nReverse)
    {
        if (glImage == null)
        {
            return;
        }

        mGl.glPushMatrix();

        // 텍스쳐 좌표를 지정한다.
        mGl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, glImage.mFloatTextureBuffer);

        // nAlpha is clamped to 0..255 and scaled to 0..1. Example: 128 gives about 0.502 and 300
        // gives 1.0.
        float fAlpha = 0;
        if (nAlpha < 0)
        {
            fAlpha = 0.0f;
        }
        else if (nAlpha > 255)
        {
            fAlpha = 1.0f;
        }
        else
        {
            fAlpha = (float) nAlpha / 255.0f;
        }

        if (nReverse == 1)
        {
            // Translate to the centre, scale, and translate back, so the flip mirrors about the
            // image centre and the image stays in place. Example: x=10 and w=40 put the centre at
            // 30, so the left edge at 10 lands at 50.
            mGl.glTranslatef(x + glImage.w / 2.0f, y + glImage.h / 2.0f, 0);
            mGl.glScalef(-1, 1, 1);
            mGl.glTranslatef(-(x + glImage.w / 2.0f), -(y + glImage.h / 2.0f), 0);
        }
        else if (nReverse == 2)
        {
            mGl.glTranslatef(x + glImage.w / 2.0f, y + glImage.h / 2.0f, 0);
            mGl.glScalef(1, -1, 1);
            mGl.glTranslatef(-(x + glImage.w / 2.0f), -(y + glImage.h / 2.0f), 0);
        }
        else if (nReverse == 3)
        {
            mGl.glTranslatef(x + glImage.w / 2.0f, y + glImage.h / 2.0f, 0);
            mGl.glScalef(-1, -1, 1);
            mGl.glTranslatef(-(x + glImage.w / 2.0f), -(y + glImage.h / 2.0f), 0);
        }
        else
        {
            mGl.glTranslatef(x + glImage.w / 2.0f, y + glImage.h / 2.0f, 0);
            mGl.glScalef(1, 1, 1);
            mGl.glTranslatef(-(x + glImage.w / 2.0f), -(y + glImage.h / 2.0f), 0);
        }

        // 텍스쳐 객체의 좌표 값을 지정한다.
        glImage.setVertices(x, y, 0);

        // 텍스쳐를 그려낸다.
        mGl.glVertexPointer(2, GL10.GL_FLOAT, 0, glImage.mFloatVerticeBuffer);
        mGl.glEnable(GL10.GL_BLEND);
        mGl.glEnable(GL10.GL_LINE_SMOOTH);

        // The colour alpha is set before the draw and reset to opaque white after it, because
        // glColor4f is global state that every later draw would inherit.
        mGl.glColor4f(1.0f, 1.0f, 1.0f, fAlpha);

        mGl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mGl.glBindTexture(GL10.GL_TEXTURE_2D, glImage.id[0]);
        mGl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        mGl.glDisable(GL10.GL_BLEND);
        mGl.glDisable(GL10.GL_LINE_SMOOTH);

        mGl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        mGl.glPopMatrix();

    }

    /**
     * 특정 스프라이트를 회전 효과를 주면서 화면에 그려낸다.
     * 
     * @param nSpriteId
     *            스프라이트 id
     * @param x
     *            그려낼 x 좌표
     * @param y
     *            그려낼 y 좌표
     * @param nAniGroup
     *            그룹 id
     * @param nAniSub
     *            서브 id
     * @param nClk
     *            그려낼 프레임 번호
     * @param nAngle
     *            회전 각도
     * @param bLoop
     *            루핑 여부
     * @return 스프라이트의 프레임 소비 카운트,프레임 번호 값
     */
    // 스프라이트 회전 효과 주면서 그리기
    public int DrawSprite_R(int nSpriteId, int x, int y, int nAniGroup, int nAniSub, int nClk, float nAngle,
        boolean bLoop)
    {
        int nFrameNo = nClk & 0xFFFF;
        int nCounter = nClk >> 16;

        int i, j;
        // 스프라이트 설정 정보 가져오기
        Integer keyId = (Integer) nSpriteId;
        int nSpriteCnt;
        byte[] pbyAniSet;
        byte[] pbyFrmSet;
        byte[] pbyImgSet;

        nSpriteCnt = mAniCountPool.get(keyId);
        pbyAniSet = mAniPool.get(keyId);
        pbyFrmSet = mFramePool.get(keyId);
        pbyImgSet = mLayerPool.get(keyId);

        // The decoding is the same as DrawSprite, except each layer goes through drawSpriteImg_R
        // with the same angle.
        for (i = 0; i < nSpriteCnt; i++)
        {
            if ((pbyAniSet[(i * 7) + 0] == nAniGroup) && (pbyAniSet[(i * 7) + 1] == nAniSub))
            {
                // 프레임 번호 유효 범위 확인 후 조절
                if ((nFrameNo >= pbyAniSet[(i * 7) + 2]) || (nFrameNo < 0))
                {
                    // 스프라이트를 루핑시킬 경우
                    if (bLoop)
                        nFrameNo = 0;
                    // 마지막 프레임 번호로 조정
                    else
                        nFrameNo = pbyAniSet[(i * 7) + 2] - 1;
                }

                // 그려낼 스프라이트 이미지 설정 버퍼 정보 가져오기 (부호 없는 값)
                int nFrmBufOffset = SzUtil.unsignedToBytes(pbyAniSet[(i * 7) + 3]);

                Integer imgNoOffset;

                byte byLayerCount = pbyFrmSet[(nFrmBufOffset + nFrameNo) * 6 + 1];

                imgNoOffset = SzUtil.BytesToIntR(pbyFrmSet, ((nFrmBufOffset + nFrameNo) * 6) + 2);
                // 스프라이트 그리기
                for (j = imgNoOffset; j < imgNoOffset + byLayerCount; j++)
                {
                    short nImageNo = SzUtil.BytesToShort(pbyImgSet, j * 8);
                    short byImgSetX = SzUtil.BytesToShort(pbyImgSet, (j * 8) + 2);
                    short byImgSetY = SzUtil.BytesToShort(pbyImgSet, (j * 8) + 4);
                    short byImgSetAlpha = SzUtil.BytesToShort(pbyImgSet, (j * 8) + 6);
                    int byImgSetLR = ((byImgSetAlpha & 0x000c) >> 2);
                    int byImgSetUD = ((byImgSetAlpha & 0x0003));
                    int nAlpha = 0xFF - ((byImgSetAlpha & 0x0F00) >> 8) * 0x10;

                    drawSpriteImg_R((GlTexture) mSpritePool.get((int) nImageNo), x - (int) byImgSetX, y
                        - (int) byImgSetY, nAlpha, (int) byImgSetUD, nAngle);
                }

                if (++nCounter >= pbyFrmSet[(nFrmBufOffset + nFrameNo) * 6])
                {
                    nFrameNo++;

                    // 프레임이 완료되면 nFrameNo, nCounter 모두 0
                    if (nFrameNo > pbyAniSet[(i * 7) + 2])
                    {
                        nFrameNo = 0;
                        nCounter = 0;
                    }
                    // 아니면 카운터만 초기화
                    else
                        nCounter = 0;
                }
                break;
            }
        }

        int ret = (nCounter << 16) | nFrameNo;
        return ret;
    }

    public void drawSpriteImg_R(GlTexture glImage, int x, int y, int nAlpha, int nReverse, float nAngle)
    {
        if (glImage == null)
        {
            return;
        }

        mGl.glPushMatrix();

        // 텍스쳐 좌표를 지정한다.
        mGl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, glImage.mFloatTextureBuffer);

        float fAlpha = 0;
        if (nAlpha < 0)
        {
            fAlpha = 0.0f;
        }
        else if (nAlpha > 255)
        {
            fAlpha = 1.0f;
        }
        else
        {
            fAlpha = (float) nAlpha / 255.0f;
        }

        if (nReverse == 1)
        {
            mGl.glTranslatef(x + glImage.w / 2.0f, y + glImage.h / 2.0f, 0);
            mGl.glScalef(-1, 1, 1);
            // The rotation follows the flip in the matrix, so each vertex is rotated before it is
            // mirrored. With a single-axis flip the on-screen rotation runs in the opposite
            // direction to nAngle.
            mGl.glRotatef(nAngle, 0, 0, 1);
            mGl.glTranslatef(-(x + glImage.w / 2.0f), -(y + glImage.h / 2.0f), 0);
        }
        else if (nReverse == 2)
        {
            mGl.glTranslatef(x + glImage.w / 2.0f, y + glImage.h / 2.0f, 0);
            mGl.glScalef(1, -1, 1);
            mGl.glRotatef(nAngle, 0, 0, 1);
            mGl.glTranslatef(-(x + glImage.w / 2.0f), -(y + glImage.h / 2.0f), 0);
        }
        else if (nReverse == 3)
        {
            mGl.glTranslatef(x + glImage.w / 2.0f, y + glImage.h / 2.0f, 0);
            mGl.glScalef(-1, -1, 1);
            mGl.glRotatef(nAngle, 0, 0, 1);
            mGl.glTranslatef(-(x + glImage.w / 2.0f), -(y + glImage.h / 2.0f), 0);
        }
        else
        {
            mGl.glTranslatef(x + glImage.w / 2.0f, y + glImage.h / 2.0f, 0);
            mGl.glScalef(1, 1, 1);
            mGl.glRotatef(nAngle, 0, 0, 1);
            mGl.glTranslatef(-(x + glImage.w / 2.0f), -(y + glImage.h / 2.0f), 0);
        }

        // 텍스쳐 객체의 좌표 값을 지정한다.
        glImage.setVertices(x, y, 0);

        // 텍스쳐를 그려낸다.
        mGl.glVertexPointer(2, GL10.GL_FLOAT, 0, glImage.mFloatVerticeBuffer);
        mGl.glEnable(GL10.GL_BLEND);
        mGl.glEnable(GL10.GL_LINE_SMOOTH);

        mGl.glColor4f(1.0f, 1.0f, 1.0f, fAlpha);

        mGl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mGl.glBindTexture(GL10.GL_TEXTURE_2D, glImage.id[0]);
        mGl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        mGl.glDisable(GL10.GL_BLEND);
        mGl.glDisable(GL10.GL_LINE_SMOOTH);

        mGl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        mGl.glPopMatrix();

    }

    /**
     * 랜덤 값을 생성한다.
     * 
     * @param nRange
     *            생성될 값의 범위
     * @return 랜덤 값을 반환
     */
    public int Rand(int nRange)
    {
        // The unsigned shift clears the sign bit, so the result is in 0 to nRange - 1 for positive
        // nRange. Example: nextInt -6 becomes 2147483645, and % 10 gives 5. An nRange of 0 throws
        // ArithmeticException.
        return (mRand.nextInt() >>> 1) % nRange;
    }

    /**
     * 특정 이미지의 너비 값을 가져온다.
     * 
     * @param imgName
     *            이미지 이름(그림의 이름(뒤에 확장자명은 붙지 않음))
     * @return 이미지의 너비
     */
    public int GetWidth(String imgName)
    {
        if (!mTexturePool.containsKey(imgName))
        {
            // Measuring loads and caches the full texture. The value returned is w, the source
            // width, not the padded width.
            GlTexture texture = createTexture(mGl, imgName);
            if (texture == null)
            {
                return 0;
            }
        }

        return (int) mTexturePool.get(imgName).w;
    }

    // 이미지 리소스 중 메모리에 로딩하지 않고 파일을 오픈해서 가로사이즈만 알아내기
    public int GetBitmapWidth(String filename)
    {
        AssetManager mngr = mContext.getAssets();

        try
        {
            BufferedInputStream istr = new BufferedInputStream(mngr.open(filename));

            // Only the bounds are decoded, so no pixels are allocated. The flag is cleared again
            // below because mBitmapOptions is shared with LoadBitmap.
            mBitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(istr, null, mBitmapOptions);

            istr.close();
        }
        catch (IOException e)
        {
            Log.d(TAG, "GetBitmapWidth: fail to achive bitmap width - " + filename);

        }
        
        int rect = mBitmapOptions.outWidth;
        
        mBitmapOptions.inJustDecodeBounds = false;
        
        return rect;
    }

    /**
     * 특정 이미지의 높이 값을 가져온다.
     * 
     * @param imgName
     *            이미지 이름(그림의 이름(뒤에 확장자명은 붙지 않음))
     * @return 이미지의 높이
     */
    public int GetHeight(String imgName)
    {
        if (!mTexturePool.containsKey(imgName))
        {
            GlTexture texture = createTexture(mGl, imgName);
            if (texture == null)
            {
                return 0;
            }
        }
        return (int) mTexturePool.get(imgName).h;
    }

    
    public int GetBitmapHeight(String filename)
    {
        AssetManager mngr = mContext.getAssets();

        try
        {
            BufferedInputStream istr = new BufferedInputStream(mngr.open(filename));

            mBitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(istr, null, mBitmapOptions);

            istr.close();
        }
        catch (IOException e)
        {
            Log.d(TAG, "GetBitmapWidth: fail to achive bitmap heigth - " + filename);

        }
        int rect = mBitmapOptions.outHeight;
        mBitmapOptions.inJustDecodeBounds = false;
        
        return rect;
    }
    

    /**
     * 텍스트를 그리기 위해 필요한 텍스트를 메모리에 적재한다.
     * 
     * @param key
     *            텍스트 파라미터
     * @return 텍스처 객체를 반환
     */

    public GlTexture GetText(String key)
    {
        // Text textures are cached separately from images, in mTextPool, under the full parameter
        // key.
        if (!mTextPool.containsKey(key))
        {
            GlTexture texture = createText(mGl, key);
            if (texture == null)
            {
                return null;
            }
        }

        return mTextPool.get(key);
    }

    private GlTexture createText(GL10 gl, String key)
    {
        // The key has the form text#size#red#green#blue#alpha#style. Text containing '#' shifts
        // every field after it.
        String[] parameters = key.split("#");

        String str = new String(parameters[0]);
        int size = Integer.parseInt(parameters[1]);
        int nRed = Integer.parseInt(parameters[2]);
        int nGreen = Integer.parseInt(parameters[3]);
        int nBlue = Integer.parseInt(parameters[4]);
        int nAlpha = Integer.parseInt(parameters[5]);
        // This also overwrites the field nStyle. The local colour values shadow the fields of the
        // same name.
        nStyle = Integer.parseInt(parameters[6]);

        Paint paint = new Paint();
        if (nStyle == 1)
        {
            paint.setFakeBoldText(true);
        }
        else
        {
            paint.setFakeBoldText(false);
        }

        // 3. 에일리어싱 처리 : 글자 주변에 색을 살짝 주어서 부드럽게 표시한다.
        paint.setAntiAlias(true);

        // 4. 텍스트 크기 설정 : 어느정도 크기의 글자를 출력할 것인지 픽셀의 수(크기)로 지정합니다.
        paint.setTextSize((float) size);

        // 5. 텍스트 스케일 설정 : 좌우폭 비율을 1로 둔다.
        paint.setTextScaleX(1.0f);

        // 6. 글자색 설정 : 글자를 표시할 색상을 지정합니다.
        paint.setColor(Color.rgb(nRed, nGreen, nBlue));
        paint.setAlpha(nAlpha);
        // 문장의 픽셀 너비
        int width = (int) Math.ceil(paint.measureText(str));

        int texWidth = SzUtil.getPow2(width);
        // The height adds a third of the size below the baseline for descenders. Example: size 24
        // gives a height of 32, and getPow2 of that gives the texture height.
        int texHeight = SzUtil.getPow2(size + (size / 3));

        // 비트맵 만들기
        Bitmap bitmap = Bitmap.createBitmap(texWidth, texHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // The baseline is placed at y = size, so the glyphs fill the top size pixels and the extra
        // third stays below.
        canvas.drawText(str, 0, size, paint);

        // 텍스쳐 객체를 만든다.
        GlTexture texture = new GlTexture();
        texture.w = width;
        texture.h = size + (size / 3);
        texture.tex_w = bitmap.getWidth();
        texture.tex_h = bitmap.getHeight();
        texture.setTexCoord();

        // 텍스쳐 객체를 생성하고 바인드한다.
        gl.glGenTextures(1, texture.id, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id[0]);

        // 텍스쳐의 확대/축소 필터링 방식을 설정한다.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

        // 텍스쳐에 비트맵을 입힌다.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

        // 텍스쳐 풀에 텍스쳐 객체를 집어 넣는다.
        mTextPool.put(key, texture);

        // 메모리 해제.
        bitmap.recycle();

        return texture;
    }

    /**
     * 텍스트의 색상을 지정한다.
     * 
     * @param nRed
     *            문자열 빨간색
     * @param nGreen
     *            문자열 녹색
     * @param nBlue
     *            문자열 파란색
     * @param nAlpha
     *            문자열 투명 정도
     */

    public void SetTextColor(int nRed, int nGreen, int nBlue, int nAlpha) // 문자색상
                                                                          // 지정
    {
        this.nRed = nRed;
        this.nGreen = nGreen;
        this.nBlue = nBlue;
        this.nAlpha = nAlpha;
    }

    /**
     * 텍스트의 스타일을 설정한다.
     * 
     * @param nStyle
     *            문자열 스타일
     */
    public void SetTextStyle(int nStyle)
    {
        this.nStyle = nStyle;
    }

    /**
     * 텍스트를 그려낸다.
     * 
     * @param str
     *            텍스트의 문자열
     * @param x
     *            x 좌표
     * @param y
     *            y 좌표
     * @param size
     *            문자열 크기
     * @param nAlign
     *            시작 위치
     */

    public void DrawString(String str, int x, int y, int size, int nAlign)
    {
        String parameter = null;
        GlTexture texture;

        // The key includes the current colour and style, so changing either creates and caches a
        // separate texture.
        parameter = str + "#" + size;
        parameter += "#" + nRed;
        parameter += "#" + nGreen;
        parameter += "#" + nBlue;
        parameter += "#" + nAlpha;
        parameter += "#" + nStyle;

        texture = mTextPool.get(parameter);
        if (texture == null)
        {
            // On the first call for a key, the texture is only created and nothing is drawn. The
            // text first appears on the next call.
            GetText(parameter);
            return;
        }

        mGl.glPushMatrix();

        // 텍스쳐 좌표를 지정한다.
        mGl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture.mFloatTextureBuffer);

        // 텍스쳐 객체의 좌표 값을 지정한다.
        if (nAlign == 0) // left
        {
            // nAlign values other than 0, 1 and 2 keep whatever vertices this texture was last
            // drawn with.
            texture.setVertices(x, y, 0);
        }
        else if (nAlign == 1) // center
        {
            texture.setVertices(x - (int) (texture.w / 2.0f), y, 0);
        }
        else if (nAlign == 2) // right
        {
            texture.setVertices(x - (int) texture.w, y, 0);
        }

        // 텍스쳐를 그려낸다.
        mGl.glVertexPointer(2, GL10.GL_FLOAT, 0, texture.mFloatVerticeBuffer);
        mGl.glEnable(GL10.GL_BLEND);
        mGl.glEnable(GL10.GL_LINE_SMOOTH);
        mGl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mGl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id[0]);
        mGl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        mGl.glDisable(GL10.GL_BLEND);
        mGl.glDisable(GL10.GL_LINE_SMOOTH);

        mGl.glPopMatrix();
    }

    // 문자앞에 "|" 문자가 들어오면 줄바꿈 처리
    public void DrawStringSplit(String str, int x, int y, int size, int nAlign)
    {
        // Lines are separated by '|'. Each line is drawn at curY + size, and lines are size + 2
        // apart. Example: y=100 and size 20 give 120, 142 and 164.
        int index;
        int seek = 0;
        int curY = y;

        if (str == null)
        {
            return;
        }

        while (true)
        {
            index = str.indexOf('|', seek);
            if (index >= 0)
            {
                DrawString(str.substring(seek, index), x, curY + size, size, nAlign);
            }
            else
            {
                DrawString(str.substring(seek), x, curY + size, size, nAlign);
            }

            curY += size + 2;

            if (index < 0)
            {
                break;
            }

            seek = index + 1;
        }
    }

    // 문자열의 최대 표시문자 길이를 지정할 수 있는 버전
    public void DrawStringSplit(String str, int x, int y, int lenLine, int size, int nAlign)
    {
        int seek1 = 0;
        int seek2 = 0;
        int curY = y;

        if (str == null)
        {
            return;
        }

        // The text is cut every lenLine characters. Example: "abcdefg" with lenLine 3 gives "abc",
        // "def" and "g". lenLine must be positive; 0 never advances seek1 and the loop does not
        // end.
        seek2 = seek1 + lenLine;

        while (true)
        {
            if (str.substring(seek1).length() > lenLine)
            {
                DrawString(str.substring(seek1, seek2), x, curY + size, size, nAlign);
                seek1 += lenLine;
                seek2 += lenLine;
            }

            else
            {
                DrawString(str.substring(seek1), x, curY + size, size, nAlign);
                seek2 = -1;
            }

            curY += size + 2;

            if (seek2 < 0)
            {
                break;
            }


        }
    }

    // 글자 종류별 폭 비율을 더해 가며, 최대 폭을 넘기 전까지의 글자 수를 구한다.
    public int GetTerm(String str)
    {
        // Digits weigh 1.0, whitespace 0.3, ASCII punctuation 0.5 and all other characters 1.57.
        // The result is how many characters fit before the total exceeds 51.
        final int MAXRECTSIZE = 51; // 맥스 사이즈

        float[] wordSize = { 1.0f, 0.3f, 0.5f }; // 글자크기
        float wordNum = 0;
        int number = 0;
        int space = 0;
        int special = 0;
        int other = 0;
        int bCheckFeature = 0;

        for (int i = 0; i != str.length(); i++)
        {
            // The limit is checked before adding, so the character that crosses 51 is still
            // counted. Example: 33 characters of weight 1.57 reach 51.81, and the result is 33.
            if (MAXRECTSIZE < wordNum)
            {
                break;
            }

            bCheckFeature = 0;
            // 숫자
            if (isNumber(str.charAt(i)) == true)
            {
                wordNum += wordSize[0];
                number++;
                bCheckFeature = 1;
            }
            // 공백
            if (isSpace(str.charAt(i)) == true)
            {
                wordNum += wordSize[1];
                space++;
                bCheckFeature = 2;
            }
            // 특수문자
            if (isSpecialChar(str.charAt(i)) == true)
            {
                wordNum += wordSize[2];
                special++;
                bCheckFeature = 3;
            }
            // 기타 나머지
            if (bCheckFeature == 0)
            {
                wordNum = (float) (wordNum + 1.57);
                other++;
                bCheckFeature = 4;
            }
        }
        return (int) (number + special + other + space);
    }

    public boolean isNumber(char str)
    {
        if (str >= '0' && str <= '9')
        {
            return true;
        }
        return false;
    }

    public boolean isSpecialChar(char str)
    {
        // Only the ranges '!' to '/', ':' to '@' and '[' to '`' count; '{' to '~' fall through to
        // the 1.57 weight.
        if ((str >= '!' && str <= '/') || (str >= ':' && str <= '@') || (str >= '[' && str <= '`'))
        {
            return true;
        }
        return false;
    }

    public boolean isSpace(char str)
    {
        // Only space, tab, CR and LF count as whitespace here.
        if (str == ' ' || str == '\t' || str == '\r' || str == '\n')
        {
            return true;
        }
        return false;
    }


    /**
     * 문자열과 숫자, 특수문자 등의 크기 비율을 계산하여 개행을 처리하는 문자열 출력 함수. '\n' 기준으로 줄바꾸기를 한다.
     * 
     * @param str
     *            텍스트의 문자열
     * @param x
     *            x 좌표
     * @param y
     *            y 좌표
     * @param lenLine
     *            문자열 길이
     * @param size
     *            문자열 크기
     * @param nAlign
     *            시작 위치
     */

    public void DrawStringSplitWithNewLine(String str, int x, int y, int lenLine, int size, int nAlign)
    {
        // Lines break at '\n' and additionally at the character count returned by GetTerm. The
        // first line is drawn 4 units larger, and lines are size + 10 apart.
        int index;
        int seek1 = 0;
        int curY = y;
        String temp;
        int nFirst = 1;

        if (str == null)
        {
            return;
        }

        while (true)
        {
            index = str.indexOf('\n', seek1); // 특정 문자의 위치를 알려줌
            // index 마지막 엔터 값
            if (index < 0)
            {
                // 길이 구해서
                temp = str.substring(seek1);
                lenLine = GetTerm(temp);
                if (temp.length() > lenLine)
                {
                    temp = str.substring(seek1, seek1 + lenLine);
                    seek1 += lenLine;
                    // This value only needs to be non-negative so that the loop continues after
                    // drawing this piece.
                    index = lenLine + lenLine;

                }
                else
                {
                    temp = str.substring(seek1);
                    index = -1;
                }
            }
            else
            {
                temp = str.substring(seek1, index);
                lenLine = GetTerm(temp);
                if (temp.length() > lenLine)
                {
                    temp = str.substring(seek1, seek1 + lenLine);
                    seek1 += lenLine;
                }
                else
                {
                    temp = str.substring(seek1, index);
                    seek1 = index + 1;
                }
            }

            if (nFirst > 0)
            {
                nFirst = 0;
                DrawString(temp, x, curY + size, size + 4, nAlign);
            }
            else
            {
                DrawString(temp, x, curY + size, size, nAlign);
            }

            curY += size + 10;

            // 기존 다음 줄이 없으면 실행안됨
            if (index < 0)
            {
                break;
            }
        }
    }

    // '\n'으로 줄바꾸기 한 문자열이 몇 줄로 출력되는지 알아내기
    public int getLineCountWithNewLine(String str, int lenLine)
    {
        // Counts lines with a fixed lenLine characters per line, breaking at '\n' or every lenLine
        // characters. Example: "abcde\nxy" with lenLine 3 gives "abc", "de" and "xy", so 3.
        int index;
        int seek1 = 0;
        int nLine = 0;

        if (str == null)
        {
            return 0;
        }

        seek1 = 0;
        int seek2 = lenLine;

        while (true)
        {
            index = str.indexOf('\n', seek1); // 특정 문자의 위치를 알려줌

            if (index < 0)
            {
                if (str.substring(seek1).length() > lenLine)
                {
                    seek1 += lenLine;
                    seek2 += lenLine;
                }
                else
                {
                    seek2 = -1;
                }
            }
            else
            {
                if (str.substring(seek1, index).length() > lenLine)
                {
                    seek1 += lenLine;
                }
                else
                {
                    seek1 = index + 1;
                }
            }

            nLine++;

            // 기존 다음 줄이 없으면 실행안됨
            if (index < 0 && seek2 < 0)
            {
                break;
            }

        }

        return nLine;
    }


    /**
     * 텍스쳐를 담당하는 해시 맵 공간에 메모리 반납
     */
    public void releaseHashMap()
    {
        // mTexturePool owns the GL texture names. mSpritePool holds references to the same
        // GlTexture objects, so their names are deleted here too.
        int count = mTexturePool.size();
        GlTexture texture;

        Iterator<String> keys = mTexturePool.keySet().iterator();
        // The loop is bounded by the size taken before iterating. An exception stops the deletes,
        // but the pool is still cleared below.
        for (int idx=0; idx < count; idx++)
        {
            try
            {
                texture = mTexturePool.get(keys.next());
                mGl.glDeleteTextures(1, texture.id, 0);
            }
            catch (Exception e)
            {
                Log.d(TAG, "releaseHashMap error....................");
                break;
            }
        }
        mTexturePool.clear();

        count = mTextPool.size();

        keys = mTextPool.keySet().iterator();
        for (int i = 0; i < count; i++)
        {
            try
            {
                texture = mTextPool.get(keys.next());
                mGl.glDeleteTextures(1, texture.id, 0);
            }
            catch (Exception e)
            {
                Log.d(TAG, "releaseHashMap error....................");
                break;
            }
        }
        mTextPool.clear();
    }

    public void releaseHashMapExceptWebImg()
    {
        int count = mTexturePool.size();
        GlTexture texture;
        String key = null;
        HashMap<String, GlTexture> webImages = new HashMap<String, GlTexture>();

        Iterator<String> keys = mTexturePool.keySet().iterator();
        for (int i = 0; i < count; i++)
        {
            try
            {
                key = keys.next();
                if (!key.substring(0, 4).equals("http"))
                {
                    texture = mTexturePool.get(key);
                    mGl.glDeleteTextures(1, texture.id, 0);
                }
                else
                {
                    webImages.put(key, mTexturePool.get(key));
                }
            }
            catch (Exception e)
            {
                Log.d(TAG, "releaseHashMapExceptWebImg error....................");
                break;
            }
        }
        mTexturePool.clear();
        mTexturePool.putAll(webImages);

        count = mTextPool.size();

        keys = mTextPool.keySet().iterator();
        for (int i = 0; i < count; i++)
        {
            try
            {
                texture = mTextPool.get(keys.next());
                mGl.glDeleteTextures(1, texture.id, 0);
            }
            catch (Exception e)
            {
                Log.d(TAG, "releaseHashMapExceptWebImg error....................");
                break;
            }
        }
        mTextPool.clear();
    }

    public void releaseItem(String resource)
    {
        GlTexture texture;

        try
        {
            // A name that is not in the pool gives a null texture; the resulting exception is
            // caught and logged, and the pool is unchanged.
            texture = mTexturePool.get(resource);
            mGl.glDeleteTextures(1, texture.id, 0);
            mTexturePool.remove(resource);
        }
        catch (Exception e)
        {
            Log.d(TAG, "releaseItem error - " + resource);
        }
    }




    public void checkGLError(GL10 gl)
    {
        // glGetError reports one pending error per call, so only the first error is thrown here.
        int error = gl.glGetError();
        if (error != GL10.GL_NO_ERROR)
        {
            throw new RuntimeException("GLError 0x" + Integer.toHexString(error));
        }
    }



    public void SetSize(int w, int h)
    {
        m_nWidth = w;
        m_nHeight = h;
    }

    public void clipRect(int x, int y, int w, int h)
    {
        mGl.glEnable(GL10.GL_SCISSOR_TEST);

        // Converts from a 1080x1920 layout to screen pixels and flips y, because glScissor
        // measures from the bottom-left. Example: on a 540x960 screen, clip (100, 200, 300, 400)
        // becomes scissor (50, 660, 150, 200).
        int _x = x * m_nWidth / 1080;
        int _y = (1920 - y - h) * m_nHeight / 1920;
        int _w = w * m_nWidth / 1080;
        int _h = h * m_nHeight / 1920;

        mGl.glScissor(_x, _y, _w, _h);
    }

    public void restore()
    {
        mGl.glDisable(GL10.GL_SCISSOR_TEST);
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {

        // Only the first two vertices are set. With a count of 4, GL_LINES also draws a
        // zero-length segment at (0,0).
        float destVertices[] = new float[] { -1, -1, 0, 0, 0, 0, 0, 0 };

        destVertices[0] = x1;
        destVertices[1] = y1;
        destVertices[2] = x2;
        destVertices[3] = y2;

        ByteBuffer vbb = ByteBuffer.allocateDirect(32);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer mFloatVerticeBuffer = vbb.asFloatBuffer();
        mFloatVerticeBuffer.rewind();
        mFloatVerticeBuffer.put(destVertices);
        mFloatVerticeBuffer.rewind();

        mGl.glDisable(GL10.GL_TEXTURE_2D);
        mGl.glLineWidth(10.f);
        mGl.glVertexPointer(2, GL10.GL_FLOAT, 0, mFloatVerticeBuffer);
        mGl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
        // Colour is reset to opaque white and texturing re-enabled, because the textured draws
        // rely on both.
        mGl.glDrawArrays(GL10.GL_LINES, 0, 4);
        mGl.glColor4f(1.f, 1.f, 1.f, 1.0f);
        mGl.glEnable(GL10.GL_TEXTURE_2D);

    }

    // 색상, 두께를 지정할 수 있는 선 그리기

    public void drawLine(int x1, int y1, int x2, int y2, int color, int nThickness)
    {
        float destVertices[] = new float[] { -1 * nThickness, -1 * nThickness, 0, 0, 0, 0, 0, 0 };

        destVertices[0] = x1;
        destVertices[1] = y1;
        destVertices[2] = x2;
        destVertices[3] = y2;

        ByteBuffer vbb = ByteBuffer.allocateDirect(32);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer mFloatVerticeBuffer = vbb.asFloatBuffer();

        mFloatVerticeBuffer.rewind();
        mFloatVerticeBuffer.put(destVertices);
        mFloatVerticeBuffer.rewind();

        mGl.glDisable(GL10.GL_TEXTURE_2D);
        mGl.glLineWidth((float) nThickness);
        mGl.glVertexPointer(2, GL10.GL_FLOAT, 0, mFloatVerticeBuffer);

        // A colour value outside 0 to 7 keeps whatever colour is current.
        switch (color)
        {
            case 0: // 빨강
                mGl.glColor4f(1.0f, 0.0f, 0.0f, 1.0f);
                break;
            case 1: // Yellow
                mGl.glColor4f(1.0f, 1.0f, 0.0f, 1.0f);
                break;

            case 2: // 핑크
                mGl.glColor4f(1.0f, 0.0f, 1.0f, 1.0f);
                break;

            case 3: // 녹색
                mGl.glColor4f(0.0f, 1.0f, 0.0f, 1.0f);
                break;

            case 4: // cyan 청록색
                mGl.glColor4f(0.0f, 1.0f, 1.0f, 1.0f);
                break;

            case 5: // 파랑
                mGl.glColor4f(0.0f, 0.0f, 1.0f, 1.0f);
                break;

            case 6: // Gray
                mGl.glColor4f(0.5f, 0.5f, 0.5f, 1.0f);
                break;

            case 7: // 검정
                mGl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
                break;
        }
        mGl.glDrawArrays(GL10.GL_LINES, 0, 4);
        mGl.glColor4f(1.f, 1.f, 1.f, 1.0f);
        mGl.glEnable(GL10.GL_TEXTURE_2D);
    }


    /**
     * 선 모양의 텍스쳐를 만들어 (x, y) 위치에 그려낸다. 두께가 음수이면 상하 반전하여 그린다.
     * 
     * @param nRid
     *            텍스쳐 키에 들어갈 아이디
     * @param x
     *            x 좌표
     * @param y
     *            y 좌표
     * @param width
     *            선의 너비
     * @param nThickness
     *            선의 두께 (0이면 2)
     * @param R
     *            빨간색
     * @param G
     *            녹색
     * @param B
     *            파란색
     * @param A
     *            투명도
     */
    public void drawLine(int nRid, int x, int y, int width, int nThickness, int R, int G, int B, int A)
    {
        // Thickness 0 becomes a height of 2, and a negative value uses its absolute size.
        int nLineHeight = Math.abs(nThickness);
        if (nLineHeight == 0)
            nLineHeight = 2;

        String parameters = null;
        parameters += "#" + nRid;
        parameters += "#" + width;
        parameters += "#" + nLineHeight;
        parameters += "#" + R;
        parameters += "#" + G;
        parameters += "#" + B;
        parameters += "#" + A;

        GlTexture texture = null;
        Bitmap bitmap = Bitmap.createBitmap(SzUtil.getPow2(width), SzUtil.getPow2(nLineHeight), Bitmap.Config.ARGB_4444);
        Paint paint = new Paint();
        Canvas mGLCanvas = new Canvas(bitmap);
        paint.setARGB(A, R, G, B);
        paint.setStrokeWidth(4.0f);
        paint.setAntiAlias(true);
        mGLCanvas.drawLine(0, 0, width, nLineHeight, paint);

        if (!mTexturePool.containsKey(parameters))
        {
            texture = new GlTexture();

            texture.w = width;
            texture.h = nLineHeight;
            texture.tex_w = bitmap.getWidth();
            texture.tex_h = bitmap.getHeight();
            texture.setTexCoord();


            // 안티알리아스를 켠다.
            mGl.glEnable(GL10.GL_LINE_SMOOTH);
            mGl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
            mGl.glEnable(GL10.GL_POINT_SMOOTH);
            mGl.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_NICEST);

            // 텍스쳐 객체를 생성하고 바인드한다.
            mGl.glGenTextures(1, texture.id, 0);
            mGl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id[0]);

            // 텍스쳐의 확대/축소, 그리고 텍스쳐의 좌표 영역이 넘어설 때 필터링 방식을 설정한다.
            mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            // "GL10.GL_REPEAT" specifies texture wrap in a horizontal(X) direction
            mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            // "GL10.GL_REPEAT" specifies texture wrap in a vertical(Y) direction
            mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

            // 텍스쳐에 비트맵을 입힌다.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

            // 안티알리아스 끈다.
            mGl.glDisable(GL10.GL_LINE_SMOOTH);
            mGl.glDisable(GL10.GL_POINT_SMOOTH);

            // 텍스쳐 풀에 텍스쳐 객체를 집어 넣는다.
            mTexturePool.put(parameters, texture);
        }
        else
            texture = mTexturePool.get(parameters);

        bitmap.recycle();

        mGl.glPushMatrix();

        // A negative thickness mirrors the line about the horizontal line at y, not about its
        // centre, so it is drawn above y.
        if (nThickness < 0)
        {
            mGl.glTranslatef(x + texture.w / 2.0f, y, 0);
            mGl.glScalef(1, -1, 1);
            mGl.glTranslatef(-(x + texture.w / 2.0f), -y, 0);
        }
        else
        {
            mGl.glTranslatef(x + texture.w / 2.0f, y + texture.h / 2.0f, 0);
            mGl.glScalef(1, 1, 1);
            mGl.glTranslatef(-(x + texture.w / 2.0f), -(y + texture.h / 2.0f), 0);
        }


        // 각 꼭지점들의 텍스쳐 좌표를 넘긴다.
        mGl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture.mFloatTextureBuffer);

        // 텍스쳐 객체의 좌표 값을 지정한다.
        texture.setVertices(x, y, 0);

        mGl.glFrustumx(100, 100, 100, 100, 0, 0);
        mGl.glVertexPointer(2, GL10.GL_FLOAT, 0, texture.mFloatVerticeBuffer);

        // 블렌딩한다.
        mGl.glEnable(GL10.GL_BLEND);
        mGl.glEnable(GL10.GL_LINE_SMOOTH);

        mGl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        mGl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id[0]);
        mGl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        // 블렌딩을 끈다.
        mGl.glDisable(GL10.GL_BLEND);
        mGl.glDisable(GL10.GL_LINE_SMOOTH);

        mGl.glPopMatrix();
    }

    public void drawRectAlpha(int x, int y, int w, int h, int red, int green, int blue, int alpha)
    {
        // The vertices go bottom-left, bottom-right, top-left, top-right, one quad as a triangle
        // strip.
        float[] vertices = new float[8];

        vertices[0] = x;
        vertices[1] = y + h;
        vertices[2] = x + w;
        vertices[3] = y + h;
        vertices[4] = x;
        vertices[5] = y;
        vertices[6] = x + w;
        vertices[7] = y;

        ByteBuffer vbb = ByteBuffer.allocateDirect(32);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer mFloatVerticeBuffer = vbb.asFloatBuffer();
        mFloatVerticeBuffer.rewind();
        mFloatVerticeBuffer.put(vertices);
        mFloatVerticeBuffer.rewind();

        mGl.glEnable(GL10.GL_BLEND);
        // This draw is untextured, so the colour is not premultiplied, and GL_SRC_ALPHA applies
        // the alpha. Example: alpha 128 covers about half.
        mGl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mGl.glDisable(GL10.GL_TEXTURE_2D);
        mGl.glVertexPointer(2, GL10.GL_FLOAT, 0, mFloatVerticeBuffer);
        mGl.glColor4f((float) red / 255.0f, (float) green / 255.0f, (float) blue / 255.0f, (float) alpha / 255.0f);
        mGl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        mGl.glEnable(GL10.GL_TEXTURE_2D);
        mGl.glColor4f(1.f, 1.f, 1.f, 1.0f);
        mGl.glDisable(GL10.GL_BLEND);
    }

    public AudioManager GetAudioManager()
    {
        return mAudioManager;
    }
    
    public boolean isTextureExist(String name)
    {
        return mTexturePool.containsKey(name);
    }


    public boolean GetDrawable(String str, Bitmap bitmap)
    {
        return false;
    }

    /**
     * Both edges are inclusive. Example: a=0 and width 10 accept touchX from 0 to 10, which is 11
     * pixels.
     */
    public boolean PointInRect(int a, int b, int width, int height, int touchX, int touchY)
    {
        if (a <= touchX && touchX <= (a + width))
        {
            if (b <= touchY && touchY <= (b + height))
            {
                return true;
            }
        }
        return false;
    }


}
