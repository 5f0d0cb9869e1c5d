/*
 * Keeps one static session key string shared across the process, set and read through two
 * accessors.
 */
package sg.peltetia.soshiok_android.utility;

/**
 * Some generic utility functions.
 */
public class Utils
{
	static private String gmSessionKey;
	
	static public void setGmSessionKey(String string)
    {
		gmSessionKey = string;
    }
	
	static public String getGmSessionKey()
	{
		return gmSessionKey;
	}
}
