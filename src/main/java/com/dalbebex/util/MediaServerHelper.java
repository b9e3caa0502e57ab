package com.dalbebex.util;

/*
 * MediaServerHelper is a convenience class to perform common operations related to the media server
 */
public class MediaServerHelper
{
	/*
	 * Replace the ".0." or ".39." version component of an image URL with the given version,
	 * i.e. http://media.example/m/2/t/abc.0.jpg with version 1 becomes http://media.example/m/2/t/abc.1.jpg.
	 * Double slashes after the scheme are collapsed.
	 * 
	 * @param imageUrl
	 * @param imageVersion
	 * 
	 * @return the URL of the desired image version, or null if the URL does not contain "http://"
	 */
	public static String replaceImageVersion(String imageUrl,
				                             int imageVersion)
	{		
		String returnValue = null;
			
		if (imageUrl.contains("http://"))
		{
			returnValue = imageUrl.replace("//", "/");
			returnValue = returnValue.replace(":/", "://");
			// Every ".0." or ".39." occurrence anywhere in the URL is replaced, not only the one
			// in the file name.
			returnValue = returnValue.replace(".0.", "." + imageVersion + ".");
			// image urls can have either ".0." or ".39."
			returnValue = returnValue.replace(".39.", "." + imageVersion + ".");
		}
						
		return returnValue;
	}
	
	/**
	 * Build a media server image URL from a file name.
	 * 
	 * @param fileName - path whose last segment is the image file name.
	 * @param imageVersion - version that replaces the ".t." part of the file name.
	 * @param domain - domain appended to "http://media.".
	 * @return absolute URL to the image on the media server.
	 */
	public static String buildUrlFromFilename(String fileName, int imageVersion, String domain)
	{
		String[] filenameParts = fileName.split("/");
		return "http://media." + domain + "/" + 
                filenameParts[filenameParts.length - 1].replace(".t.", "." + imageVersion + ".");
	}
}
