/*
 * Wraps a BufferedImage and converts it to and from raw pixel arrays. GetPixels copies the image
 * out as packed 3-byte BGR data. SetPixels builds a new image from packed int pixels, with the
 * image type chosen by the channel count, and replaces the wrapped image and its size. In both
 * methods, an array too small for the image is reported as IllegalArgumentException.
 */
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;

public class ImageData {

	private BufferedImage mBi;
	private int mWidth;
	private int mHeight;
	private int [] mData;
	
	public ImageData()
	{
		mBi = null;
		mWidth = 0;
		mHeight = 0;
	}
	
	public ImageData(BufferedImage bi)
	{
		mBi = bi;
		mWidth = mBi.getWidth();
		mHeight = mBi.getHeight();
	}
	
	public Image GetImage()
	{
		
		return this.mBi;
	}
	
	public void GetPixels(byte[] pixels)
	{
		try
		{
			int[] bandOffsets = new int[3];
			bandOffsets[0] = 2;			bandOffsets[1] = 1;			bandOffsets[2] = 0;
			
			// Reads a 3-byte BGR copy of the image as 3 interleaved bytes per pixel with band
			// offsets 2, 1, 0. The pixels array needs at least 3 * width * height bytes.
			PixelInterleavedSampleModel sampleModel = 
					new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, 
							this.mWidth, this.mHeight, 3, 3 * this.mWidth, bandOffsets); 
			// Drawing into a TYPE_3BYTE_BGR copy converts any source type to the byte layout the
			// sample model reads; the copy has no alpha channel.
			BufferedImage bgr = new BufferedImage(this.mWidth, this.mHeight, BufferedImage.TYPE_3BYTE_BGR);
			bgr.getGraphics().drawImage(this.mBi, 0, 0, null);
			
			sampleModel.getDataElements(0, 0, this.mWidth, this.mHeight, pixels, 
					bgr.getRaster().getDataBuffer());	
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			throw new IllegalArgumentException("Pixel array too small for the image", e);
		}

	}
	
	
	public void SetPixels(int[] pixels, int width, int height, int channels, int scansize)
	{					
		try
		{
			// The channel count only picks the storage type; setRGB below reads packed ARGB ints
			// in every case, with scansize as the row stride in the array.
			if(channels == 1)
			{				
				this.mBi = new BufferedImage(width,height,BufferedImage.TYPE_BYTE_GRAY);
			}
			else if(channels == 3)
			{	
				this.mBi = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
			}
			else if(channels == 4)
			{	
				this.mBi = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
			}
			this.mWidth = this.mBi.getWidth();
			this.mHeight = this.mBi.getHeight();
			this.mBi.setRGB(0, 0, width, height, pixels, 0, scansize);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			throw new IllegalArgumentException("Pixel array too short for the image", e);
		}
	}
}
