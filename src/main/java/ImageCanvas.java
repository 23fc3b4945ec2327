import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * AWT canvas that fills its bounds with one image. It scales the image and crops the overflow so
 * the aspect ratio is kept.
 */
public class ImageCanvas extends Canvas{
	private BufferedImage mImage = null;
	
	private String mImagePath = null;
	
	private int mImageWidth = 0;
	private int mImageHeight = 0;
	
	private int mWidth = 0;
	private int mHeight = 0;
	
	private boolean mDisplay = false;
	
	public ImageCanvas()
	{
		super();
	}
	
	//Construct with image
	public ImageCanvas(String path)
	{
		super();
		SetImage(path);
	}
	
	//Check if the object has an image to render
	public boolean HasImage()
	{
		return mDisplay;
	}
	
	//Load an image and collect basic information about it
	public boolean SetImage(String path)
	{
		mImagePath = path;
		mImage = new ImageLoader().LoadBufferedImage(mImagePath);
		
		if(mImage != null)
		{
			mImageWidth = mImage.getWidth();
			mImageHeight = mImage.getHeight();
			mDisplay = true;
			// This overload only records the numbers that getMinimumSize returns.
			setPreferredSize(mImageWidth,mImageHeight);
		}
		else
		{ 
			System.out.println("Failed to load image: " + path + " In ImageCanvas:" + this);
			mDisplay = false;
		}
		
		return mDisplay;
	}
	
	//Render the image and resize it if necessary
	public void paint(Graphics g)
	{
		super.paint(g);
		
		if(mImage != null){			
			Rectangle currRect = getBounds(); 
			//If the image size is not correct. Then resize it
			if(mImage.getWidth() != currRect.width || mImage.getHeight() != currRect.height)
			{
				//Load the original image
				// Reloads the original on every resize, so scaling always starts from full quality
				// rather than a previously scaled copy. Resizing happens only when the bounds
				// differ from the current image, so repeated paints at one size reuse it.
				mImage = new ImageLoader().LoadBufferedImage(mImagePath);
				
				float imageRatio = ((float)mImage.getWidth() /(float) mImage.getHeight());
				float renderRatio = ((float)currRect.width / (float)currRect.height);
				
				//Maintain aspect ratio here and center image on window if you can
				if(renderRatio > .0)
				{				
					if (renderRatio == imageRatio || (mWidth == 1 && mHeight == 1))
					{
						ResizeImage(currRect.width, currRect.height);	
					}
					else
					{
						// When the window is wider than the image, scale to full width and crop
						// the extra height evenly from top and bottom. For example, 400x300 into
						// 800x400 scales to 800x600, then keeps rows 100 to 499.
						if (renderRatio > imageRatio)
						{							
							int fakeImageHeight = (int)((float)currRect.width / imageRatio);
							ResizeImage(currRect.width, fakeImageHeight);						
							
							if(fakeImageHeight > currRect.height)
							{								
								Rectangle cropRect = new Rectangle(0, (fakeImageHeight - currRect.height) / 2,currRect.width, currRect.height);
								
								int width = cropRect.width;
								int height = cropRect.height;
								BufferedImage subImage = new BufferedImage(width, height, mImage.getType());
								// The negative offset moves the cropped region to the new image's
								// origin.
								subImage.getRaster().setRect(-cropRect.x, -cropRect.y, mImage.getData(cropRect));
								mImage= subImage;
							}
						}
						else
						{
							// When the window is taller, scale to full height and crop the sides
							// evenly.
							int fakeImageWidth = (int)(currRect.height * imageRatio);
							ResizeImage(fakeImageWidth, currRect.height);						
							
							if(fakeImageWidth > currRect.width)
							{								
								Rectangle cropRect = new Rectangle((fakeImageWidth - currRect.width) / 2, 0,currRect.width, currRect.height);
								
								int width = cropRect.width;
								int height = cropRect.height;
								BufferedImage subImage = new BufferedImage(width, height, mImage.getType());
								subImage.getRaster().setRect(-cropRect.x, -cropRect.y, mImage.getData(cropRect));
								mImage= subImage;
							}					
						}
					}
				}				
			}	
			
			g.drawImage(mImage,0,0,this.getWidth(),this.getHeight(),null);		
		}
	}
	
	//Set the size of the canvas
	public void setPreferredSize(int width, int height)
	{
		mImageWidth = width;
		mImageHeight = height;
	}

	@Override
	public Dimension getMinimumSize()
	{
		return new Dimension(mImageWidth, mImageHeight);
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		return getMinimumSize();
	}
	
	//Image resizing
	private void ResizeImage(int width,int height)
	{
		// Always produces ARGB, scaled from whatever mImage holds at the time of the call.
		BufferedImage after = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = after.createGraphics();
		
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(mImage,0,0,width,height,null);
		
		g2.dispose();
		
		mImage = after;
	}
}
