/*
 * Base for buildings that stay inert until activated; the flag is saved and loaded under
 * "isActivated". Before activation, a tap shows the quests of the activator named by the notifier.
 * After activation, a tap calls flipDecorations. The class also manages an optional badge on the
 * "map" node, placed beside the top of the sprite. The badge is registered as touchable and as a
 * ticker, and it is hidden while the building is selected.
 */
package com.garsanex.android.islandcn.buildings;

import com.garsanex.android.islandcn.BuildPlacementLayer;
import com.garsanex.android.islandcn.building.ActionListener;
import com.garsanex.android.islandcn.building.Badge;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.quest.QuestListener;

import java.util.HashMap;

/**
 * Базовый класс для здания, которое можно активировать
 */
public abstract class ActivatableBuilding extends Building {
    /**
     * Persisted through toSaveMap and loadFromMap. It drives both isClickable and the branch taken
     * in onUpdate.
     */
    protected boolean activated;
    protected Badge badgeView;
    protected org.cocos2d.l.e badgeOffset = org.cocos2d.l.e.b();
    protected QuestListener buffNotifier;
    private String badgeImageName;

    /**
     * Called from the constructor while Building's construction is still under way, so subclass
     * field initializers have not run yet. Implementations must not depend on them.
     */
    protected abstract QuestListener createNotifier();

    public abstract void flipDecorations();

    public ActivatableBuilding(CityMap map, String prototype) {
        super(map, prototype);

        // On a visit to another player no notifier is created, so buffNotifier stays null and the
        // quest display in onUpdate is skipped.
        if (!activated && !ServiceLocator.getGameController().isVisitingOther()) {
            buffNotifier = createNotifier();
            ServiceLocator.getFriendList().addListener(buffNotifier);
        }
    }

    @Override
    public boolean isMovable() {
        return false;
    }

    /**
     * Once activated, a tap on the building goes to onUpdate, which hands it to flipDecorations,
     * instead of to the building dialog.
     */
    @Override
    public boolean isClickable() {
        return !activated;
    }

    @Override
    public void onUpdate() {
        // Runs on the player's own island, or while repairing even during a visit.
        if (!ServiceLocator.getGameController().isVisitingOther() || isRepairing()) {
            if (activated) {
                flipDecorations();
            } else {
                if (buffNotifier != null) {
                    // Until activated, a tap shows the quests of its activator.
                    ServiceLocator.getFriendList().showQuestsFor(buffNotifier.getTitleText());
                }
            }
        }
    }


    @Override
    public HashMap<String, Object> toSaveMap() {
        HashMap<String, Object> map = super.toSaveMap();

        map.put("isActivated", activated);

        return map;
    }


    @Override
    public void loadFromMap(HashMap<String, Object> dict) {
        super.loadFromMap(dict);

        // Saves without the key keep the current flag value.
        if (dict.containsKey("isActivated")) {
            activated = (Boolean) dict.get("isActivated");
        }
    }

    /**
     * Stores the image name used when the badge is next created. An existing badge keeps its
     * image.
     */
    public void loadConfig(String image) {
        badgeImageName = image;
    }

    /**
     * Creates the badge at most once; later calls do nothing while a badge exists.
     */
    public void showBadge() {
        if (badgeView == null) {
            createBadge();
        }
    }

    protected void createBadge() {
        String name = getBaseCost();
        badgeView = new Badge(name);
        badgeView.setListener(new ActionListener() {
            @Override
            public void onClick() {
                // Badge taps reach onUpdate only when the placement layer is in mode 0.
                if (BuildPlacementLayer.getInstance().getMode() == 0) {
                    onUpdate();
                }
            }
            @Override
            public void onShouldBeRemoved() {}
        });

        // The badge sits past the sprite's horizontal middle by half its own width. For example,
        // sprite x 100, sprite width 80, badge width 20 and offset 0 give 100 + 40 + 10 = 150.
        float x = sprite.getPosition().a
                + sprite.getContentSizeRef().a / 2
                + badgeView.getContentSizeRef().a / 2
                + badgeOffset.a;
        // Vertically it sits at the sprite's y plus its height plus the offset, e.g. 200 + 60 + 0
        // = 260.
        float y = sprite.getPosition().b
                + badgeOffset.b
                + sprite.getContentSizeRef().b;

        badgeView.setPosition(x, y);

        org.cocos2d.g.g layer = ServiceLocator.getResourceCache().getNode("map");
        layer.addChild(badgeView, 5);

        grid.getMapLayer().addTouchable(badgeView, true);
        grid.addTicker(badgeView);
    }

    /**
     * Falls back to "quest_badge_info.png" when loadConfig was not called with a name.
     */
    private String getBaseCost() {
        return badgeImageName != null
                ? badgeImageName
                : "quest_badge_info.png";
    }

    /**
     * The animation starts only when this call creates the badge. A badge that already exists is
     * left unanimated.
     */
    public void playBadgeAnimation() {
        if (badgeView == null) {
            createBadge();
            org.cocos2d.a.f.u b1 = org.cocos2d.a.f.u.b(0.25f, 1.10f);
            org.cocos2d.a.f.u b2 = org.cocos2d.a.f.u.b(0.25f, 0.9f);
            org.cocos2d.a.f.v f = org.cocos2d.a.f.v.a(b1, b2);
            badgeView.runAction(org.cocos2d.a.a.d.a(f));
        }
    }


    /**
     * Undoes all three registrations made in createBadge, and nulls the field so a later showBadge
     * can create a new badge.
     */
    public void removeBadge() {
        if (badgeView != null) {
            badgeView.removeFromParentAndCleanup(true);
            grid.getMapLayer().removeTouchable(badgeView);
            grid.removeTicker(badgeView);
            badgeView = null;
        }
    }

    @Override
    public void onDeselect() {
        // The sprite may have moved while selected, so the badge is repositioned when shown again.
        if (badgeView != null) {
            badgeView.setVisible(true);
            updateBadgePosition();
        }
    }

    @Override
    public void onSelect() {
        if (badgeView != null) {
            badgeView.setVisible(false);
        }
    }

    /**
     * Uses the same formula as createBadge. Both places must change together, or the badge will
     * jump after deselection.
     */
    protected void updateBadgePosition() {
        if (badgeView != null) {
            float x = sprite.getPosition().a
                    + sprite.getContentSizeRef().a / 2
                    + badgeView.getContentSizeRef().a / 2
                    + badgeOffset.a;
            float y = sprite.getPosition().b
                    + badgeOffset.b
                    + sprite.getContentSizeRef().b;

            badgeView.setPosition(x, y);
        }
    }
}
