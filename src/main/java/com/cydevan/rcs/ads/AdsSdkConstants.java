package com.cydevan.rcs.ads;

/**
 * The errors that the ad classes report themselves, each with its code and message.
 */
public enum AdsSdkConstants
{
	ERROR_LOADING_FAILED(1, "Ad failed to load"),
	ERROR_WATCHDOG(2, "Ad not ready when checked"),
	ERROR_SHOW_FAILED(3, "No ad ready to show");

	private final int m_code;
	private final String m_message;

	AdsSdkConstants(int code, String message)
	{
		m_code = code;
		m_message = message;
	}

	public int code()
	{
		return m_code;
	}

	public String message()
	{
		return m_message;
	}
}
