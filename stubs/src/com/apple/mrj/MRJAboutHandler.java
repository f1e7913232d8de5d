package com.apple.mrj;

/**
 * Stand-in for Mac OS X's MRJ toolkit: the application menu's About item.
 */
public interface MRJAboutHandler
{
	public void handleAbout();
}
