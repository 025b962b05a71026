/*
 * Configures a snow particle emitter entirely in its constructor, using fixed values, the
 * "snow.png" texture and a position tied to winSize. Both create(i) and the protected no-argument
 * constructor, which passes 500, go through the int constructor.
 */
package com.garsanex.android.islandcn.particles;

import org.cocos2d.h.l;
import org.cocos2d.h.n;
import org.cocos2d.l.e;
import org.cocos2d.l.g;

public class SnowEmitter extends n {
	
	public static l create(int i){
		return new SnowEmitter(i);
	}
	
	protected SnowEmitter(){		
		this(500);	
	}
	
	protected SnowEmitter(int i){
		super(i);
		
		b_4 = -1;
		
		b(0);

		b(e.c(0.0f, -1.0f));

		r(5.0f);

		s(1.0f);

		p(0.0f);
		q(1.0f);
		n(0.0f);
		o(1.0f);

		g winSize = org.cocos2d.g.c.g().h();
		// The emitter is centred horizontally and placed 10 above winSize.b; for example, a
		// winSize of 800 by 480 gives (400, 490).
		setPosition(e.c(winSize.a/2.0f, winSize.b + 10));
		
		n_4 = e.c(winSize.a/2.0f, 0.0f);
		o = -90;
		p = 5;
		s = 45;
		t = 15;
		
		b(10.0f);
		
		c(5.0f);
		d(-1.0f);
		
		this.E = 10.0f;

		u.a = 1.0f;
		u.b = 1.0f;
		u.c = 1.0f;
		u.d = 1.0f;

		v.a = 0.0f;
		v.b = 0.0f;
		v.c = 0.0f;
		v.d = 0.0f;

		w.a = 1.0f;
		w.b = 1.0f;
		w.c = 1.0f;
		w.d = 0.0f;
	
		x.a = 0f;
		x.b = 0f;
		x.c = 0f;
		x.d = 0f;

		a(org.cocos2d.g.n.a().a("snow.png"));
		b(false);
	}
}
