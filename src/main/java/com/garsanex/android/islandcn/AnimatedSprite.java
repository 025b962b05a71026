/*
 * Sprite that joins the given batch and, on each update, cycles through its animation's frames,
 * moving on once the elapsed dt uses up the current frame's time.
 */
package com.garsanex.android.islandcn;

import java.util.ArrayList;

import org.cocos2d.g.j;
import org.cocos2d.g.k;
import org.cocos2d.g.m;

public class AnimatedSprite extends j
{
	org.cocos2d.g.a_2 animation;
	float frameTimeLeft;
	int frameIndex;
	
	public AnimatedSprite(m batch)
	{
		super();
		this.a(batch);
		batch.addChild(this);
	}
	
	public void setAnimation(org.cocos2d.g.a_2 a)
	{
		animation = a;
		// Zero time left and index -1 make the next update switch straight to frame 0.
		frameTimeLeft = 0;
		frameIndex = -1;
	}
	
	public void update(float dt)
	{
		if (animation != null)
		{
	 		ArrayList<k> frames = animation.c();
			frameTimeLeft -= dt;
			if (frameTimeLeft < 0)
			{
				frameIndex++;
				frameIndex %= frames.size();
				frameTimeLeft += animation.b();
				k frame = frames.get(frameIndex);
				this.setContentSize(frame.c().b);
				c(frame);
			}
			
		}
		
	}

}
