/*
 * Gives a platform adapter the callback object that events are forwarded to.
 */
package com.melrivex.macosx;

public interface OSXInterface
{
	public void setCarton(CartonInterface inCarton);	
}
