/*
 * Runs a timed event building that hands out presents until a fixed cooldown after the event start
 * has passed, and then turns inactive. nextPresentTime is kept in seconds and compared with
 * System.currentTimeMillis()/1000, while eventStartTime is kept in milliseconds and divided by
 * 1000 wherever it is used. updateState and loadFromMap call updatePresentState, which marks a
 * present ready and shows a badge. Tapping the badge leads to onUpdate and then collectPresent,
 * which grants rewards, experience and an effect and then schedules the next present or ends them.
 * refreshLabel switches the sprite variant between the active and inactive names returned by
 * currentStateName.
 */
package com.garsanex.android.islandcn.buildings;

import android.widget.LinearLayout;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.BuildPlacementLayer;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.bonus.RewardTable;
import com.garsanex.android.islandcn.building.ActionListener;
import com.garsanex.android.islandcn.building.Badge;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.dialogs.MapEffects;
import com.garsanex.android.islandcn.dialogs.info.InfoWindow;
import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.l.e;

import java.util.ArrayList;
import java.util.HashMap;

public class PearlCaravanBuilding extends Building
{
    protected Badge         badgeSprite;
    protected Badge         presentSprite;

    protected e           presentOffset   = e.a( -20, 20 );
    protected e           badgeOffset     = e.c(-3, -9);

    /**
     * 0 means waiting, 1 means a present is ready to collect, and 2 means no more presents because
     * the caravan has arrived.
     */
    protected int                   presentState = 0;

    /**
     * Seconds since the epoch. -1 makes a fresh building's present ready at once, and
     * Long.MAX_VALUE, set after arrival, means it never becomes ready again.
     */
    private long                    nextPresentTime = -1;
    private String                  effectName = "fireworks";
    /**
     * 1087200 seconds is 302 hours, or 12 days and 14 hours.
     */
    private long                    presentCooldown = 1087200L; // seconds after the event start
    /**
     * Milliseconds. The constructor stamps the current time, and a saved mEventStarted replaces it
     * on load.
     */
    private long                    eventStartTime = 0;
    public boolean isBadgeClicked = false;
    public boolean hasBadge = false;

    private String                  lastStateName = null;

    public PearlCaravanBuilding( CityMap map, String placeString )
    {
        super( map, placeString );
        if( eventStartTime == 0 ) eventStartTime = System.currentTimeMillis();
    }

    @Override
    public void onUpdate()
    {
        // Taps do nothing while visiting another player's map. On the own map the badge is marked
        // clicked even when no present is ready, and only presentState 1 leads to collectPresent.
        if(!ServiceLocator.getGameController().isVisitingOther())
        {
            isBadgeClicked = true;
            removeStatusSprite();

            if( presentState == 1 )
                collectPresent();
        }
    }

    @Override
    public boolean isWaitingForWarehouse()
    {
        // The building waits for the warehouse only after the event has run its course.
        return isCaravanArrived();
    }

    @Override
    public boolean canUpgrade()
    {
        return false;
    }

    @Override
    public void fillInfoLayout( InfoWindow callback, LinearLayout layout )
    {
        layout.removeAllViews();
        int index = 0;
        Integer timeLeft = null;

        if( !isCaravanArrived() )
        {
            // The present count is 1 when ready and 0 otherwise. With 1 the value reads as "1"
            // plus the localized pieces suffix; with 0 the complex format is filled with 0 and 1.
            int cashAmount = isPresentReady() ? 1 : 0;
            String cashcaption =  IslandGameManager.localizeId( R.string.cashComplexTextMoney2Caption );

            String simpleCash = IslandGameManager.localizeId( R.string.cashComplexTextMoney1Value );
            String complexCash = String.format( simpleCash, CommonUtils
                    .formatNumberSpaced( (long) cashAmount ), CommonUtils.formatNumber( 1L ) );

            String cashValue = cashAmount == 1 ? cashAmount + IslandGameManager.localizeId( R.string.soc_pcsText ) : complexCash;
            layout.addView( createCell( cashcaption, cashValue, "gift.png", index++ ) );

            // Seconds until the next present, negative once it is ready; nextPresentTime 1000 and
            // a current time of 1010 s give -10.
            int timeNeeded = (int)(nextPresentTime - System.currentTimeMillis() / 1000);
            timeLeft = timeNeeded;
            if( !isPresentReady() )
            {
                String format = IslandGameManager.localizeId( R.string.cashEstimatedComplexTextValue );
                String estimate = String.format( format, CommonUtils.formatDuration( timeNeeded ) );
                layout.addView( createCell( IslandGameManager.localizeId( R.string.cashEstimatedComplexTextCaption ), estimate,
                        "cash_estimated.png", index++ ) );
            }

            String expayFormat = IslandGameManager.localizeId( R.string.payExpComplexTextValue );
            // The 19 shown here is the same amount that addExp grants in collectPresent.
            layout.addView( createCell( IslandGameManager.localizeId( R.string.payExpComplexTextCaption ) + "\n", String
                    .format( expayFormat, 19 ), "pay_exp.png", index++ ) );
        }

        // isWaitingForWarehouse is the arrival check, so the countdown shows only while the event
        // runs. An event started 1000 s ago shows 1087200 - 1000 = 1086200 s left.
        if( !isWaitingForWarehouse() )
        {
            long cooldownPassed = System.currentTimeMillis() / 1000 - eventStartTime/1000;
            long timeremain = presentCooldown - cooldownPassed;
            String timerLine = CommonUtils.formatDuration( CommonUtils.toInt( Long.valueOf( timeremain ) ) );
            String localizedString = String.format( IslandGameManager.localizeId( R.string.pearl_caravan_building_window_text ), timerLine );
            layout.addView( createTextViewDefault( localizedString, "#733600", true ) );
        }
        else
        {
            layout.addView( createTextViewDefault( IslandGameManager.localizeId( R.string.pearl_caravan_unactive_building_text ), "#733600", false ) );
        }

        // When the present timer has run out, the window is refreshed so it redraws in the ready
        // state. timeLeft stays null after arrival, so no refresh happens then.
        if( timeLeft != null && timeLeft <= 0 )
        {
            callback.refresh();
        }
    }

    private void collectPresent()
    {
        String presentListName = "bonus_pearl_caravan_present_list";
        RewardTable resourcesTable = GameData.getRewardTable( presentListName );
        // Rewards are drawn from the named reward table, granted through the data store and
        // dropped at the sprite position plus half its content size.
        ArrayList<RewardItem> resourcesReward = ServiceLocator.getDataStore().grantRewards( resourcesTable );

        float contentHalfWidth = sprite.getContentSize().a / 2;
        float contentHalfHeight = sprite.getContentSize().b / 2;

        final e position = e.c( contentHalfWidth + sprite.getPosition().a,
                contentHalfHeight + sprite.getPosition().b );

        ServiceLocator.getSceneHost().spawnDrops( resourcesReward, position );

        ServiceLocator.getSessionInfo().addExp( 19L );

        placeInWorldSized( 0, 0, 0, 0,  19, null );

        // Plays the effect named by the effectName field, which is set to "fireworks".
        loadConfig( effectName );
        hideBadge();
        // After arrival no further present is scheduled. Otherwise the next one is due
        // getCollectTime seconds from now; a current time of 5000 s and a collect time of 3600
        // give 8600.
        if( isCaravanArrived() )
        {
            presentState = 2;
            nextPresentTime = Long.MAX_VALUE;
        }
        else
        {
            presentState = 0;
            nextPresentTime = System.currentTimeMillis() / 1000 + getCollectTime();
        }

        AchievementManager.getInstance().addToCounter( 1L,  "count_pearl_caravan_presents_taken");
        SoundPlayer.play( R.raw.click_to_collect_profit );
    }

    @Override
    public boolean isSolid()
    {
        return isCaravanArrived();
    }

    @Override
    public boolean isMovable()
    {
        // The building can't be moved while a present waits to be collected.
        return presentState != 1;
    }

    @Override
    public boolean isFirstPartOnly()
    {
        return false;
    }

    private boolean isPresentReady()
    {
        return System.currentTimeMillis() / 1000 >= nextPresentTime;
    }

    private void updatePresentState()
    {
        // Each call with a present ready sets state 1 and rebuilds the badge, since showBadge
        // first hides any existing badge.
        if( isPresentReady() )
        {
            presentState = 1;
            showBadge();
        }
        else
        {
            presentState = 0;
        }
    }

    @Override
    public HashMap<String, Object> toSaveMap()
    {
        HashMap<String, Object> res = super.toSaveMap();

        // Times are saved in the units they are kept in: event start in milliseconds and the next
        // present in seconds.
        res.put( "mCurrentPresentState", presentState );
        res.put( "isBadgeClick",  isBadgeClicked);
        res.put( "haveBadge", hasBadge);
        res.put("mEventStarted", eventStartTime );
        res.put( "statestarttime", stateStartTime );
        res.put( "mNextPresentReadyTime", nextPresentTime );

        return res;
    }

    @Override
    public void loadFromMap( HashMap<String, Object> map )
    {
        // The event start is loaded for visits too, so currentStateName can judge arrival on
        // another player's map. Present and badge fields are loaded only on the own map.
        super.loadFromMap( map );

        if( map.containsKey( "mEventStarted" ) )
            eventStartTime = CommonUtils.toLong( map.get( "mEventStarted" ) );

        if(!ServiceLocator.getGameController().isVisitingOther())
        {
            presentState = CommonUtils.toInt( map.get( "mCurrentPresentState" ) );
            nextPresentTime = CommonUtils.toLong( map.get( "mNextPresentReadyTime" ) );
            if( map.containsKey("haveBadge"))
            {
                hasBadge = (Boolean)map.get( "haveBadge");
                // Both flags are unboxed from Boolean, so a save holding haveBadge must also hold
                // isBadgeClick.
                isBadgeClicked = (Boolean)map.get("isBadgeClick");
            }

            updatePresentState();
        }

        refreshLabel( false );
    }

    @Override
    public void onDeselect()
    {
        // Recomputes both positions from the sprite's current position and shows the badge that
        // onSelect hid.
        if( badgeSprite != null )
        {
            badgeSprite.setVisible( true );
            badgeSprite.setPosition( sprite.getPosition().a + sprite.getContentSizeRef().a / 2 + badgeSprite.getContentSizeRef().a / 2 + badgeOffset.a,
                    sprite.getPosition().b + badgeOffset.b + sprite.getContentSizeRef().b );
        }

        if( presentSprite != null )
        {
            presentSprite.setPosition( sprite.getPosition().a + sprite.getContentSizeRef().a / 2 + presentSprite.getContentSizeRef().a / 2 + presentOffset.a,
                    sprite.getPosition().b + presentOffset.b + sprite.getContentSizeRef().b );
        }

        refreshLabel( true );
    }

    @Override
    public void onSelect()
    {
        // Both sprites are hidden while the building is selected; onDeselect shows only the badge
        // again but repositions both.
        if( badgeSprite != null )
            badgeSprite.setVisible( false );

        if( presentSprite != null )
            presentSprite.setVisible( false );

        refreshLabel( true );
    }

    public void showBadge()
    {
        // Any earlier badge is removed first, so repeated calls from updatePresentState never
        // stack badges.
        hideBadge();

        badgeSprite = new Badge( "pearl_caravan_badge.png" );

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
            };
        } );

        // Uses the same placement rule as onDeselect, shifted by a further -15 on a and -7 on b,
        // so the badge shifts when onDeselect recomputes its position.
        badgeSprite.setPosition( sprite.getPosition().a + sprite.getContentSizeRef().a / 2 - 15 + badgeSprite.getContentSizeRef().a / 2 + badgeOffset.a,
                sprite.getPosition().b + badgeOffset.b + sprite.getContentSizeRef().b - 7.0f );

        ServiceLocator.getResourceCache().getNode("map").addChild( badgeSprite, 5 );
        grid.getMapLayer().addTouchable(badgeSprite, true);
        grid.addTicker( badgeSprite );
        hasBadge = true;
    }

    public void hideBadge()
    {
        if( badgeSprite != null )
        {
            badgeSprite.removeFromParentAndCleanup( true );
            grid.getMapLayer().removeTouchable(badgeSprite);
            grid.removeTicker( badgeSprite );
            badgeSprite = null;
            hasBadge = false;
        }
    }

    public void removeStatusSprite()
    {
        // Actions are stopped before the sprite is detached from the map node, the touchables and
        // the tickers; hasBadge is cleared as well.
        if( presentSprite != null )
        {
            presentSprite.stopAllActions();
            presentSprite.removeFromParentAndCleanup( true );
            grid.getMapLayer().removeTouchable(presentSprite);
            grid.removeTicker( presentSprite );
            presentSprite = null;
            hasBadge = false;
        }
    }

    @Override
    public void updateState()
    {
        // Present state is refreshed only on the own map, but the label is refreshed in both
        // cases, before the superclass update.
        if(!ServiceLocator.getGameController().isVisitingOther())
            updatePresentState();

        refreshLabel( false );

        super.updateState();
    }

    @Override
    public void markDestroyed()
    {
        super.markDestroyed();
        hideBadge();
    }

    @Override
    public boolean isMonument()
    {
        return false;
    }

    private boolean isCaravanArrived()
    {
        // Arrival comes at the event start in seconds plus presentCooldown; a start of 1000000 ms
        // (1000 s) gives arrival at 1088200 s.
        return System.currentTimeMillis() / 1000 >= eventStartTime/1000 + presentCooldown;
    }

    private void loadConfig( String effect )
    {
        final String effectName = effect;

        // The Runnable reads the sprite position when it runs, not when it is queued. A name other
        // than the four checked plays nothing.
        final Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                float x0 = sprite.getContentSize().a / 2;
                float y0 = sprite.getContentSize().b / 2;

                final e position = e.c( x0 + sprite.getPosition().a,
                        y0 + sprite.getPosition().b );

                if( effectName.equals( "snow" ) )
                {
                    MapEffects.playSnowEffect( position );
                }
                else if( effectName.equals( "flower" ) )
                {
                    MapEffects.playStarsEffect( position );
                }
                else if( effectName.equals( "heart" ) )
                {
                    MapEffects.playHeartsEffect( position );
                }
                else if( effectName.equals( "fireworks" ) )
                {
                    MapEffects.playBurstEffect( position, "fire.png", 200 );
                }
            }
        };

        org.cocos2d.g.c.g().d().a( r );
    }
    public void refreshLabel( boolean force )
    {
        String state = currentStateName();

        // setVariant is called only when the state name changes, unless force is set.
        if( lastStateName != state || force )
        {
            lastStateName = state;
            setVariant( lastStateName );
        }

    }

    public String currentStateName()
    {
        // The own map uses isCaravanArrived, and a visit repeats the same comparison inline, so
        // both return "pearl_caravan_inactive" from arrival on.
        return !ServiceLocator.getGameController().isVisitingOther() ? isCaravanArrived() ? "pearl_caravan_inactive" : "pearl_caravan" :
                (  (eventStartTime/1000 + presentCooldown  <= System.currentTimeMillis() / 1000) ? "pearl_caravan_inactive" : "pearl_caravan");
    }

    @Override
    public int getScaledExp()
    {
        return getExp();
    }

    @Override
    public void removeFromMap()
    {
        super.removeFromMap();
        // The badge is hidden on removal only when the caravan has already arrived.
        if( isCaravanArrived() )
        {
            hideBadge();
        }
    }
}
