/*
 * Loads images from a URL or, failing that, from a classpath resource. LoadBufferedImage first
 * parses the path as a URL; a malformed URL, or one ImageIO cannot decode, falls back to the
 * resource lookup, while a read error returns null. LoadIcon wraps a loaded image, smoothly
 * scaled, in an ImageIcon.
 */
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ImageLoader {
	public ImageLoader(){}
	
	public ImageIcon LoadIcon(String path,int newWidth,int newHeight)
	{
		
		Image img = LoadBufferedImage(path);
		
		if(img != null)
			img = img.getScaledInstance(newWidth,newHeight,Image.SCALE_SMOOTH);
		
		
		if(img != null)
			{
			return new ImageIcon(img);
			}
		
		return null;
	}
	
	public BufferedImage LoadBufferedImage(String path)
	{
		URL url = null;
		BufferedImage img = null;
		
		try{
			url = new URL(path);
			
			try{
				img = ImageIO.read(url);
				if(img == null)
				{
					return LoadBufferedImageFromJAR(path);
				}
				return img;
				
			}
			catch(IOException e)
			{
				System.out.println("IO Error: " + e);
				return img;
			}
		}
		catch (MalformedURLException e)
		{
			//Not a URL, fall back to the JAR resource
		}
		
		return LoadBufferedImageFromJAR(path);
		
	}
	
	private BufferedImage LoadBufferedImageFromJAR(String path)
	{
		URL url = null;
		BufferedImage img = null;
		
		// Returns null when no resource matches the path.
		url = getClass().getResource(path);
		
		if(url != null)
		{
			try
			{
				img = ImageIO.read(url);
				
				return img;
				
			}
			catch(IOException e)
			{
				System.out.println("IO Error: " + e);
				return img;
			}
		}
		
		return null;
	}
}
