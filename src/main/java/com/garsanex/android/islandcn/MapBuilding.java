/*
 * Places one building's main sprite and any extra sprites from its SpriteRegistry config on the
 * map and keeps them in step as it moves, flips, hides or turns ghost. The config is loaded from
 * the id at construction and from variant on each reload; extra sprites and their offsets live in
 * two lists at matching indices, both null when there are none, and layoutDecorations positions
 * them after every syncSpritePosition. During a move the building borrows highlight cells from its
 * CityMap for its size-by-size footprint and hands them back through releaseCells. It also answers
 * hit tests, plays the placement bounce with cloud effects and checks enchant rules from its
 * stored properties.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.common.Callback;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.dialogs.MapEffects;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.a.a.b;
import org.cocos2d.a.a.d;
import org.cocos2d.a.c.h;
import org.cocos2d.a.f.f;
import org.cocos2d.g.g;
import org.cocos2d.g.k;
import org.cocos2d.g.l;
import org.cocos2d.g.m;
import org.cocos2d.l.e;

// The MapBuilding is the basic entity on the map. It can be either a static building, or a road or a building decoration.
//
public class MapBuilding extends PositionedSprite {

    // Configuration
    private SpriteInfo config;
    /**
     * Passed to SpriteHitTest on each hit test of a visible sprite; it is set to false here.
     */
    private static boolean debugMode = false;

    /**
     * Config key used by reload; stays null until setVariant is called, while the constructor
     * loads by id instead.
     */
    protected String variant;

    // Update current state of the map building
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Finds or creates the sprite for frame.a() in the texture registered under parent and moves
     * newSprite under it unless it is already the parent. cleanup runs either way, so running
     * actions on newSprite are stopped before the frame is passed to c.
     */
    public void attachSprite(String parent, org.cocos2d.g.j newSprite, k frame) {
        m textureAtlas = ServiceLocator.getResourceCache().getTexture(parent).getOrCreateSprite(frame.a());

        g oldSprite = newSprite.getParent();
        newSprite.cleanup();

        if (oldSprite != textureAtlas) {
            newSprite.removeFromParentAndCleanup(true);
            textureAtlas.addChild(newSprite);
        }

        newSprite.c(frame);
    }

    // Reference to the grid hosting the item
    protected CityMap grid;

    // Building id
    protected String id;

    // Additional sprites
    protected ArrayList<org.cocos2d.g.j> animSprites;

    // Offsets of the additional sprites
    protected ArrayList<e> animOffsets;

    // Orientation of the building
    protected boolean flipped;

    // Map cells representing this building
    protected ArrayList<StatusCell> occupiedCells;

    // Occupy the cells again when a move ends
    boolean pendingCellUpdate;

    // Set while the cells are shown during a move
    protected boolean showingRange;

    // Ghost mode makes the building transparent
    private boolean ghost;

    // Selected state
    boolean selected;

    // A dictionary holding the building properties
    protected HashMap<String, Object> properties;

    // Constructor
    // @param grid The parent grid of this item
    // @param id Id of the item
    public MapBuilding(CityMap grid, String id) {

        // properties must come back from the storage registry for this id, since getSize,
        // isNoRotate and canEnchant read from it directly.
        this.grid = grid;
        this.id = id;

        properties = ServiceLocator.getStorageRegistry().getBuilding(id);
        loadConfig(id);
    }

    /**
     * Reloads the config for the current variant and drops the cell list, so the next occupyCells
     * takes cells from the new grid.
     */
    public void setCityMap(CityMap grid) {
        this.grid = grid;
        reload();
        occupiedCells = null;
    }

    @SuppressWarnings("unchecked")
    private void loadConfig(String variant) {
        // With no config nothing is attached, but syncSpritePosition still runs at the end.
        config = SpriteRegistry.instance.getSpriteInfo(variant);

        // Assign main frame
        if (config != null) {
            if (config.frameName != null) {
                k mainFrame = l.a().a(config.frameName);
                attachSprite("opaque_layer", sprite, mainFrame);
                sprite.a_(255);
            }

            // Add additional sprites
            ArrayList<HashMap<String, Object>> addSprites = config.extraSprites;
            // Each entry needs Integer "x" and "y" values; "animation" names an animation,
            // otherwise "sprite" names a single frame.
            if (addSprites != null) {
                animSprites = new ArrayList<org.cocos2d.g.j>();
                animOffsets = new ArrayList<e>();
                //Add sprites
                for (HashMap<String, Object> data : addSprites) {
                    k mframe = null;
                    String spriteName = null;
                    org.cocos2d.g.a_2 anim = null;

                    String animFrameName = null;
                    if (data.get("animation") != null) {
                        animFrameName = (String) data.get("animation");
                    }

                    // Mode 2 when the resource cache is ready; before that the AnimationCache low
                    // mode for the name decides. Mode 4 skips the entry before anything is added,
                    // so the sprite and offset lists stay aligned.
                    int newAnimMode = 0;
                    if (!ServiceLocator.getResourceCache().isReady()) {
                        newAnimMode = AnimationCache.getInstance().getLowMode(animFrameName);
                    }
                    else {
                        newAnimMode = 2;
                    }

                    if(newAnimMode==4) continue;

                    if (animFrameName != null) {
                        anim = AnimationCache.getInstance().getAnimation(animFrameName);
                        // The animation's first frame is attached, so the extra shows a frame even
                        // when the animation is not run.
                        mframe = (k) anim.c().get(0);

                    } else {
                        spriteName = (String) data.get("sprite");
                        mframe = l.a().c(spriteName);
                    }
                    org.cocos2d.g.j tempSprite;

                    tempSprite = new org.cocos2d.g.j();
                    attachSprite("opaque_layer", tempSprite, mframe);


                    // Extras start hidden when the main sprite is hidden, matching setVisible.
                    if( !sprite.getVisible())
                       tempSprite.setVisible(false);

                    if ((newAnimMode == 2) && anim != null)  {

                        Object delayMinObj = data.get("delaymin");
                        Object delayMaxObj = data.get("delaymax");

                        // Delays are read as Integer. Example: delaymin 3 with delaymax 0 gives 3;
                        // 2 and 5 give CommonUtils.randomFloat(2, 5); with neither key startDelay
                        // is 0 and the animation action is used without the delay.
                        float delayMin = delayMinObj != null ? (Integer)delayMinObj : 0;
                        float delayMax = delayMaxObj != null ? (Integer)delayMaxObj : 0;

                        float startDelay = 0;
                        if (delayMin > 0) startDelay = delayMin;
                        if ((delayMax > 0) && (delayMax > delayMin)) startDelay = CommonUtils.randomFloat(delayMin, delayMax);
                        org.cocos2d.a.f.a_2 animAction = org.cocos2d.a.f.a_2.a(anim, false);
                        tempSprite.runAction(d.a(startDelay> 0 ? org.cocos2d.a.f.v.a(animAction, org.cocos2d.a.f.e.d(startDelay)) : animAction));
                    }

                    tempSprite.setAnchorPoint(0, 0);
                    float x, y;
                    x = (Integer) data.get("x");
                    y = (Integer) data.get("y");
                    // Offsets are stored already mirrored for a flipped building; flipDecorations
                    // negates them on each later flip.
                    x = flipped ? -x : x;
                    animOffsets.add(e.c(x, y));

                    //Flip x?
                    int sx = 1;
                    // Only the presence of "flipx" matters, not its value; it inverts the extra's
                    // horizontal scale on top of the building's flip.
                    if (data.containsKey("flipx"))
                        sx = -sx;

                    if (flipped) {
                        tempSprite.setScaleX(sx * -1);
                    } else {
                        tempSprite.setScaleX(sx * 1);
                    }

                    animSprites.add(tempSprite);
                }

            }
        }

        // Positions the newly created extras next to the main sprite.
        syncSpritePosition();

    }

    /**
     * Removes each extra from its parent and sets both lists to null, so later loops over extras
     * skip them until loadConfig builds new ones.
     */
    private void clearAnimSprites() {

        if (animSprites != null) {
            for (org.cocos2d.g.j sprite : animSprites) {
                sprite.removeFromParentAndCleanup(true);
            }
            animSprites = null;
            animOffsets = null;
        }
    }

    // Access to the sprite
    public org.cocos2d.g.j getMainSprite() {
        return sprite;
    }

    // Set a variant of the current item. Reloading the corresponding image
    public void setVariant(String variant) {
        // A changed variant rebuilds all sprites; the same one only re-syncs positions. variant
        // must not be null, since equals is called on it.
        if (!variant.equals(this.variant)) {
            this.variant = variant;
            reload();
        } else {
            syncSpritePosition();
        }
    }

    public void reload() {

        clearAnimSprites();
        loadConfig(variant);
    }

    public void setGhost(boolean enabled) {
        ghost = enabled;
        e pos = sprite.getPosition();

        // Vertex Z is recomputed from the sprite position plus the anchor offset, which
        // updateVertexZ replaces with 50 while ghost is set. Only the main sprite gets 127 here;
        // extras keep their value.
        updateVertexZ(e.b(pos, getAnchorOffset()));
        if (enabled) {
            sprite.a_(127);
        } else {
            sprite.a_(255);
            sprite.a(org.cocos2d.l.j.a(255,255,255));
        }

    }


    public int getSize() {
        return (Integer) properties.get("size");
    }

    @Override
    protected e getAnchorOffset() {
        // Needs config to be non-null; a building whose config lookup failed cannot be positioned
        // through this.
        return e.c(config.anchorX, config.anchorY);
    }

    public boolean isPlaceable() {
        return true;
    }

    // Flip the current item
    public void flip() {
        // Scale -1 with anchor (1, 0) mirrors the sprite about its right edge, keeping it over the
        // same area, and the extras and their offsets are mirrored to match.
        flipped = !flipped;
        if (flipped) {
            sprite.setScaleX(-1);
            sprite.setAnchorPoint(1, 0);
        } else {
            sprite.setScaleX(1);
            sprite.setAnchorPoint(0, 0);
        }
        flipDecorations();
        syncSpritePosition();
    }

    // Is the current item flipped?
    public boolean isFlipped() {
        return flipped;
    }

    // Remove the current item from the map
    public void removeFromMap() {
        // The main sprite is removed with cleanup false, unlike the extras, and any held cells go
        // back to the grid.
        clearAnimSprites();

        sprite.removeFromParentAndCleanup(false);
        releaseCells();
    }

    // Check if some position is inside the cells covered by the current item
    public boolean isInside(e pickPoint) {

        e pos;

        // Converts the point through IsoTransform.fromIso and tests it against the footprint,
        // inclusive at both ends: at tile (10, 4) with size 2, a from 10 to 12 and b from 4 to 6
        // count.
        pos = e.b();
        IsoTransform.fromIso(pickPoint, pos);

        int size = getSize();
        return (pos.a >= position.tileX) && (pos.b >= position.tileY) && (pos.a <= position.tileX + size) && (pos.b <= position.tileY + size);
    }

    // Evaluate a hit. "pickPoint" is the position expressed in the global scene space. Returns the distance of the hit
    // or MAX_VALUE if not hit.
    public float hitDistance(e pickPoint, boolean luaRequest) {

        // A hidden building is still hit inside its footprint, at distance 0, so it can be picked
        // while invisible.
        if (sprite.getVisible()) {
            return SpriteHitTest.hitDistance(sprite, pickPoint, luaRequest, debugMode);
        } else if (isInside(pickPoint)) {
            return 0;
        } else {
            return Float.MAX_VALUE;
        }
    }

    // Evaluate a hit. "pickPoint" is the position expressed in the global scene space. Returns true if hit.
    public boolean isHit(e pickPoint) {
        // Any value other than Float.MAX_VALUE counts as a hit.
        return hitDistance(pickPoint, false) != Float.MAX_VALUE;
    }


    public String getId() {
        return id;
    }

    // Return the highlight cells held by this building to the grid
    public void releaseCells() {
        // Also clears showingRange; after this addCell needs occupyCells to allocate the list
        // again.
        if (occupiedCells != null) {
            for (StatusCell cell : occupiedCells) {
                grid.releaseHighlight(cell);
            }
            occupiedCells = null;
            showingRange = false;
        }
    }

    /**
     * Only valid while occupiedCells is non-null, which occupyCells ensures before it calls this.
     */
    public void addCell(int i, int j, int status) {
        StatusCell cell = grid.obtainHighlight(i, j, status);
        occupiedCells.add(cell);
    }

    // Highlight the cells covered by this building; status 0 when the placement check returns 0
    public void occupyCells() {

        // Releases earlier cells first so none are held twice, then takes size by size cells from
        // the building's tile: size 2 at (5, 7) gives (5, 7), (5, 8), (6, 7), (6, 8). All share
        // one status, 0 when checkPlacement with !isNoRotate() returns 0, else 1.
        int size = getSize();

        releaseCells();

        int status = grid.checkPlacement(this, !isNoRotate()) == 0 ? 0 : 1;

        occupiedCells = new ArrayList<StatusCell>(size * size);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                addCell(position.tileX + x, position.tileY + y, status);
            }

        }

    }

    public void beginMove() {
        // Marks the building and its extras with 127, the value setGhost uses, and highlights its
        // footprint.
        sprite.a_(127);
        if (animSprites != null) {
            for (org.cocos2d.g.j sprite : animSprites) {
                sprite.a_(127);
            }
        }
        showingRange = true;
        occupyCells();
    }

    public void endMove() {
        sprite.a_( 255);
        if (animSprites != null)
            for (org.cocos2d.g.j sprite : animSprites) {
                sprite.a_( 255);
            }

        // Cells are released only when the grid is visible or this is a RoadTile, so otherwise
        // they stay highlighted after the move; pendingCellUpdate then takes a fresh set for the
        // final position.
        if (grid.isVisible() || this instanceof RoadTile)
            releaseCells();
        showingRange = false;

        if (pendingCellUpdate)
            occupyCells();
    }


    public boolean isMovable() {
        return false;
    }

    public int getDefaultZ() {
        return 25;
    }

    public boolean isSolid() {
        return true;
    }


    @Override
    protected void updateVertexZ(e pos) {
        // Ghost buildings get a fixed vertex Z of 50 instead of the position-based one.
        if (ghost)
            sprite.setVertexZ(50);
        else
            super.updateVertexZ(pos);
    }

    @Override
    public void syncSpritePosition() {
        super.syncSpritePosition();
        // Extras are laid out from the main sprite's position after the base class has updated it.
        layoutDecorations(sprite.getPositionRef());
    }

    /**
     * Every extra gets the same vertex Z, 0.25 above -(sp.b + anchor b) times 0.25: sp.b 100 and
     * anchor b 20 give -29.75. When flipped, x also gains the main sprite's content width,
     * matching the (1, 0) anchor set by flip.
     */
    private void layoutDecorations(e sp) {
        if (animSprites != null) {
            float offsetX = flipped ? sprite.getContentSizeRef().a : 0;
            for (int i = 0; i < animSprites.size(); i++) {
                e ofs = animOffsets.get(i);

                float zOrder = (sp.b + getAnchorOffset().b);
                float a_Z = -zOrder * 0.25f;

                org.cocos2d.g.j decoSprite = animSprites.get(i);

                decoSprite.setPosition(sp.a + ofs.a + offsetX, sp.b + ofs.b);
                decoSprite.setVertexZ(a_Z + 0.25f);
            }
        }
    }


    /**
     * Running it twice restores the original scales and offsets.
     */
    private void flipDecorations() {
        if (animSprites != null) {
            for (int i = 0; i < animSprites.size(); i++) {
                org.cocos2d.g.j decoSprite = animSprites.get(i);

                decoSprite.setScaleX(decoSprite.getScaleX() * -1);

                e ofs = animOffsets.get(i);
                ofs.a = -ofs.a;
            }
        }
    }

    public boolean canRelocate() {
        // The relocation check (BuildingController.isRelocatable): the fixed buildings say no.
        return true;
    }

    public boolean isNoRotate() {
        if (properties.containsKey("norotate")) {
            // "norotate" must hold a Boolean when present.
            return (Boolean) properties.get("norotate");
        } else {
            return false;
        }
    }

    public int getUnitSize() {
        return 1;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Extras follow the main sprite's visibility.
        if (animSprites != null) {
            for (int i = 0; i < animSprites.size(); i++) {
                animSprites.get(i).setVisible(visible);
            }
        }
    }

    public CityMap getGrid() {
        return grid;
    }

    // Show a cloud effect around building after placement
    public void markBorderCells() {
        // Plays at the origin tile only for size 1, at the four corners for size 2 to 4, and for
        // larger sizes also at every second tile along each edge; size 6 adds i = 2 and 4 on all
        // four edges.
        int size = getSize();
        TilePoint pos = getPosition();
        MapEffects.playCloudEffect(pos.tileX, pos.tileY);
        if (size > 1) {
            MapEffects.playCloudEffect(pos.tileX + size, pos.tileY + size);
            MapEffects.playCloudEffect(pos.tileX + size, pos.tileY);
            MapEffects.playCloudEffect(pos.tileX, pos.tileY + size);
        }

        if (size > 4) {
            for (int i = 2; i < size ; i += 2) {
                MapEffects.playCloudEffect(pos.tileX + i, pos.tileY);
                MapEffects.playCloudEffect(pos.tileX + size - i, pos.tileY + size);
                MapEffects.playCloudEffect(pos.tileX, pos.tileY + size - i);
                MapEffects.playCloudEffect(pos.tileX + size, pos.tileY + i);
            }
        }
    }

    // Create a "float" effect action: the sprite is raised by 40 and moves back to its position
    private b createFloatAction(org.cocos2d.g.j sp) {

        // The action is built first, then the sprite is raised by 40 through its position
        // reference.
        h res = h.a(org.cocos2d.a.f.w.a(f.d(0.5f), org.cocos2d.a.f.m.b(0.5f, sp.getPositionRef())));
        sp.getPositionRef().b += 40;
        return res;
    }

    // Play an effect after MapBuilding has been placed on a map
    public void playBounce(float delay, final boolean markBorders) {
        // With a positive delay the float action is wrapped with the delay and the other steps,
        // and the cloud callback, when asked for, runs after the float; with no delay the callback
        // is appended directly. Extras get only a plain float action, so with a delay they start
        // before the main sprite.
        b action = createFloatAction(sprite);
        if (delay > 0) {
            if (markBorders)   {
                // Mark border cells when placed
                action = org.cocos2d.a.f.v.a(org.cocos2d.a.e.e.a(), org.cocos2d.a.f.e.d(delay), org.cocos2d.a.e.h.a(),
                        org.cocos2d.a.f.w.a(action, org.cocos2d.a.e.a_2.a(new Callback() {
                            @Override
                            public void invoke() {
                                markBorderCells();
                            }
                        }, "invoke")));

            } else {
                // Fixed delay
               action = org.cocos2d.a.f.v.a(org.cocos2d.a.e.e.a(), org.cocos2d.a.f.e.d(delay), org.cocos2d.a.e.h.a(), action);
            }
        } else {
            if (markBorders) {
                // No delay: mark border cells after the animation
                action = org.cocos2d.a.f.w.a(action, org.cocos2d.a.e.a_2.a(new Callback() {
                    @Override
                    public void invoke() {
                        markBorderCells();
                    }
                }, "invoke"));
            }
        }
        sprite.runAction(action);
        if (animSprites != null) {
            for (int i = 0; i < animSprites.size(); i++) {
                org.cocos2d.g.j sp = animSprites.get(i);
                b dAction = createFloatAction(sp);
                sp.runAction(dAction);
            }
        }
    }

    public boolean canEnchant(String type) {

        // Any "decline_enchant" key, whatever its value, refuses every type; "impossible_enchant"
        // must hold a list of strings, and a type equal to one of them is refused.
        if (properties.containsKey("decline_enchant")) return false;

        if (properties.containsKey("impossible_enchant")) {
            ArrayList<String> impossible_enchant_id = (ArrayList<String>)properties.get("impossible_enchant");
            for (String id : impossible_enchant_id) {
                if (id.equals(type)) return false;
            }
        }

        return true;
    }

}
