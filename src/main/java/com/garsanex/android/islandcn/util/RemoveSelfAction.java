/*
 * Action that calls removeSelf on its field a right after super.a(target). d returns a fresh copy,
 * and c throws UnsupportedOperationException.
 */
package com.garsanex.android.islandcn.util;

public class RemoveSelfAction extends org.cocos2d.a.e.f
{
	@Override
	public org.cocos2d.a.e.f d()
	{
		return copy();
	}
	
	public static RemoveSelfAction create()
	{
		return new RemoveSelfAction();
	}
	
	public RemoveSelfAction copy()
	{
		return new RemoveSelfAction();
	}

	@Override
	public void a(org.cocos2d.g.g target)
	{
		super.a(target);

		a.removeSelf();
	} 
	
	@Override
	public org.cocos2d.a.a.b c()
	{
		throw new UnsupportedOperationException();
	}
	
}
