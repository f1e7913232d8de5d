package com.apple.mrj;

/**
 * Stand-in for Mac OS X's MRJ toolkit, which exists only on a Mac. It keeps the handlers that the
 * program registers; on a Mac the application menu would call them.
 */
public class MRJApplicationUtils
{
	public static MRJAboutHandler aboutHandler;
	public static MRJQuitHandler quitHandler;
	public static MRJPrefsHandler prefsHandler;

	public static void registerAboutHandler(MRJAboutHandler handler)
	{
		aboutHandler = handler;
	}

	public static void registerQuitHandler(MRJQuitHandler handler)
	{
		quitHandler = handler;
	}

	public static void registerPrefsHandler(MRJPrefsHandler handler)
	{
		prefsHandler = handler;
	}
}
