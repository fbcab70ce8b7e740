/*
 * Holds one textured quad for OpenGL ES in two direct, native-order float buffers. One holds four
 * corner positions and the other four texture coordinates, each as x,y pairs. Set w, h, tex_w and
 * tex_h before calling setTexCoord or setVertices, because both methods read them.
 */
package kr.go.pelraro.nip.android;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlTexture {	
	
	int[] id = new int[2];
	
	float[] texCoord = new float[8];
	float[] vertices = new float[8];
	float tex_w;
	float tex_h;
	float w;
	float h;		
	
	/**
	 * 32 bytes hold 8 floats of 4 bytes each: x and y for four corners.
	 */
	public ByteBuffer mByteVerticeBuffer = ByteBuffer.allocateDirect(32);
	public ByteBuffer mByteTextureBuffer;
	
	public FloatBuffer mFloatVerticeBuffer;
	public FloatBuffer mFloatTextureBuffer;
	
	GlTexture(){
		mByteVerticeBuffer.order(ByteOrder.nativeOrder());
		mFloatVerticeBuffer = mByteVerticeBuffer.asFloatBuffer();
	}

	public void setTexCoord(){
		
		texCoord[0] = 0.0f;
		texCoord[1] = 0.0f;
	
		// The right edge samples only the used fraction of the texture. For example, a width of
		// 100 in a 128-wide texture gives 100/128 = 0.78125.
		texCoord[2] = (w / tex_w);
		texCoord[3] = 0.0f;
	
		texCoord[4] = 0.0f;
		texCoord[5] = (h / tex_h);
	
		texCoord[6] = (w / tex_w);
		texCoord[7] = (h / tex_h);	
		
		mByteTextureBuffer = ByteBuffer.allocateDirect(32);
		mByteTextureBuffer.order(ByteOrder.nativeOrder());
		
		mFloatTextureBuffer = mByteTextureBuffer.asFloatBuffer();
		mFloatTextureBuffer.put(texCoord);
		((Buffer) mFloatTextureBuffer).position(0);
	}	

	public void setVertices(int i , int j , int z){
		
		vertices[0] = (float) i;
	    vertices[1] = (float) j;
	
	    // Corners go in the order (i,j), (i+w,j), (i,j+h), (i+w,j+h), the same order as texCoord,
	    // so each position pairs with its texture corner.
	    vertices[2] = (float) (i + w);
	    vertices[3] = (float) j;
	
	    vertices[4] = (float) i;
	    vertices[5] = (float) (j + h);
	
	    vertices[6] = (float) (i + w);
	    vertices[7] = (float) (j + h);
	    
	    ((Buffer) mFloatVerticeBuffer).rewind();
	    mFloatVerticeBuffer.put(vertices);
	    ((Buffer) mFloatVerticeBuffer).rewind();
	}
}
