/*
 * Static helpers build one-off visual effects at a given point and add them to the node the
 * resource cache holds under "map", with 500 as the second argument of addChild. Most of them
 * first check ServiceLocator.getSceneHost().isVisible() and create nothing when it is false;
 * playSnowEffect, playSpinEffect and playFireEffect skip that check. Each effect object is
 * configured through setters in place. The heart and spin effects also use private builders and
 * then run actions on the nodes they create.
 */
package com.garsanex.android.islandcn.dialogs;

import org.cocos2d.a.f.c;
import org.cocos2d.a.f.r;
import org.cocos2d.a.f.v;
import org.cocos2d.g.g;
import org.cocos2d.g.j;
import org.cocos2d.g.n;
import org.cocos2d.h.d;
import org.cocos2d.l.a_2;
import org.cocos2d.l.e;
import org.cocos2d.l.l;

import com.garsanex.android.islandcn.IsoTransform;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.util.RemoveSelfAction;

public class MapEffects
{
    public static void playStarsEffect(e point)
    {
		// When the scene host is not visible this returns without creating anything, so callers
		// need no check of their own.
		if(ServiceLocator.getSceneHost().isVisible())
		{
	        d starsEmitter = d.a(200);
	        starsEmitter.a(n.a().a("stars-grayscale.png"));
	        starsEmitter.setPosition(point);
	        starsEmitter.c(1);
	        starsEmitter.A(0.7f);
	        starsEmitter.l(0.4f);
	        starsEmitter.z(0.5f);
	        starsEmitter.b(e.a(0, 400));
	        starsEmitter.r(70);
	        starsEmitter.s(40);
	        starsEmitter.p(0.0f);
	        starsEmitter.q(90);
	        starsEmitter.n(0.0f);
	        starsEmitter.o(90);
	        starsEmitter.a(true);
	        starsEmitter.b(35.0f);
	        starsEmitter.c(40.0f);
	        
	        ServiceLocator.getResourceCache().getNode("map").addChild(starsEmitter, 500);
		}
    }
    
    public static void playSnowEffect(e point)
    {
        // Unlike the stars effect, this one is added even when the scene host is not visible.
        d bombEmitter = d.a(10);
        bombEmitter.b(true);
        bombEmitter.a(n.a().a("snow.png"));
        bombEmitter.setPosition(point);
        bombEmitter.c(1);
        bombEmitter.A(0.7f);
        bombEmitter.l(0.2f);
        bombEmitter.m(20);
        bombEmitter.z(0.5f);
        
        l col1 = new l(1, 1, 1, 1);
        l col2 = new l(0.1f, 0.1f, 0.1f, 0.1f);
        
        l col3 = new l(1, 1, 1, 0);
        l col4 = new l(0.1f, 0.1f, 0.1f, 0.1f);
        
        bombEmitter.a(col1);
        bombEmitter.b(col2);
        bombEmitter.c(col3);
        bombEmitter.d(col4);
        
        bombEmitter.a(true);
        ServiceLocator.getResourceCache().getNode("map").addChild(bombEmitter, 500);
    }
    
    /**
     * start sets the sign of the x offsets: true gives +140 and +60, false gives -140 and -60,
     * while the y offsets 150, 60 and 250 stay the same. The two hearts in playHeartsEffect
     * therefore get mirror-image point sets around pos, all passed with 0.6f to c.b.
     */
    private static org.cocos2d.a.f.c createMoveAction(e pos, boolean start)
    {
		a_2 motions = new a_2();
		motions.a = e.b(pos, e.a(0, 150));
		motions.b = e.b(pos, e.a(start ? 140 : -140, 60));
		motions.c = e.b(pos, e.a(start ? 60 : -60, 250));
		return c.b(0.6f, motions);
    }
    
    /**
     * The new object is added to the map node before it is returned, so the caller only has to
     * attach an action.
     */
    private static d createHeart(e pos)
    {

        d heartEmitter = d.a(50);
        heartEmitter.a(n.a().a("heartBig.png"));
        heartEmitter.setPosition(pos);        
        heartEmitter.c(1);
        heartEmitter.b(0);

        heartEmitter.A(2.0f);
        heartEmitter.l(0.2f);
        heartEmitter.z(0.6f);
        
        heartEmitter.b(e.a(0, 400));
        
        heartEmitter.r(20);
        heartEmitter.s(2);

        heartEmitter.p(0.0f);
        heartEmitter.q(0.0f);

        heartEmitter.n(0.0f);
        heartEmitter.o(0.0f);


        heartEmitter.j(90);
        heartEmitter.k(0);

        heartEmitter.m(83.33333f);


        l col1 = new l();
        l col2 = new l();
        col1.a = 0.5f;
        col1.b = 0.5f;
        col1.c = 0.5f;
        col1.d = 1.0f;            
        col2.a = 0.5f;
        col2.b = 0.5f;
        col2.c = 0.5f;
        col2.d = 0.5f;            
        heartEmitter.a(col1);
        heartEmitter.b(col2);

        l col3 = new l();
        l col4 = new l();
        col3.a = 0.0f;
        col3.b = 0.0f;
        col3.c = 0.0f;
        col3.d = 1.0f;            
        col4.a = 0.0f;
        col4.b = 0.0f;
        col4.c = 0.0f;
        col4.d = 0.0f;            
        heartEmitter.c(col3);
        heartEmitter.d(col4);

        heartEmitter.b(true);
        heartEmitter.a(true);
        heartEmitter.b(16.0f);
        heartEmitter.c(5.0f);

        heartEmitter.d(-1.0f);
                
        ServiceLocator.getResourceCache().getNode("map").addChild(heartEmitter, 500);
        return heartEmitter;

    }

    public static void playHeartsEffect(e pos)
    {
    	if(ServiceLocator.getSceneHost().isVisible())
		{
			// Two separate objects are created at the same pos; only the boolean given to
			// createMoveAction differs between them.
			d node = createHeart(pos);
			d node2 = createHeart(pos);
			node.runAction(MapEffects.createMoveAction(pos, true));
			node2.runAction(MapEffects.createMoveAction(pos, false));
		}
    }

    public static void playSparkEffect(e point, String spr)
    {
    	if(ServiceLocator.getSceneHost().isVisible())
		{
            d heartEmitter = d.a(50);
            // spr is the asset name looked up through n.a().a, so each caller picks the image.
            heartEmitter.a(n.a().a(spr));
            // The object is placed at point combined with e.a(0, 20), not at point itself.
            e pos = e.b(point, e.a(0, 20));
            heartEmitter.setPosition(pos);
            heartEmitter.c(1);
            heartEmitter.b(0);
    
            heartEmitter.A(0.5f);
            heartEmitter.l(0.2f);
            heartEmitter.z(0.05f);
            
            heartEmitter.b(e.a(0, 0));
            heartEmitter.r(140);
            heartEmitter.s(1);
    
            heartEmitter.p(0.0f);
            heartEmitter.q(0.0f);
    
            heartEmitter.n(0.0f);
            heartEmitter.o(0.0f);
    
    
            heartEmitter.j(360);
            heartEmitter.k(360);
    
            // 20/0.05f is 400.0f; the divisor repeats the 0.05f passed to z a few lines above.
            heartEmitter.m(20/0.05f);
    
    
            l col1 = new l();
            l col2 = new l();
            
            col1.a = 0.5f;
            col1.b = 0.5f;
            col1.c = 0.5f;
            col1.d = 1.0f;            
            col2.a = 0.5f;
            col2.b = 0.5f;
            col2.c = 0.5f;
            col2.d = 0.5f;            
            heartEmitter.a(col1);
            heartEmitter.b(col2);
    
            l col3 = new l();
            l col4 = new l();
            col3.a = 0.0f;
            col3.b = 0.0f;
            col3.c = 0.0f;
            col3.d = 1.0f;            
            col4.a = 0.0f;
            col4.b = 0.0f;
            col4.c = 0.0f;
            col4.d = 0.0f;            
            heartEmitter.c(col3);
            heartEmitter.d(col4);
    
            heartEmitter.b(true);
            heartEmitter.a(true);
            heartEmitter.b(25.0f);
            heartEmitter.c(10.0f);
    
            heartEmitter.d(-1.0f);
                    
            ServiceLocator.getResourceCache().getNode("map").addChild(heartEmitter, 500);
		}
    }
    
    /**
     * The string goes to j.c as the label text, so playSpinEffect's iconFile arrives here as text.
     * The label is added to node, not to the map, and reaches the map only through node.
     */
    private static j   createLabel(e point, String text, g node)
    {
        j label = j.c(text);

        label.setPosition(point);
        label.setAnchorPoint(0.43f, 0.12f);
        node.addChild(label);
        
        return label;
    }
    
    /**
     * duration goes to the r.a step and del to org.cocos2d.a.f.g.d; both are handed to v.a in that
     * order.
     */
    private static v createRotateMove(float rot, float duration, float del)
    {
		org.cocos2d.a.f.g move_rot2 = r.a(duration, rot);
		return v.a(move_rot2, org.cocos2d.a.f.g.d(del));
    }
    
    /**
     * Four labels share one parent and get angles 65, -65, 45 and -45 with the same timing:
     * startDelay is each rotation's duration and endDelay its trailing delay.
     */
    public static void playSpinEffect(e point, String iconFile, float startDelay, float endDelay)
    {
    	g node = g.node();

    	j label = createLabel(point, iconFile, node);
        label.runAction(createRotateMove(65, startDelay, endDelay));
    	
    	j label2 = createLabel(point, iconFile, node);
        label2.runAction(createRotateMove(-65, startDelay, endDelay));

        j label3 = createLabel(point, iconFile, node);
        label3.runAction(createRotateMove(45, startDelay, endDelay));
                
        j label4 = createLabel(point, iconFile, node);
        label4.runAction(createRotateMove(-45, startDelay, endDelay));
                
        // The parent waits startDelay + endDelay, the same total as each label's two steps (0.5
        // and 1.0 give 1.5), before the action from RemoveSelfAction.create() runs on it.
        org.cocos2d.a.f.g delay = org.cocos2d.a.f.e.d(startDelay + endDelay);
        node.runAction(v.a(delay, RemoveSelfAction.create()));        
        ServiceLocator.getResourceCache().getNode("map").addChild(node, 500);
    	
    }

    public static void playBurstEffect(e point, String iconFile, int coinCount)
    {
    	if(ServiceLocator.getSceneHost().isVisible())
		{
	        // coinCount goes straight to the org.cocos2d.h.n constructor and is not checked here
	        // for zero or negative values.
	        org.cocos2d.h.l emitter=new org.cocos2d.h.n(coinCount);
	
	        emitter.a(n.a().a(iconFile));
	        emitter.setPosition(point);
	
	        emitter.c(2);
	
	        emitter.z(0.2f);
	
	        emitter.b(e.a(0, 150));
	        emitter.j(90);
	        emitter.k(360);
	
	        emitter.r(175);
	        emitter.s(20);
	
	        emitter.p(-300);
	        emitter.q(0);
	
	        emitter.n(0);
	        emitter.o(0);
	
	        emitter.A(1.0f);
	        emitter.l(1); 
	
	        emitter.f(0);
	        emitter.g(0);
	
	        emitter.h(0);
	        emitter.i(0);
	
	        l col1 = new l(0.7f, 0.7f, 0.7f, 1);
	        l col2 = new l(0.1f,0.1f, 0.1f, 1);
	        emitter.a(col1);
	        emitter.b(col2);
	        
	        l col3 = new l(0.1f, 0.1f, 0.1f, 0.2f);
	        l col4 = new l(0.1f,0.1f, 0.1f, 0.2f);
	        emitter.c(col3);
	        emitter.c(col4);
	
	        emitter.b(20.0f);
	        emitter.c(10.0f);
	        emitter.d(-1.0f);
	
	        // The ratio is taken from e() and h() read back from emitter after every setter above
	        // has been called, so moving this line earlier may change the values it uses.
	        emitter.m(emitter.e() / emitter.h());
	        
	        emitter.b(true);
	        emitter.a(true);
	        
	        ServiceLocator.getResourceCache().getNode("map").addChild(emitter, 500);
		}
    }

    public static void playCloudEffect(int x, int y)
    {
    	if(ServiceLocator.getSceneHost().isVisible())
		{
			org.cocos2d.utils.c.c<e> pool = org.cocos2d.l.a.c.a().b();
			
	        // Two objects come from the pool: objOffset holds x and y, and p receives the output
	        // of IsoTransform.toIso.
	        e objOffset = pool.c();
	        objOffset.b(x,y);
	        
			e p = pool.c();
			IsoTransform.toIso(objOffset, p);
			// px and py are copied out before both objects go back through pool.a, so nothing
			// below reads a pooled object.
			float px = p.a;
			float py = p.b;
			pool.a(p);
			pool.a(objOffset);
			
			org.cocos2d.h.n emitter=new org.cocos2d.h.n(5);	
			emitter.a(n.a().a("part_cloud2.png"));       
			// The converted coordinates are shifted by 15 and 8; e.g. toIso giving (100, 40)
			// places the emitter at (115, 48).
			emitter.setPosition(15 + px, 8 + py);        
	        emitter.c(1);        
	        emitter.A(0.75f);
	        emitter.l(0.25f);
	        emitter.m(10);
	        emitter.z(1.3f);	
	        
	        emitter.b(e.a(0, -10));
	        emitter.j(90);
	        emitter.k(60);
	
	        emitter.r(6);
	        emitter.s(2.5f);
	
	        emitter.p(25);
	        emitter.q(0);
	        
	        emitter.a(e.c(10,5));
	
	        l col1 = new l(0.7f, 0.65f, 0.6f, 0.8f);
	        l col2 = new l(0.05f, 0.05f, 0.05f, 0.05f);
	        
	        l col3 = new l(0.6f, 0.6f, 0.6f, 0.5f);
	        l col4 = new l(0.05f, 0.05f, 0.05f, 0);
	        
	        emitter.a(col1);
	        emitter.b(col2);
	        emitter.c(col3);
	        emitter.d(col4);
	
	        emitter.b(30.0f);
	        emitter.c(1.0f);
	        emitter.d(25.0f);
	        emitter.e(1.0f);
	
	        emitter.b(false);
	        emitter.a(true);
	               
	        ServiceLocator.getResourceCache().getNode("map").addChild(emitter, 500);
		}
    }
    
    public static void playFireEffect(e point)
    {    
        // Not gated by visibility, and built through org.cocos2d.h.k.a with 200 rather than
        // through d.a.
        org.cocos2d.h.l emitter = org.cocos2d.h.k.a(200);
        emitter.a(true);
        emitter.z(1.0f);
        emitter.a(n.a().a("fire.png"));
        emitter.c(1);
        // Starts 200 away from point on both axes; point itself is then passed with 1f to the
        // action from org.cocos2d.a.f.m.b.
        emitter.setPosition((float)point.a + 200, (float)point.b + 200);
        
        emitter.runAction(org.cocos2d.a.f.m.b(1f, point));
        
        ServiceLocator.getResourceCache().getNode("map").addChild(emitter, 500);
    	
    }
}
