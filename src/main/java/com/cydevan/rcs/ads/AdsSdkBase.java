package com.cydevan.rcs.ads;

import java.util.HashMap;

/**
 * Base of the ad classes: the caller hands in its listener, then drives the ad through load, show,
 * hide, poke and destroy.
 */
public abstract class AdsSdkBase
{
	protected AdsSdkListener m_listener;

	public void setListener(AdsSdkListener listener)
	{
		m_listener = listener;
	}

	abstract void destroy();

	abstract void hide();

	abstract void load(HashMap<String, String> requestParams);

	abstract void poke();

	abstract void show();
}
