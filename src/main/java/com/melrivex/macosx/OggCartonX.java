/*
 * Routes the Mac About, Preferences and Quit menu handlers to a CartonInterface: setCarton stores
 * the target, then registers this object.
 */
package com.melrivex.macosx;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJPrefsHandler;
import com.apple.mrj.MRJQuitHandler;

import java.awt.Toolkit;

public class OggCartonX implements OSXInterface, MRJAboutHandler, MRJQuitHandler, MRJPrefsHandler
{
	/**
	 * Stays null until setCarton runs, and each handler dereferences it.
	 */
	CartonInterface carton;
	
	public void setCarton(CartonInterface inCarton)
	{
		carton = inCarton;
	
		// Make sure the AWT toolkit is loaded before the handlers are registered
		Toolkit.getDefaultToolkit();
	
		MRJApplicationUtils.registerAboutHandler(this);
		MRJApplicationUtils.registerQuitHandler(this);
		MRJApplicationUtils.registerPrefsHandler(this);
	}
	
	public void handleAbout()
	{
		carton.showAbout();
	}
	
	public void handlePrefs()
	{
		carton.showConfig();
	}
	
	public void handleQuit()
	{
		// Passes null as the event, so windowClosing must not read it.
		carton.windowClosing(null);		
	}

}
