/*
 * Draws a panel as an image button that swaps between state images. Each Set...Image method loads
 * a picture through ImageLoader, but only the standard image decides whether anything is drawn
 * and, unless a custom size was given, sets the width and height. The mouse handler flips the
 * over, selected and alert flags and calls repaint. paintComponent then picks one image by a fixed
 * priority and draws it at the stored size, which the layout size methods also report.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class ImageButton extends JPanel{
	//Image icons
	private BufferedImage mStandardImage = null;
	private BufferedImage mDisabledImage = null;
	private BufferedImage mAlertImage = null;
	
	private BufferedImage mSelectedImage = null;
	private BufferedImage mRolloverImage = null;
	
	private int mImageWidth;
	private int mImageHeight;
	
	private boolean mCustomSizing = false;
	
	//Initialization
	private boolean mValid = false;
	
	//Mouse and state info
	private boolean mMouseOver = false;
	protected boolean mSelected = false;
	private boolean mAlert = false;
	
	//Default handlers
	protected MouseListener mListener = null;
	
	//Construct with custom size
	public ImageButton(String bundlePath,int width,int height)
	{
		super();
		mListener = new ImageButtonHandler();
		addMouseListener(mListener);
				
		SetImage(bundlePath);
		// These are set after SetImage, which overwrites the size with the image's own, so this
		// order keeps the requested size.
		mImageWidth = width;
		mImageHeight = height; 
		mCustomSizing = true; 
	}
	
	//Construct with actual image file size
	public ImageButton(String bundlePath)
	{
		super();
		mListener = new ImageButtonHandler();
		addMouseListener(mListener);
		
		SetImage(bundlePath);
	}

	//Set the default image
	public void SetImage(String bundlePath)
	{
		// A failed load clears mValid, so paintComponent draws nothing, and the previous width and
		// height are kept.
		mStandardImage = new ImageLoader().LoadBufferedImage(bundlePath);
		if(mStandardImage != null)
		{
			mValid = true;
			mImageWidth = mStandardImage.getWidth();
			mImageHeight = mStandardImage.getHeight();
		}
		else
		{
			mValid = false;
		}
	}
	
	//Set the image to display on rollover
	public void SetRolloverImage(String bundlePath)
	{
		mRolloverImage = new ImageLoader().LoadBufferedImage(bundlePath);
	}
	
	//Set the image to display when selected
	public void SetSelectedImage(String bundlePath)
	{
		mSelectedImage = new ImageLoader().LoadBufferedImage(bundlePath);
	}
	
	//Set the image to display when disabled
	public void SetDisabledImage(String bundlePath)
	{
		mDisabledImage = new ImageLoader().LoadBufferedImage(bundlePath);
	}
	
	//Set the image to display when alert
	public void SetAlertImage(String bundlePath)
	{
		mAlertImage = new ImageLoader().LoadBufferedImage(bundlePath);
	}
	
	//Render logic
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		if(HasImage())
		{
			if (this.isEnabled()) {
				// While enabled, the priority is selected, then rollover, then alert, then
				// standard; a state whose image is null falls through to the next one.
				if (mSelected && mSelectedImage != null)
					RenderButtonImage(mSelectedImage, g);
				else if (mMouseOver && mRolloverImage != null)
					RenderButtonImage(mRolloverImage, g);
				else if (mAlert && mAlertImage != null)
					RenderButtonImage(mAlertImage, g);
				else
					RenderButtonImage(mStandardImage, g);
			} else {
				// When disabled, the state flags are ignored and the standard image is the
				// fallback.
				if (mDisabledImage != null)
					RenderButtonImage(mDisabledImage, g);
				else
					RenderButtonImage(mStandardImage, g);
			}
		}
	}
	
	//With custom sizing, the image is scaled down in halving steps
	//until it fits the desired button size.
	private void RenderButtonImage(BufferedImage img,Graphics g)
	{
		if(mCustomSizing)
		{
			int width = img.getWidth();
			int height = img.getHeight();
			BufferedImage scaledImg = img;
			
			// Each side still above the target is halved and clamped at the target until both fit:
			// a 400x100 image for 50x50 goes to 200x50, then 100x50, then 50x50. An image already
			// within the target skips the loop and is stretched by the final draw; this work
			// repeats on every paint.
			while(!(width <= mImageWidth && height <= mImageHeight)){
				if(width > mImageWidth)
				{
					width = width / 2;
					if(width < mImageWidth)
					{
						width = mImageWidth;
					}
				}
				if(height > mImageHeight)
				{
					height = height / 2;
					if(height < mImageHeight)
					{
						height = mImageHeight;
					}
				}
				// Each step redraws the previous result into a fresh ARGB image with bilinear
				// interpolation.
				BufferedImage after = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2 = after.createGraphics();
				
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2.drawImage(scaledImg,0,0,width,height,null);
				
				g2.dispose();
				
				scaledImg = after;
			}
			
			g.drawImage(scaledImg,0,0,mImageWidth,mImageHeight,null);
		}
		else
		{
			g.drawImage(img,0,0,mImageWidth,mImageHeight,null);
		}
	}
	
	//Size methods for layout managers
	public Dimension GetSize()
	{
		// Returns the stored button size, not the component's current bounds.
		return new Dimension(mImageWidth,mImageHeight);
	}
	
	@Override
	public Dimension getMinimumSize()
	{
		return new Dimension(mImageWidth,mImageHeight);
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		return getMinimumSize();
	}

	
	///Utility methods
	//Check the state of image loading
	protected boolean HasImage()
	{
		return mValid;
	}
	
	protected boolean HasSelectedImage()
	{
		if(mSelectedImage != null)
			return true;
		
		return false;
	}
	
	protected boolean HasRolloverImage()
	{
		if(mRolloverImage != null)
			return true;
		
		return false;
	}
	
	//Update button state
	protected void SetSelected(boolean selected)
	{
		// Called by toggle subclasses and groups; repaint makes the new state show.
		mSelected = selected;
		repaint();
	}
	
	public boolean IsSelected()
	{
		return mSelected;
	}
	
	//Another state
	public void SetAlert(boolean alert)
	{
		mAlert = alert;
		repaint();
	}
	
	public boolean IsAlert()
	{
		return mAlert;
	}
	
	//Default event handler, nothing special happens here
	private class ImageButtonHandler extends MouseAdapter
	{
		/**
		 * Press sets and release clears mSelected directly, so a plain button shows its selected
		 * image only while held.
		 */
		public void mousePressed(MouseEvent e)
		{
			mSelected = true;
			repaint();
		}
		
		public void mouseReleased(MouseEvent e)
		{
			mSelected = false;
			repaint();
		}
		
		public void mouseEntered(MouseEvent e)
		{
			mMouseOver = true;
			repaint();
		}
		
		public void mouseExited(MouseEvent e)
		{
			mMouseOver = false;
			repaint();
		}
		
		/**
		 * A click clears the alert flag, so the alert image stays until the button is clicked.
		 */
		public void mouseClicked(MouseEvent e)
		{
			mAlert = false;
			repaint();
		}

		
	}
	
}
