package com.apple.mrj;

/**
 * Stand-in for Mac OS X's MRJ toolkit: the application menu's Quit item.
 */
public interface MRJQuitHandler
{
	public void handleQuit();
}
