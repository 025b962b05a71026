/*
 * Models a building that is finished in a sequence of stages, each stage listing resource names
 * and amounts read from the "stage_resources" property. currentStage counts from 0 up to
 * stageCount. onStageReached spends the current stage's resources and calls advanceStage, which
 * posts an update notification and calls onComplete when the last stage is passed. Until
 * currentStage equals stageCount, the variant name gets a "_stage" suffix, the building can't be
 * moved, and its destroy experience, energy and staff figures are 0. Saving and loading keep the
 * stage and the badge flags, and loading rebuilds the badge in one of two forms.
 */
package com.garsanex.android.islandcn.buildings;

import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.islandcn.BuildPlacementLayer;
import com.garsanex.android.islandcn.building.ActionListener;
import com.garsanex.android.islandcn.building.Badge;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.a.a.d;
import org.cocos2d.a.f.u;
import org.cocos2d.a.f.v;
import org.cocos2d.l.e;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiStageBuilding extends Building
{
    /**
     * Holds one map per stage, read from properties after the superclass constructor has run. It
     * stays null when the property is absent, which leaves stageCount at 0, so the building counts
     * as complete from the start.
     */
    public ArrayList<Object>            stageResources = null;
    public int                          stageCount;
    protected int                       currentStage;
    protected Badge                     badgeSprite;
    protected e                         badgeOffset = e.b();
    private boolean                     hasBadge = false;
    public boolean                      badgeClicked = false;


    public MultiStageBuilding( CityMap map, String placeString )
    {
        super( map, placeString );

        stageResources = loadStageResources();
        if( stageResources != null )
            stageCount = stageResources.size();
    }

    @Override
    public boolean isMovable()
    {
        // The building is movable only once every stage is done; with 3 stages, stages 0 to 2 keep
        // it fixed and stage 3 frees it.
        return currentStage == stageCount;
    }

    /**
     * The window calls this once every resource of the current stage is held: they are used up
     * and the building moves on to its next stage.
     */
    public void onStageReached()
    {
        // The cast expects each stage entry to be a HashMap of resource name to amount. Every
        // amount is removed from the session resources before advanceStage runs; with currentStage
        // at 1, the second map is the one spent.
        HashMap<String, Object> resources = (HashMap<String, Object>)stageResources.get( currentStage );
        for( String name : resources.keySet() )
            ServiceLocator.getSessionInfo().getResources().removeResource( name, CommonUtils.toInt( resources.get( name ) ) );
        advanceStage();
    }


    public void onComplete()
    {
    }

    @Override
    public boolean isProducing()
    {
        return false;
    }

    @Override
    public boolean isBroken()
    {
        // The building counts as broken only after the last stage and only when state is 2, so an
        // unfinished building never reports broken.
        return getCurrentStage() >= stageCount && state == 2;
    }

    @Override
    public boolean isWaitingForWarehouse()
    {
        return true;
    }

    public int getCurrentStage()
    {
        return currentStage;
    }

    public void advanceStage()
    {
        // The guard keeps currentStage from passing stageCount, so a call after completion changes
        // nothing and posts no notification.
        if( currentStage < stageCount )
        {
            currentStage++;
            if( currentStage >= stageCount )
            {
                // onComplete runs once, on the step that reaches stageCount, and before the
                // notification is posted; with 2 stages it fires when currentStage goes from 1 to
                // 2.
                onComplete();
            }

            NotificationCenter.getInstance().postNotification( "NotifyMultistageBuildingUpdate",  currentStage, null );
            Log.v("MultiStageBuilding Stage:", String.valueOf(currentStage));
        }
    }

    @Override
    public HashMap<String, Object> toSaveMap()
    {
        HashMap<String, Object> res = super.toSaveMap();
        res.put( "mCurrentStage",           currentStage );
        res.put( "haveBadge",               hasBadge );
        res.put( "isBadgeClick",            badgeClicked);

        return res;
    }

    @Override
    public void loadFromMap( HashMap<String, Object> map )
    {
        // The stage is set before the superclass load, so any overridden method the superclass
        // calls during loading, such as getConstructingState, sees the saved stage and not 0. A
        // missing mCurrentStage key fails on unboxing.
        currentStage = (Integer)map.get( "mCurrentStage" );

        super.loadFromMap( map );
        // Badge state is restored only on the player's own map and only from saves that carry
        // haveBadge; otherwise hasBadge and badgeClicked keep their false defaults.
        if( !ServiceLocator.getGameController().isVisitingOther() && map.containsKey("haveBadge"))
        {
            hasBadge = (Boolean)map.get( "haveBadge");
            badgeClicked = (Boolean)map.get("isBadgeClick");

            // A clicked badge is rebuilt by showClickableBadge and an unclicked one by
            // getBaseCost, which also runs an action on the badge.
            if( hasBadge )
            {
                if( badgeClicked )
                    showClickableBadge();
                else
                    getBaseCost();
            }
        }
    }

    private String badgeIconName()
    {
        String iconFile;
        iconFile = "quest_badge_build.png";

        return iconFile;
    }

    @Override
    public String getPlace()
    {
        // Both the placement name and the base name follow the stage, so they change each time the
        // building advances.
        return getConstructingState();
    }

    @Override
    public String getBaseName()
    {
        return getConstructingState();
    }

    @Override
    public void restoreOldState()
    {
        // Rebuilds the badge after the superclass restore, using the same clicked/unclicked choice
        // as loadFromMap. A badge loadFromMap already made is removed first, not left on the map.
        super.restoreOldState();
        // removeBadge clears badgeClicked, so the value is kept before the call and put back after
        // it.
        boolean clicked = badgeClicked;
        removeBadge();
        badgeClicked = clicked;
        if( !badgeClicked )
            getBaseCost();
        else
            showClickableBadge();

    }

    @Override
    public int getScaledExp()
    {
        return 0;
    }

    @Override
    public int getDestroyExp()
    {
        // This and the next three overrides share one rule: the superclass value applies only once
        // currentStage reaches stageCount, and 0 is returned before that.
        return getCurrentStage() < stageCount ? 0 : super.getDestroyExp();
    }

    @Override
    public int getEnergyProduction()
    {
        return getCurrentStage() < stageCount ? 0 : super.getEnergyProduction();
    }

    @Override
    public int getEnergyUse()
    {
        return getCurrentStage() < stageCount ? 0 : super.getEnergyUse();
    }

    @Override
    public int getStaffUse()
    {
        return getCurrentStage() < stageCount ? 0 : super.getStaffUse();
    }

    public void showClickableBadge()
    {
        // Unlike getBaseCost, this click handler calls onUpdate only when BuildPlacementLayer
        // reports mode 0, and no action is run on the badge.
        badgeSprite = new Badge( badgeIconName() );
        badgeSprite.setListener( new ActionListener()
        {
            @Override
            public void onClick()
            {
                if( BuildPlacementLayer.getInstance().getMode() == 0 )
                {
                    onUpdate();
                }
            }

            @Override
            public void onShouldBeRemoved()
            {
            }
        });

        // The a component is the sprite's a plus half of each content size's a plus the offset.
        // The b component is the sprite's b plus its content size's b plus the offset.
        badgeSprite.setPosition( sprite.getPosition().a + sprite.getContentSizeRef().a / 2 + badgeSprite.getContentSizeRef().a / 2 + badgeOffset.a, sprite
                .getPosition().b + badgeOffset.b + sprite.getContentSizeRef().b );
        // The badge is registered in three places, the map node, the map layer's touchables and
        // the grid's tickers, and removeBadge undoes all three.
        ServiceLocator.getResourceCache().getNode("map").addChild( badgeSprite, 5 );
        grid.getMapLayer().addTouchable(badgeSprite, true);
        grid.addTicker(badgeSprite);
        hasBadge = true;
    }

    public void getBaseCost()
    {
        // Builds the same badge as showClickableBadge, but a click calls onUpdate in any placement
        // mode, and an action built from a two-step sequence is run on the badge.
        badgeSprite = new Badge(badgeIconName());
        badgeSprite.setListener(new ActionListener()
        {
            @Override
            public void onClick()
            {
                onUpdate();
            }

            @Override
            public void onShouldBeRemoved()
            {
            }
        });

        badgeSprite.setPosition(sprite.getPosition().a + sprite.getContentSizeRef().a / 2 + badgeSprite.getContentSizeRef().a / 2 + badgeOffset.a, sprite
                .getPosition().b + badgeOffset.b + sprite.getContentSizeRef().b);

        v seq = v.a(u.b(0.25f, 1.1f), u.b(0.25f, 0.9f));
        d act = d.a(seq);
        badgeSprite.runAction(act);

        ServiceLocator.getResourceCache().getNode("map").addChild(badgeSprite, 5);
        grid.getMapLayer().addTouchable(badgeSprite, true);
        grid.addTicker(badgeSprite);
        hasBadge = true;
    }

    public void removeBadge()
    {
        // With no badge the flags are still reset, so the call also clears hasBadge and
        // badgeClicked.
        if( badgeSprite != null )
        {
            badgeSprite.removeFromParentAndCleanup( true );
            grid.getMapLayer().removeTouchable(badgeSprite);
            grid.removeTicker(badgeSprite);
            badgeSprite = null;
        }

        hasBadge = false;
        badgeClicked = false;
    }

    public void getOrigPrice()
    {
        // The badge is removed before the switch to state 5, so no badge remains once the state
        // changes.
        removeBadge();
        super.setState(5);
    }

    public ArrayList<Object> loadStageResources()
    {
        return (ArrayList<Object>)properties.get( "stage_resources" );
    }

    public int getStageCount()
    {
        return stageCount;
    }

    @Override
    public String getConstructingState()
    {
        // With id "hut", 3 stages and currentStage 1 this gives "hut_stage1"; at stage 3 it gives
        // "hut".
        return currentStage == stageCount ? getId() : getId() + "_stage" + currentStage;
    }
}
