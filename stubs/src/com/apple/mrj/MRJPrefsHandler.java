package com.apple.mrj;

/**
 * Stand-in for Mac OS X's MRJ toolkit: the application menu's Prefs item.
 */
public interface MRJPrefsHandler
{
	public void handlePrefs();
}
