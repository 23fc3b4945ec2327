/*
 * Draws a bordered popup panel from nine images (four corners, four edges and a centre) and writes
 * a header line and word-wrapped body text over it. The constructor loads the images through
 * ImageLoader, sets the fonts, takes the width from the parent container and then wraps the text.
 * ResetText splits the body into paragraphs and words and records how many words go on each
 * printed line; paint walks that same structure to draw the words. The mValid flag gates
 * measuring, wrapping and painting. The text setters rewrap at once, while the width is re-read
 * from the parent only when validate runs.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.Vector;

public class Popup extends Panel {
	private String mImagePrefix;
	private String mImageSuffix;
	
	/**
	 * Centre, left and right pieces of the middle band; these and the six top and bottom pieces
	 * are assigned only when all nine images load.
	 */
	private BufferedImage mImage = null;
	private BufferedImage mLImage = null;
	private BufferedImage mRImage = null;
	
	private BufferedImage mTImage = null;
	private BufferedImage mTLImage = null;
	private BufferedImage mTRImage = null;
	
	private BufferedImage mBImage = null;
	private BufferedImage mBLImage = null;
	private BufferedImage mBRImage = null;
	
	/**
	 * Set true only after all nine images have loaded.
	 */
	private boolean mValid = false;
	
	Font mHeaderFont = null;
	Font mBodyFont = null;
	
	private int mWidth;
	/**
	 * Wrap limit: mWidth minus a margin on each side, e.g. parent width 200 and margin 8 give 184.
	 */
	private int mPrintableWidth;
	private int mHeight;
	private int mMargin;
	private int mTextGap;
	/**
	 * Height of the middle band: margin plus header height plus one body height per printed line,
	 * or two margins plus header height when there is no body text.
	 */
	private int mPrintHeight;
	/**
	 * Middle band plus the top and bottom edge image heights; reported as both minimum and
	 * preferred size.
	 */
	private int mTotalHeight;

	private boolean mStretchToFit;
	
	private String mHeaderText;
	private int mHeaderTextHeight;
	
	private String mBodyText;
	private int mBodyTextHeight;
	/**
	 * One array of words per paragraph, split on newline and then on single spaces.
	 */
	Vector<String[]> mBodyWords;
	/**
	 * Word count for each printed line in reading order; null when there is no body text.
	 */
	Vector<Integer> mPrintLines;
	
	Container mParent;
	
	/**
	 * Throws NullPointerException for a null parent. Images and fonts must be set up before
	 * ResetText, which needs both fonts, mValid and mPrintableWidth.
	 */
	Popup(Container parent) {
		if (parent != null) {
			mParent = parent;
		} else {
			throw new NullPointerException("Parent of Popup: " + this + " cannot be null.");
		}
		mMargin = 8;
		mTextGap = 2;
		mPrintHeight = 100;
		mTotalHeight = 100;
		mStretchToFit = false;
		
		mHeaderText = null;
		mHeaderTextHeight = 0;
		mBodyText = null;
		mBodyTextHeight = 0;
		
		SetImagePrefix("/Resources/Java/popup");
		SetImageExtension("png");
		LoadImages();
		
		mHeaderFont = new Font("Arial", Font.BOLD, 12);
		mBodyFont = new Font("Arial", Font.PLAIN, 12);
		
		mBodyWords = new Vector<String[]>();
		
		RecalculateWidths();
		ResetText();
	}
	
	/**
	 * Greedy wrap. With a wrap limit of 100 and three words each 40 wide with their space: totals
	 * 40 and 80 fit, 120 does not, so 2 is recorded and the third word starts a new line; the
	 * paragraph end records 1, giving [2, 1].
	 */
	private void ResetText() {
		mBodyWords.clear();
		mPrintLines = null;
		if (mHeaderFont != null && mBodyFont != null && mValid) {
			
			mHeaderTextHeight = Toolkit.getDefaultToolkit().getFontMetrics(mHeaderFont).getHeight();
			FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(mBodyFont);		
			mBodyTextHeight = metrics.getHeight();
			
			if (mBodyText != null) {
				int paragraph;
				
				// Limit 0 drops trailing empty strings; a double space still yields an empty word
				// and an empty paragraph yields one empty word, so it takes a line.
				String[] fields = mBodyText.split("\n", 0);
				for (paragraph = 0; paragraph < fields.length; paragraph++) {
					mBodyWords.add(fields[paragraph].split(" ", 0));
				}
				
				int total = 0;
				int lineWords = 0;
				int currentIndex = 0;
				mPrintLines = new Vector<Integer>();
				for (paragraph = 0; paragraph < mBodyWords.size(); paragraph++) {
					
					for (currentIndex = 0; currentIndex < mBodyWords.get(paragraph).length; currentIndex++) {
						
						// Each word is measured together with one trailing space, and the test
						// below is strict, so a line must stay under the limit.
						total += metrics.stringWidth(mBodyWords.get(paragraph)[currentIndex]) + metrics.charWidth(' ');
						// If the first word of a paragraph is already too wide, a zero-word line
						// is recorded before it and the word then sits alone on the next line.
						if (total < mPrintableWidth) {
							/* add to this line. */
							lineWords++;
						} else {
							/* reset and add to next line. */
							total = metrics.stringWidth(mBodyWords.get(paragraph)[currentIndex]) + metrics.charWidth(' ');
							mPrintLines.add(Integer.valueOf(lineWords));
							lineWords = 1;
						}
					}
					
					
					/* Flush line and move to next block of text. */
					mPrintLines.add(Integer.valueOf(lineWords));
					// Flushing at each paragraph end means a printed line never spans two
					// paragraphs, which paint depends on.
					total = 0;
					lineWords = 0;
				}
			} /* end generate string list */
			mPrintHeight = mMargin + mHeaderTextHeight;
			if (mPrintLines != null) {
				mPrintHeight += mPrintLines.size()*mBodyTextHeight;
			} else {
				mPrintHeight += mMargin;
			}
			
			if (mTImage != null && mBImage != null) {
				// This branch runs only when mValid is true, so all images are present here;
				// otherwise mTotalHeight keeps its earlier value, initially 100.
				mTotalHeight = mPrintHeight + mTImage.getHeight()+mBImage.getHeight();
			}
		} else {
			System.out.println ("Fonts failed to load in popup.");
		}
	}
	
	/**
	 * Only stores the value; the wrap width and heights change on the next validate or text
	 * setter.
	 */
	public void SetMargin(int margin) {
		mMargin = margin;
	}
	
	/**
	 * Nothing is drawn unless all images loaded. Corners take the widest corner image and the
	 * tallest image in their row, and the edges and centre are scaled to fill the space between.
	 */
	public void paint(Graphics g) {
		if (mValid) {
			int topHeight;
			int bottomHeight;
			int cornerWidth;
			topHeight = Math.max(mTLImage.getHeight(),
									Math.max(mTRImage.getHeight(),
											 mTImage.getHeight()));
			bottomHeight = Math.max(mBLImage.getHeight(),
									 Math.max(mBRImage.getHeight(),
											  mBImage.getHeight()));
			cornerWidth = Math.max(mTLImage.getWidth(),
									 Math.max(mTRImage.getWidth(), 
											  Math.max(mBLImage.getWidth(),
													   mBRImage.getWidth())));
			// E.g. corner width 10 and width 200: edges start at x 10 and are 180 wide, and the
			// right corner starts at 190.
			int cornerSides = cornerWidth * 2;
			
			// Stretch mode follows the component's current width; otherwise the parent width
			// stored at the last validate is used.
			if (mStretchToFit) {
				/* stretch images that are too wide/tall to fit the window */
				g.drawImage(mTLImage,                  0,       0, cornerWidth, topHeight, null);
				g.drawImage(mTImage,       cornerWidth,       0, getWidth()-cornerSides, topHeight, null);
				g.drawImage(mTRImage, getWidth()-cornerWidth, 0, cornerWidth, topHeight, null);
				
				g.drawImage(mLImage,                  0,       topHeight, cornerWidth, mPrintHeight, null);
				g.drawImage(mImage,        cornerWidth,       topHeight, getWidth()-cornerSides, mPrintHeight, null);
				g.drawImage(mRImage,  getWidth()-cornerWidth, topHeight, cornerWidth, mPrintHeight, null);
				
				g.drawImage(mBLImage,                  0,      topHeight+mPrintHeight, cornerWidth, bottomHeight, null);
				g.drawImage(mBImage,        cornerWidth,      topHeight+mPrintHeight, getWidth()-cornerSides, bottomHeight, null);
				g.drawImage(mBRImage,  getWidth()-cornerWidth, topHeight+mPrintHeight, cornerWidth, bottomHeight, null);
			} else {
				g.drawImage(mTLImage,                  0,       0, cornerWidth, topHeight, null);
				g.drawImage(mTImage,       cornerWidth,       0, mWidth-cornerSides, topHeight, null);
				g.drawImage(mTRImage, mWidth-cornerWidth, 0, cornerWidth, topHeight, null);
				
				g.drawImage(mLImage,                  0,       topHeight, cornerWidth, mPrintHeight, null);
				g.drawImage(mImage,        cornerWidth,       topHeight, mWidth-cornerSides, mPrintHeight, null);
				g.drawImage(mRImage,  mWidth-cornerWidth, topHeight, cornerWidth, mPrintHeight, null);
				
				g.drawImage(mBLImage,                  0,      topHeight+mPrintHeight, cornerWidth, bottomHeight, null);
				g.drawImage(mBImage,        cornerWidth,      topHeight+mPrintHeight, mWidth-cornerSides, bottomHeight, null);
				g.drawImage(mBRImage,  mWidth-cornerWidth, topHeight+mPrintHeight, cornerWidth, bottomHeight, null);
			}
			g.setColor(Color.WHITE);
			
			if (mHeaderText != null && mHeaderFont != null){
				g.setFont(mHeaderFont);
				// The header baseline sits one header-font height below the top edge.
				g.drawString(mHeaderText, mMargin, topHeight + mHeaderTextHeight);
			}
			
			if (mBodyText != null && mBodyFont != null) {
				FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(mBodyFont);
				g.setFont(mBodyFont);
				int x = 0;
				int y = 0;
				int currentLine = 0;
				int currentParagraph = 0;
				int currentWord = 0;
				// Walks mPrintLines in the same order ResetText built it. currentParagraph picks
				// the paragraph and currentWord the word within it; the paragraph advances once
				// all its words are drawn.
				for (currentLine = 0; currentLine < mPrintLines.size(); currentLine++) {
					for (int i = 0; i < mPrintLines.get(currentLine); i++) {
						// Body baselines start below two header heights plus the text gap, and
						// each row moves down by the header font height.
						g.drawString(mBodyWords.get(currentParagraph)[currentWord] + " ", 
								mMargin+x,
								topHeight + mTextGap + 2*mHeaderTextHeight + y);
								// x advances by the measured width of the word plus its space,
								// matching how ResetText measured it.
								x += metrics.stringWidth(mBodyWords.get(currentParagraph)[currentWord] + " ");
						currentWord++;
					}
					y += mHeaderTextHeight;
					x = 0;
					// Moves to the next paragraph once its words are used up; this holds because
					// ResetText ends a line at every paragraph end.
					if (currentWord >= mBodyWords.get(currentParagraph).length) {
						currentWord = 0;
						currentParagraph++;
					}
				}
			}
		}
	}

	public Dimension getMinimumSize() {
		return new Dimension(mWidth, mTotalHeight);
	}
	
	public Dimension getPreferredSize() {
		return getMinimumSize();
	}
	
	/**
	 * Rewraps at once; nothing here triggers a repaint.
	 */
	public void SetHeaderText(String text) {
		mHeaderText = text;
		ResetText();
	}
	
	public void SetBodyText(String text) {
		mBodyText = text;
		ResetText();
	}
	
	/**
	 * Null or empty names are ignored. Images load only in the constructor, so a later call does
	 * not change the images shown.
	 */
	public void SetImagePrefix(String name) {
		if (name != null && !name.equals("")) {
			mImagePrefix = name;
		}
	}
	
	public void SetImageExtension(String extension) {
		if (extension != null && !extension.equals("")) {
			mImageSuffix = extension;
		}
	}
	
	/**
	 * Builds nine names such as prefix + "_top." + suffix, giving "/Resources/Java/popup_top.png"
	 * by default. The load is all-or-nothing: the fields are only assigned when no piece comes
	 * back null.
	 */
	private void LoadImages() {
		ImageLoader loader = new ImageLoader();
	
		BufferedImage t;
		BufferedImage bl;
		BufferedImage br;
		BufferedImage b;
		BufferedImage tl;
		BufferedImage tr;
		BufferedImage m;
		BufferedImage l;
		BufferedImage r;
		
		t = loader.LoadBufferedImage(mImagePrefix + "_top." + mImageSuffix);
		tl = loader.LoadBufferedImage(mImagePrefix + "_top_left." + mImageSuffix);
		tr = loader.LoadBufferedImage(mImagePrefix + "_top_right." + mImageSuffix);
		
		b = loader.LoadBufferedImage(mImagePrefix + "_bottom." + mImageSuffix);
		bl = loader.LoadBufferedImage(mImagePrefix + "_bottom_left." + mImageSuffix);
		br = loader.LoadBufferedImage(mImagePrefix + "_bottom_right." + mImageSuffix);
		
		m = loader.LoadBufferedImage(mImagePrefix + "_main." + mImageSuffix);
		l = loader.LoadBufferedImage(mImagePrefix + "_main_left." + mImageSuffix);
		r = loader.LoadBufferedImage(mImagePrefix + "_main_right." + mImageSuffix);
		
		if (t == null || tl == null || tr == null ||
			b == null || bl == null || br == null ||
			m == null || l == null || r == null) {
			/* one of the files didn't load! Abandon! */
			System.out.println("Popup images failed to load.");
			mValid = false;
		} else {
			/* All the files loaded fine. */
			mImage = m;
			mLImage = l;
			mRImage = r;
			mTImage = t;
			mTLImage = tl;
			mTRImage = tr;
			mBImage = b;
			mBLImage = bl;
			mBRImage = br;
			mValid = true;
			RecalculateWidths();
		}
		
	}

	/**
	 * Takes the width from the parent, which is 0 while the parent has not been sized. When images
	 * are missing, both sizes drop to 0 and mPrintableWidth is left as it was.
	 */
	private void RecalculateWidths() {
		if (mValid) {
			mWidth = mParent.getWidth();
			mPrintableWidth = mWidth - 2 * mMargin;
			mHeight = mImage.getHeight();
		} else {
			mWidth = 0;
			mHeight = 0;
		}
	}
	
	/**
	 * Overrides the AWT validate so a layout pass re-reads the parent width and rewraps the text.
	 */
	public void validate() {
		RecalculateWidths();
		ResetText();
	}
	
	/**
	 * True draws at the stored parent width; false stretches to the component's current width.
	 */
	public void RespectImageWidths(boolean v) {
		mStretchToFit = !v;
		validate();
	}
}
