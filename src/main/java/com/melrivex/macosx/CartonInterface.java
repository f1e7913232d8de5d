/*
 * Callbacks the application exposes for about, settings and window-closing actions.
 */
package com.melrivex.macosx;

import java.awt.event.WindowEvent;

public interface CartonInterface
{
	public void showAbout();
	
	public void showConfig();
	
	public void windowClosing(WindowEvent e);
}
