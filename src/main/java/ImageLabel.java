/*
 * Draws a horizontal label built from three images, a left cap, a stretched middle and a right
 * cap, with one line of text over them. SetImage loads all three, and drawing uses them only when
 * every one loaded. paintComponent measures the text again with the current font, draws the caps
 * at their own widths and the middle between them, then places the text by the alignment setting.
 * The reported size is the text width plus both caps, at the middle image's height.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class ImageLabel extends JPanel{
	
	enum Alignment{
		LEFT,
		RIGHT,
		CENTER
	}
	
	private BufferedImage mMainImage = null;
	private BufferedImage mLeftImage = null;
	private BufferedImage mRightImage = null;
	
	private int mImageWidth = 0;
	private int mPrintWidth = 0;
	private int mPrintHeight = 0;
	
	private int mHeight = 0;
	
	private String mText = "";
	
	private Font mFont = null;
	
	private Alignment mAlignment = Alignment.CENTER;
	private Color mFontColor = Color.WHITE;
	
	public ImageLabel(String text, String main, String left, String right)
	{
		// The font is created before SetText so the text width can be measured at once; SetText
		// skips that measuring while the font is null.
		SetImage(main,left,right);
		
		mFont = new Font("SansSerif",Font.PLAIN,12);
		SetText(text);
	}
	
	public void SetText(String text)
	{
		if(text != null)
		{
			mText = text;
			if(mFont != null)
				mPrintWidth = Toolkit.getDefaultToolkit().getFontMetrics(mFont).stringWidth(mText);
		}
	}
	
	public String GetText()
	{
		return mText;
	}
	
	public void SetImage(String main,String left, String right)
	{
		ImageLoader loader = new ImageLoader();
		mMainImage = loader.LoadBufferedImage(main);
		mLeftImage = loader.LoadBufferedImage(left);
		mRightImage = loader.LoadBufferedImage(right);
		
		if(mMainImage != null && mLeftImage != null && mRightImage != null)
		{
			mImageWidth= mMainImage.getWidth() + mLeftImage.getWidth() + mRightImage.getWidth();
			mHeight = mMainImage.getHeight();
		}
	}
	
	public void SetAlignment(Alignment alignment)
	{
		this.mAlignment = alignment;
	}
	
	public void SetFontColor(Color color)
	{
		this.mFontColor = color;
	}
	
	public void paintComponent(Graphics g) 
	{
		super.paintComponent(g);
		
		if(mFont != null)
		{
			g.setFont(mFont);	
			FontMetrics fontmet = Toolkit.getDefaultToolkit().getFontMetrics(mFont);
			Rectangle2D rectangle2D = fontmet.getStringBounds(mText, g);
			// Text width is re-measured on every paint, plus 1 to cover the fractional part.
			// getMinimumSize relies on this value, which SetText also sets.
			mPrintWidth = (int) (rectangle2D.getWidth() + 1);
			mPrintHeight = fontmet.getHeight();
		}
		
		if(mLeftImage != null && mMainImage != null && mRightImage != null)
		{
			// Caps keep their own widths, while every piece is stretched to the middle image's
			// height.
			g
				.drawImage(mLeftImage, 0, 0, mLeftImage.getWidth(), mHeight, null);
			g.drawImage(mMainImage,mLeftImage.getWidth(),0,
					this.getWidth() - mRightImage.getWidth(),mHeight,null);
			g.drawImage(mRightImage, this.getWidth() - mRightImage.getWidth(), 0,mRightImage.getWidth(),mHeight,null);
			
			
			if(mText != null && mFont != null)
			{
				//We just use general calculation to get center
				g.setColor(mFontColor);
				
				// The baseline y is the middle image's height minus half the font height: for an
				// image 30 high and a 16-pixel font, the baseline is at 22. RIGHT puts the text's
				// right edge against the right cap, and LEFT starts it just after the left cap.
				if(mAlignment == Alignment.RIGHT)
				{
					g.drawString(mText,this.getWidth() - mPrintWidth - mRightImage.getWidth(), 
							mMainImage.getHeight() - mPrintHeight / 2);
				}
				else if(mAlignment == Alignment.LEFT)
				{
					g.drawString(mText,mLeftImage.getWidth(), mMainImage.getHeight() - mPrintHeight / 2);
				}
				else //default to center
				{
					// x = left cap + (width - text - right cap - left cap) / 2. For example, 200, 60,
					// 10 and 10 give 70.
					g.drawString(mText,mLeftImage.getWidth() + (this.getWidth() - mPrintWidth - mRightImage.getWidth() - mLeftImage.getWidth()) / 2, 
							mMainImage.getHeight() - mPrintHeight / 2);
				}
			}
		}
	}
	
	public Dimension getMinimumSize()
	{
		// Without the left and right images only the text is measured.
		if(mLeftImage == null || mRightImage == null)
			return new Dimension(mPrintWidth, mHeight);
		return new Dimension((mPrintWidth + mLeftImage.getWidth() + mRightImage.getWidth()),mHeight);
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		// Returning the minimum size here asks layouts to give the label exactly the text plus its
		// caps.
		return getMinimumSize();
	}
}
