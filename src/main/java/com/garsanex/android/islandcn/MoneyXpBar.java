/*
 * Builds an on-screen bar from two root nodes pinned to the window's top-left and top-right
 * corners and scaled by display density, then keeps its text in step with session data. Own-island
 * mode adds an XP fill sprite and two fraction labels; friend mode instead shows an avatar, a
 * likes value, the friend's public name squeezed to fit, and the friend's level. a(float) polls
 * ServiceLocator and rewrites a label only when its value differs from a cached last* field.
 * onEnter schedules this object at a 1.0f interval and onExit unschedules it; addActionButton
 * lazily adds a layer of tag-addressed buttons.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.common.CommonUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garsanex.android.common.Callback;
import com.garsanex.android.islandcn.dialogs.BankNavigator;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.e.b;
import org.cocos2d.f.f;
import org.cocos2d.g.c;
import org.cocos2d.g.d;
import org.cocos2d.g.e;
import org.cocos2d.g.g;
import org.cocos2d.g.j;

// 客户端界面: 显示 Money, XP 等动态信息。
public class MoneyXpBar extends b implements org.cocos2d.a.f_2 {
	
	/**
	 * Background holder for the XP bar; the fill sprite, XP, level and fraction labels take their
	 * positions from its position once, in the constructor, so moving it later does not move them.
	 */
	private org.cocos2d.f.a_2 xpBarSprite;
	private org.cocos2d.f.f menuItem = null;

	private org.cocos2d.opengl.a_2 moneyLabel;
	private e piastreLabel;

	private d bonusLabel;
	private d xpLabel;
	private d rankLabel;
	private j xpFillSprite;
	
	private org.cocos2d.f.a_2 extraLayer;
	/**
	 * Tag handed to the next button from addActionButton; it starts at 0 and only grows, so a
	 * removed button's tag is never handed out again.
	 */
	private int nextTagId;
	d levelFractionLabel;
	d pointFractionLabel;

	private g friendRankNode;

	private g rightRoot;
	private boolean ownIsland;
	
	/**
	 * Last values written to the labels; the constructor sets each to -1 so the first refresh
	 * differs from them and writes every label, unless a source really returns -1.
	 */
	private long lastXp;
	private int lastLevel;
	private long lastMoney;
	private long lastBucks;
	private int lastMaxXp;
	private int lastCurXp;
	private int lastBonusMax;
	private int lastBonusCurrent;
	/**
	 * Frame and full width taken from a separate xp_fill.png instance at construction; later
	 * refreshes scale this width by level progress.
	 */
	private org.cocos2d.l.f xpFillFrame;
	private float xpFillWidth;

	/**
	 * own selects the own-island layout; otherwise the friend id comes from getSaveName() and exp,
	 * avatar, likes and name come from the social service.
	 */
	public MoneyXpBar(boolean own) {
		org.cocos2d.l.g winSize = c.g().h();
		float contentScaleFactor = c.g().b().getResources().getDisplayMetrics().density;

		g leftRoot = g.node();
		leftRoot.setAnchorPoint(0.0f, 1.0f);
		leftRoot.setPosition(0.0f, winSize.b);
		leftRoot.setScale(contentScaleFactor);
		addChild(leftRoot);
		
		rightRoot = g.node();
		rightRoot.setAnchorPoint(1.0f, 1.0f);
		rightRoot.setPosition(winSize.a, winSize.b);
		rightRoot.setScale(contentScaleFactor);
		addChild(rightRoot);
		
		ownIsland = own;
				
		// bucks
		j moneyTemp;
		moneyTemp = j.a("money_bucks.png", true);
		moneyTemp.setPosition(10, -17);
		leftRoot.addChild(moneyTemp);
		
		org.cocos2d.opengl.a_2 moneyValueLabel = org.cocos2d.opengl.a_2.a(" ", "digit_atlas_03.fnt");
		moneyValueLabel.setScale(0.75f);
		moneyValueLabel.setAnchorPoint(0, 0.5f);
		moneyValueLabel.setPosition(20, -17);
		leftRoot.addChild(moneyValueLabel);
		moneyLabel = moneyValueLabel;
		
		// money
		moneyTemp = j.a("money_piastre.png", true);
		moneyTemp.setPosition(120, -17);
		leftRoot.addChild(moneyTemp);

		e piastreValueLabel = e.a(" ", "digits_atlas.png", 15, 20, (char)48);
		piastreValueLabel.setScale(0.75f);
		piastreValueLabel.setAnchorPoint(0, 0.0f);
		piastreValueLabel.setPosition(135, -24);
		leftRoot.addChild(piastreValueLabel);
		piastreLabel = piastreValueLabel;
		

		// xp bars background
		xpBarSprite = org.cocos2d.f.a_2.a();
		xpBarSprite.setPosition(-40, -5);
		xpBarSprite.setAnchorPoint(0, 0);
		rightRoot.addChild(xpBarSprite);
	
		org.cocos2d.f.a_2 layer = org.cocos2d.f.a_2.a();
		layer.setPosition(0, 0);
		layer.setAnchorPoint(0, 0);
		leftRoot.addChild(layer);
		
		{
			j spriteNormal = j.a("money_add.png", true);
			j spriteSelected = j.a("money_add.png", true);
			 
			f menuItem;
			menuItem = f.a(spriteNormal, spriteSelected, new Callback() {
				@Override
				public void invoke(Object arg) {
					onAddMoneyClicked(arg);
				}
			}, "invoke");
			menuItem.setTag(1);
			menuItem.setAnchorPoint(0.f, 0.5f);
			menuItem.a_(100500);
			menuItem.setPosition(185, -17);
			layer.addChild(menuItem);
		}
		
		if (!own) {
			String avatarName = "friendIslandAvatar.png";
			
			j avatarSprite = j.c(avatarName);
			avatarSprite.setAnchorPoint(org.cocos2d.l.e.a(0, 1));
			avatarSprite.setPosition(org.cocos2d.l.e.a(5.0f, -40.0f));
			leftRoot.addChild(avatarSprite);
			
			String friendId = ServiceLocator.getGameController().getSaveName();
			String points = CommonUtils.formatNumber(ServiceLocator.getSocialService().getExp(friendId));
		
			d label = d.a(points, "fonts/ARLRDBD.TTF", 12.0f);
			label.setAnchorPoint(org.cocos2d.l.e.a(0.5f, 0));
			label.setPosition(org.cocos2d.l.e.a(45, 7));
			label.a(org.cocos2d.l.j.a(115, 54, 0));
			avatarSprite.addChild(label);
			
			
		    String rawId = ServiceLocator.getSocialService().getAvatarId(friendId);
		    // The id is parsed only to skip 0; a non-numeric id raises NumberFormatException,
		    // which is swallowed, so no face is drawn. The face is scaled to 77 across: a content
		    // width of 154 gives a scale of 0.5.
		    if (rawId != null) {
		    	try {
		    		int faceId = Integer.parseInt(rawId);
		    		if (faceId != 0) {
		    			faceId = WindowUtils.getFaceIcon(rawId);
		    			Bitmap bmp = BitmapFactory.decodeResource(c.g().b().getResources(), faceId);
		    			j newSprite = j.a(bmp, "avatar_"+rawId);
		    			newSprite.setScale(77 / newSprite.getContentSize().a);
		    			newSprite.setAnchorPoint(org.cocos2d.l.e.b());
		    			newSprite.setPosition(org.cocos2d.l.e.a(8, 32));
		    			avatarSprite.addChild(newSprite);
		    		}
		    	} catch (NumberFormatException e) {
		    	}
		    }			
		}
		
		j spriteForUIButton1, spriteForUIButton2;
		if (own) {
			spriteForUIButton1 = j.c("xp_bars.png");
			spriteForUIButton2 = j.c("xp_bars.png");
		} else {
			spriteForUIButton1 = j.c("xp_bars_friend.png");
			spriteForUIButton2 = j.c("xp_bars_friend.png");
		}
		org.cocos2d.f.b xpBarMenuItem;
		xpBarMenuItem = f.a(spriteForUIButton1, spriteForUIButton2, new Callback() {
			@Override
			public void invoke(Object arg) {
				onInfoClicked(arg);
			}
		}, "invoke");
		xpBarMenuItem.setAnchorPoint(1.0f, 1.0f);
		xpBarMenuItem.a(own);
		
		xpBarSprite.addChild(xpBarMenuItem);
		
		// rankLabel and friendRankNode exist only in friend mode, so updateRankLabel must not be
		// called for an own island.
		if (!own) {
			rankLabel = d.a(" ", "fonts/ARLRDBD.TTF", 14.0f);
			rankLabel.setAnchorPoint(0, 0);
			rankLabel.setPosition(org.cocos2d.l.e.a(xpBarSprite.getPosition().a - 20, xpBarSprite.getPosition().b - 23));
			friendRankNode = g.node();
			friendRankNode.addChild(rankLabel);
			
			String friendId = ServiceLocator.getGameController().getSaveName();
			updateRankLabel(ServiceLocator.getSocialService().getLikes(friendId));		
			xpBarMenuItem.addChild(friendRankNode);			
		}
		
		// Only an own island gets the fill sprite and the two fraction labels, and a(float)
		// touches them only when ownIsland is true.
		if (own) {
			// xp bar fill
			spriteForUIButton1 = j.c("xp_fill.png");
			spriteForUIButton1.setPosition(xpBarSprite.getPosition().a - 206, xpBarSprite.getPosition().b - 23);
			spriteForUIButton1.setAnchorPoint(0, 0);
			rightRoot.addChild(spriteForUIButton1);
			xpFillSprite = spriteForUIButton1;
		}

		// xpLabel shows XP text on an own island but the friend's name otherwise; bonusLabel shows
		// a level in both modes.
		d label = d.a(" ", "fonts/ARLRDBD.TTF", 12);
		label.setPosition(xpBarSprite.getPosition().a - 157, xpBarSprite.getPosition().b - 15);
		rightRoot.addChild(label);
		xpLabel = label;
			
		label = d.a(" ",  "fonts/ARLRDBD.TTF", 17);
		label.a(org.cocos2d.l.j.a(255, 234, 117));
		label.setPosition(xpBarSprite.getPosition().a - 98, xpBarSprite.getPosition().b - 15);
		rightRoot.addChild(label);
		bonusLabel = label;


		if (own) {
			// level fraction
			label = d.a(" ", "fonts/ARLRDBD.TTF", 10);
			label.a(org.cocos2d.l.j.a(255, 234, 117));
			label.setAnchorPoint(1.0f, 0.0f);
			label.setPosition(xpBarSprite.getPosition().a - 20, xpBarSprite.getPosition().b - 23);
			rightRoot.addChild(label);
			levelFractionLabel = label;
		}
		
		if (own) {
			// point fraction
			label = d.a(" ", "fonts/ARLRDBD.TTF", 10);
			label.a(org.cocos2d.l.j.a(255, 234, 117));
			label.setAnchorPoint(1.0f, 0);
			label.setPosition(xpBarSprite.getPosition().a - 32, xpBarSprite.getPosition().b - 43);
			rightRoot.addChild(label);
			pointFractionLabel = label;
		}
		
		lastXp = -1;
		lastLevel = -1;
		lastMoney = -1;
		lastBucks = -1;
		lastMaxXp = -1;
		lastCurXp = -1;
		lastBonusMax = -1;
		lastBonusCurrent = -1;
		
		// This local shadows the field of the same name; it is used only to read the full-size
		// frame, while the field sprite in rightRoot is the one whose frame is later changed.
		j xpFillSprite = j.c("xp_fill.png");
		xpFillFrame = xpFillSprite.k();
		xpFillWidth = xpFillFrame.b.a;
		
		if (!own) {
			String friendId = ServiceLocator.getGameController().getSaveName();
			String name = ServiceLocator.getSocialService().getPublicName(friendId);
			if (name != null) {
				// The name is first cut to 20 characters; then, while the rendered width exceeds
				// 120, each pass drops one visible character and keeps "...": a 25-character name
				// becomes 17 characters plus "...", then 16 plus "...". A short name gets "..." in
				// place of its last character on the first pass.
				String condensed = ellipsize(name, 20);
				xpLabel.a(condensed);
				double width = xpLabel.o().j().a;
				int count = 0;
				while (width > 120) {
					String tail = condensed.substring(condensed.length() - 3, condensed.length());
					if (tail.equals("...")) {
						condensed = condensed.substring(0, condensed.length() - 3);
						condensed = condensed.substring(0, condensed.length() - 1);
						condensed += "...";
						xpLabel.a(condensed);
						width = xpLabel.o().j().a;
					} else {
						condensed = condensed.substring(0, condensed.length() - 1);
						condensed += "...";
						xpLabel.a(condensed);
						width = xpLabel.o().j().a;
					}
					// On the 21st pass the constructor returns, which skips the friend level text
					// and the initial a(0.0f) call.
					if (++count > 20)
						return;
				}			
			}
		    
			long friendXp = ServiceLocator.getSocialService().getExp(friendId);
			bonusLabel.a("" + ServiceLocator.getSessionInfo().getLevelForExp(friendXp));
		}
		
		// One refresh now fills the labels without waiting for the schedule set in onEnter.
		a(0.0f);
	}
	
	
	private void createExtraLayer()
	{
		extraLayer = org.cocos2d.f.a_2.a();
		extraLayer.setPosition(0, 0);
		extraLayer.setAnchorPoint(0, 0);
		rightRoot.addChild(extraLayer);
	}
	
	
	public static interface ActionCallback
	{
		public void run();
	}
	
	
	/**
	 * Creates the extra layer on first use, tags the new button with nextTagId and stores cb as
	 * its user data for onActionButtonClicked to read back. The returned tag is the handle for
	 * removeActionButton and getActionButton: the first call returns 0, the second 1.
	 */
	public int addActionButton(String fileNormal, String fileSelected, org.cocos2d.l.e position, final ActionCallback cb)
	{
		if (extraLayer == null)
			createExtraLayer();
		
		j spriteNormal = j.c(fileNormal);
		j spriteSelected = j.c(fileSelected);
		
		f menuItem = f.a(spriteNormal, spriteSelected, new Callback() {
			@Override
			public void invoke(Object arg) {
				onActionButtonClicked(arg);
			}
		}, "invoke");
		menuItem.setPosition(position);
		menuItem.setTag(nextTagId);
		extraLayer.addChild(menuItem);
		
		menuItem.setUserData(cb);
		
		return nextTagId++;
	}
	
	
	public void removeActionButton(int tag)
	{
		// Before any button is added there is no extra layer, so removal does nothing and
		// getActionButton returns null.
		if (extraLayer != null) {
			extraLayer.removeChildByTag(tag, true);
		}
	}
	
	
	public org.cocos2d.f.b getActionButton(int tag)
	{
		if (extraLayer != null) {
			return (org.cocos2d.f.b)extraLayer.getChildByTag(tag);
		}
		return null;
	}

	
	/**
	 * Names up to size characters pass through; longer ones keep size - 3 characters plus "...",
	 * so size 20 turns a 25-character name into 17 characters and "...". size must be at least 3.
	 */
	public String ellipsize(String name, int size) {
		if (name.length() <= size)
			return name;
		return name.substring(0, size - 3) + "...";
	}

	
	public void updateRankLabel(int newRank) {
		// %1$3d right-aligns the number in at least three columns: 7 gives "  7", while 1234 stays
		// "1234". The node then goes to xpBarSprite's x plus 250 (210 with the constructor's
		// position) and y 34.
		String rankText = String.format("%1$3d", newRank);
		rankLabel.a(rankText);
		friendRankNode.setPosition(org.cocos2d.l.e.a(xpBarSprite.getPosition().a + 250.0f, 34.0f));
	}

	
	public void onInfoClicked(Object sender) {
		// Clicks do nothing until the tutorial is completed; after that a click sound plays and
		// the game controller is paused.
		if (Tutorial.getInstance().isCompleted()) {
			SoundPlayer.play(R.raw.mouse_click);
			ServiceLocator.getGameController().pause();
		}
	}

	
	public void onActionButtonClicked(Object sender) {
		// sender is the clicked item; its user data is the ActionCallback stored by
		// addActionButton, and a null one is skipped.
		g item = (g)sender;
		ActionCallback cb = (ActionCallback)item.getUserData();
		if (cb != null)
			cb.run();
	}

	
	public void onAddMoneyClicked(Object sender) {
		if (Tutorial.getInstance().isCompleted()) {
			SoundPlayer.play(R.raw.mouse_click);
			BankNavigator.open();
		}
	}
	
	
	@Override
	public void a(float dt)
	{
		long xp = ServiceLocator.getSessionInfo().getExp();
		int level = ServiceLocator.getSessionInfo().getLevel();
		long money = 0;
		// Without a counter source, money reads and shows as 0.
		if (ServiceLocator.getCounterSource() != null)
			money = ServiceLocator.getCounterSource().getAmount();
		long bucks = ServiceLocator.getSessionInfo().getMoney2();
		
		if (money != lastMoney) {
			String monsStr = CommonUtils.formatNumberSpaced(money);
			moneyLabel.a((CharSequence) monsStr);
			
			lastMoney = money;
		}
		
		if (bucks != lastBucks) {
			String bucksString = bucks + "";
			piastreLabel.a(bucksString);
	
			lastBucks = bucks;
		}
		
		if (!ServiceLocator.getGameController().isLoading()) {
			if (ownIsland) {
				if (xp != lastXp) {
					// Fill width is progress times full width: progress 0.25 with a full width of
					// 200 gives 50. The text reads like "1500 XP".
					float xpFraction = ServiceLocator.getSessionInfo().getLevelProgress(); 
					xpFillFrame.b.a = xpFraction * xpFillWidth;
					xpFillSprite.a(xpFillFrame);
					String xpText = ""+"" + xp + " XP";
					xpLabel.a(xpText);
					lastXp = xp;
				}
				
				if (level != lastLevel) {
					String levelStr = "" + level;
					bonusLabel.a(levelStr);
					lastLevel = level;
				}
				
				// Staff counts appear as used/total, e.g. "3/10"; without a counter source both
				// stay 0 and the label shows "0/0".
				int maxXp = 0, curXp = 0;
				if (ServiceLocator.getCounterSource() != null) {
					maxXp = ServiceLocator.getCounterSource().getTotalStaff();
					curXp = ServiceLocator.getCounterSource().getUsedStaff();
				}
				if (maxXp != lastMaxXp || curXp != lastCurXp) {
					String levelFrac = curXp +"/" + maxXp;
					levelFractionLabel.a(levelFrac);
					
					lastMaxXp = maxXp;
					lastCurXp = curXp;					
				}
			}
			
			if (ownIsland) {
				// Energy appears as used/limit, with the same 0/0 fallback when there is no
				// counter source.
				int maxBonus = 0, curBonus = 0;
				if (ServiceLocator.getCounterSource() != null) {
					maxBonus = ServiceLocator.getCounterSource().getEnergyLimit();
					curBonus = ServiceLocator.getCounterSource().getEnergyUsed();
				}
				if (maxBonus != lastBonusMax || curBonus != lastBonusCurrent) {
					String bonusFrac = curBonus + "/" + maxBonus;
					pointFractionLabel.a(bonusFrac);
					
					lastBonusMax = maxBonus;
					lastBonusCurrent = curBonus;
				}
			}
			
		}
	}
	
	
    @Override
    public void onExit() {
    	super.onExit();
    	
        // Pairs with the schedule call in onEnter, so this object is no longer registered once it
        // leaves.
        unschedule(this);
    }
	
	
	@Override
	public void onEnter() {
		super.onEnter();
		schedule(this, 1.0f);
	}
}
