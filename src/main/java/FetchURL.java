/*
 * Downloads a URL's content to a file or into a caller's byte array, firing a ProgressUpdateEvent
 * after each chunk when the server reports a length. The string constructor first re-encodes the
 * URL so that characters such as spaces become valid, while the URL constructor uses the given URL
 * as is. Each fetch call and each DataSize call opens its own connection.
 */
import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class FetchURL extends ProgressUpdateSource
{
	static final int BUFFERSIZE = 10000000;
	static final int CHUNKSIZE  = 100 * 1024;
	
	private URL mUrl;
	public FetchURL(String url) throws MalformedURLException
	{
		// The string form is rebuilt with host, path and fragment encoded. URLEncoder uses form
		// encoding, turning spaces into '+' and '/' into "%2F", and these are reversed at the end,
		// as are the query's delimiters, a plus sign and escapes the URL already had.
		// For example, "/my file.txt" becomes "%2Fmy+file.txt" and then "/my%20file.txt".
		mUrl = new URL(url);
		
		String repaired = mUrl.getProtocol().concat("://");
		
		// A non-blank authority, which carries the host, port and any user info, is copied without
		// encoding; the host is encoded on its own only when the authority is blank or absent.
		if((mUrl.getAuthority() != null) && (mUrl.getAuthority().trim().length() >= 1))
		{
			repaired = repaired.concat(mUrl.getAuthority());
		}
		else
		{
			String host = mUrl.getHost();
			
			try
			{
				repaired = repaired.concat(URLEncoder.encode(host, "UTF-8"));
					
				if(mUrl.getPort() != -1)
					repaired = repaired.concat(":") + mUrl.getPort();
			}
			catch(UnsupportedEncodingException e)
			{
				// Every Java platform must support UTF-8, so these fallbacks to the
				// platform-default encoding are not expected to run.
				repaired = repaired.concat(URLEncoder.encode(host));
					
				if(mUrl.getPort() != -1)
					repaired = repaired.concat(":") + mUrl.getPort();
			}
		}
		
		
		String filename = mUrl.getFile();
		
		try
		{
			repaired = repaired.concat(URLEncoder.encode(filename, "UTF-8"));
				
			if(mUrl.getRef() != null)
			{
				repaired = repaired.concat("#");
				repaired = repaired.concat(URLEncoder.encode(mUrl.getRef(), "UTF-8"));
			}
		}
		catch(UnsupportedEncodingException e)
		{
			if(mUrl.getPort() != -1)
				repaired = repaired.concat(":") + mUrl.getPort();
		
			repaired = repaired.concat(URLEncoder.encode(filename));
				
			if(mUrl.getRef() != null)
				repaired = repaired.concat("#").concat(URLEncoder.encode(mUrl.getRef()));
		}		
		
		// Spaces, which the encoder turns into '+', become %20 before %2B is turned back, so a
		// literal plus survives: "a+b c" encodes to "a%2Bb+c", then becomes "a%2Bb%20c" and
		// finally "a+b%20c".
		repaired = repaired.replaceAll("\\+", "%20");
		repaired = repaired.replaceAll("%2F", "/");
		repaired = repaired.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%2B", "+");
		repaired = repaired.replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
		mUrl = new URL(repaired);
	}
	
	public FetchURL(URL url)
	{		
		mUrl = url;
	}
	
	public int FetchToFile(String output) throws IOException
	{
		URLConnection connection = mUrl.openConnection();
		int totalRead = 0;
		
		// This is -1 when the server gives no length; progress events are then skipped, but the
		// copy still runs to the end of the stream.
		int fileLength = connection.getContentLength();
		
		try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), BUFFERSIZE);
			DataOutputStream out = new DataOutputStream(new FileOutputStream(output)))
		{
			byte[] data = new byte[CHUNKSIZE];		
			int bytesRead = -1;
	    
			while((bytesRead = in.read(data, 0, CHUNKSIZE)) != -1)
			{
				totalRead += bytesRead;
				out.write(data, 0, bytesRead);
				
				if(fileLength >= 0)
					this.FireProgressUpdate(new ProgressUpdateEvent(this, totalRead, fileLength));
			}
		}
		catch (FileNotFoundException e)
		{
			// Logged and rethrown unchanged; other IOExceptions propagate without logging.
			System.out.println("File Not Found Error: " + e);
			throw e;
		}
		catch (SecurityException e)
		{
			System.out.println("Security Error: " + e);
			throw e;
		}
	    return totalRead;		
	}
	
	public int DataSize() throws IOException
	{
		URLConnection connection = mUrl.openConnection();
		return connection.getContentLength();
	}
	
	public int FetchToMemory(byte data[], int len) throws IOException
	{
		URLConnection connection = mUrl.openConnection();
		int totalRead = 0;
		
		int fileLength = connection.getContentLength();
		
		// Returns -1 without reading when the server says the body is larger than len; the array
		// must hold at least len bytes.
		if(fileLength > len)
		{
			return -1;
		}
		
		try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), BUFFERSIZE))
		{
			int chunksize = CHUNKSIZE;
			
			if(chunksize > len)
				chunksize = len;
						
			int bytesRead = -1;
	    
			// Stops once the advertised length has been read or the stream ends; an unknown length
			// of -1 fails the first test, so nothing is read and 0 is returned.
			while((totalRead < fileLength) && (bytesRead = in.read(data, totalRead, chunksize)) != -1)
			{
				totalRead += bytesRead;
				
				// Each read asks for at most the space left below len, so nothing is written at or
				// past index len; with len 250000 and full reads, the requests are 102400, 102400
				// and then 45200.
				chunksize = CHUNKSIZE;
				if((len - totalRead) < CHUNKSIZE)
					chunksize = len - totalRead;				
				
				if(fileLength >= 0)
					this.FireProgressUpdate(new ProgressUpdateEvent(this, totalRead, fileLength));
			}
		}
	    return totalRead;		
	}
}
