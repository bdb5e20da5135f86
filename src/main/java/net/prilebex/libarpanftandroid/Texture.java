/*
 * Loads an image asset into a Texture that holds its size and its pixels as packed RGBA bytes,
 * four per pixel, row by row from the top. load returns null when the asset cannot be opened.
 * releaseData drops the pixel array, so getData returns null afterwards.
 */
package net.prilebex.libarpanftandroid;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Texture {

	public int mWidth;

	public int mHeight;

	private byte[] pixelData = null;


	public static Texture load(String fileName, AssetManager assets) 
	{
		InputStream inputStream = null;
		try 
		{
			inputStream = assets.open(fileName, AssetManager.ACCESS_BUFFER);
		} 
		catch(IOException e) 
		{
			return null;
		}

		Bitmap originalBitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
		try 
		{
			inputStream.close();
		} 
		catch(IOException e) {}
		int[] inPixels= new int[originalBitmap.getWidth() * originalBitmap.getHeight()];
		originalBitmap.getPixels(inPixels,0,originalBitmap.getWidth(),0,0,originalBitmap.getWidth(),originalBitmap.getHeight());
		byte[] outPixels = new byte[4 * originalBitmap.getWidth() * originalBitmap.getHeight()];
		
		for(int i=0;i<originalBitmap.getWidth()*originalBitmap.getHeight();i++){
			// Each Android ARGB int is split into R, G, B and A bytes, with the byte cast keeping
			// the low 8 bits; for example 0x80FF4020 becomes FF, 40, 20, 80.
			outPixels[i<<2] = (byte) (inPixels[i] >>> 16); // red	
			outPixels[(i<<2)+1] = (byte) (inPixels[i] >>> 8); // green
			outPixels[(i<<2)+2] = (byte) (inPixels[i]); // blue
			outPixels[(i<<2)+3] = (byte) (inPixels[i] >> 24); // alpha
		}
		
		Texture texture = new Texture();
		texture.mWidth = originalBitmap.getWidth();
		texture.mHeight = originalBitmap.getHeight();
		texture.pixelData = outPixels;
		
		originalBitmap.recycle();
		
		return texture;
	}

	public final void releaseData() 
	{
		pixelData = null;
	}


	public byte[] getData() 
	{
		return pixelData;
	}
}
