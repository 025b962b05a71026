/*
 * Builds the second island map: the CityMap for this scene is assembled from a money wallet, a
 * RegionMap and the grid layer. Each call to create registers shared services with ServiceLocator,
 * redraws the background, maps building type keys to constructors, and wires the map and region
 * grid into the grid layer. Saved buildings are loaded only when asked for. Because several steps
 * post or read through the locator, their order matters: the wallet, config and catalog come
 * first, the scene host is set before the factories, and the grid state is set before
 * notifications are registered.
 */
package com.garsanex.android.islandcn.map2;

import com.garsanex.android.islandcn.BuildingCatalog;
import com.garsanex.android.islandcn.ConfigStore;
import com.garsanex.android.islandcn.GridLayer;
import com.garsanex.android.islandcn.WaterChest;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.BuildingCreator;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.building.Removable;
import com.garsanex.android.islandcn.buildings.AdminBuilding;
import com.garsanex.android.islandcn.buildings.BirthdayBasketBuilding;
import com.garsanex.android.islandcn.buildings.BirthdayCakeBuilding;
import com.garsanex.android.islandcn.buildings.BridgeBuilding;
import com.garsanex.android.islandcn.buildings.ChristmasBuilding;
import com.garsanex.android.islandcn.buildings.ComicBookStoreBuilding;
import com.garsanex.android.islandcn.buildings.CraftBuilding;
import com.garsanex.android.islandcn.buildings.HotelAtlassBuilding;
import com.garsanex.android.islandcn.buildings.Idol;
import com.garsanex.android.islandcn.buildings.PearlCaravanBuilding;
import com.garsanex.android.islandcn.buildings.PharosBuilding;
import com.garsanex.android.islandcn.buildings.PierBuilding;
import com.garsanex.android.islandcn.buildings.RuinsBuilding;
import com.garsanex.android.islandcn.buildings.SledgeBuilding;
import com.garsanex.android.islandcn.buildings.Trader;
import com.garsanex.android.islandcn.buildings.WorldWonderBuilding;
import com.garsanex.android.islandcn.buildings.XmasTree312Building;
import com.garsanex.android.islandcn.buildings.XmasTreeBuilding;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.player.ResourceWallet;
import com.garsanex.android.islandcn.loader.BuildingFactory;
import com.garsanex.android.islandcn.loader.BuildingLoader;
import com.garsanex.android.islandcn.util.GameFileStream;

import java.util.HashMap;

import org.cocos2d.g.j;
import org.cocos2d.l.e;
import org.cocos2d.utils.g;

public class Map2Scene implements BuildingFactory {

    /**
     * Read once in the constructor from the map2 init file and reused by every create call that
     * asks to load buildings.
     */
    HashMap<String, Object> initConfig;

    /**
     * Reading the init file here means each create with load set to true sees the same initConfig,
     * without reopening the file.
     */
    public Map2Scene() {
        GameFileStream stream = new GameFileStream("config/map2_init.plist", 0);
        initConfig = g.a(stream.getStream());
    }

    @Override
    public CityMap create(GridLayer grid, boolean load) {
        // Wallet that forwards every money1 operation to the session info, so the map and region
        // purchases share one balance with the rest of the session.
        ResourceWallet wallet = new ResourceWallet() {
            @Override
            public void add(long amount) {
                ServiceLocator.getSessionInfo().addMoney1(amount);
            }

            @Override
            public boolean canAdd(long amount) {
                return ServiceLocator.getSessionInfo().canAffordMoney1(amount);
            }

            @Override
            public long getAmount() {
                return ServiceLocator.getSessionInfo().getMoney1();
            }

            // Unlike the other members, this returns the session's bucks bonus for the given type,
            // not a money1 amount.
            @Override
            public long getAmount(int type) {
                return ServiceLocator.getSessionInfo().getBucksBonus(type);
            }

        };

        // RegionMap.buyRegion pays money1 prices through getCounterSource, so it ends up calling
        // this wallet's canAdd and add with a negative price.
        ServiceLocator.setCounterSource(wallet);
        ServiceLocator.setValueProvider(new ConfigStore("config/config.plist", 2018516042L));
        // The catalog is built from the map1 building, shop and gift files, so this map uses the
        // same building and shop lists.
        ServiceLocator.setStorageRegistry(new BuildingCatalog(
                "config/map1_buildings.plist", 1232189079L,
                "config/map1_shop.plist", 3603708178L,
                "config/gifts.plist", 4056224845L));

        // Sets the cursor's bounds for this map to the six values given.
        grid.getCursor().setMapBounds(432, -274, 1897, 1387, -500, -124);

        org.cocos2d.g.g bg = ServiceLocator.getResourceCache().getNode("bg");
        // Clearing the shared "bg" node first stops the tiles of a map shown earlier from staying
        // under this one.
        bg.removeAllChildren(true);

        // The four map tiles form a 2 by 2 grid: columns at x 432 and 1432 (1000 apart), rows at y
        // 89 and -399 (488 apart).
        j bgSprite;
        bgSprite = j.c("map/map2_11.jpg");
        bgSprite.setAnchorPoint(e.a());
        bgSprite.setPosition(432, 89);
        bg.addChild(bgSprite);

        bgSprite = j.c("map/map2_12.jpg");
        bgSprite.setAnchorPoint(e.a());
        bgSprite.setPosition(1432, 89);
        bg.addChild(bgSprite);

        bgSprite = j.c("map/map2_21.jpg");
        bgSprite.setAnchorPoint(e.a());
        bgSprite.setPosition(432, -399);
        bg.addChild(bgSprite);

        bgSprite = j.c("map/map2_22.jpg");
        bgSprite.setAnchorPoint(e.a());
        bgSprite.setPosition(1432, -399);
        bg.addChild(bgSprite);

        // One extra sprite is placed at 1939, 911, right of and above the four tiles.
        bgSprite = j.c("block_4x4.png");
        bgSprite.setAnchorPoint(e.a());
        bgSprite.setPosition(1939, 911);
        bg.addChild(bgSprite);


        // The 170 by 170 size matches the CityMap below and RegionMap's own getWidth and
        // getHeight, which always return 170.
        final RegionMap regionMap = new RegionMap(170, 170);
        CityMap map = new CityMap(170, 170, wallet, regionMap, grid, 1,
                new int[] { 0, 1 });
        // The regions and buildings set up below find the map through the locator.
        ServiceLocator.setSceneHost(map);

        // Each key maps to a creator that builds one building class for this map. The key alone
        // picks the class; for example "admin2" creates a RuinsBuilding.
        map.registerFactory("admin", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new AdminBuilding(map, klass);
            }
        });
        map.registerFactory("pier", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new PierBuilding(map, klass);
            }
        });
        map.registerFactory("hotel_atlass", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new HotelAtlassBuilding(map, klass);
            }
        });
        map.registerFactory("idol", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new Idol(map, klass);
            }
        });
        map.registerFactory("xmas_tree_3", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new XmasTreeBuilding(map, klass);
            }
        });
        map.registerFactory("trader", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new Trader(map, klass);
            }
        });
        map.registerFactory("world_wonder", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new WorldWonderBuilding(map, klass);
            }
        });
        map.registerFactory("bridge", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new BridgeBuilding(map, klass);
            }
        });
        map.registerFactory("pharos", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new PharosBuilding(map, klass);
            }
        });
        map.registerFactory("admin2", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new RuinsBuilding(map, klass);
            }
        });
        map.registerFactory("comic_book_store", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new ComicBookStoreBuilding(map, klass);
            }
        });
        map.registerFactory("christmas_building", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new ChristmasBuilding(map, klass);
            }
        });
        map.registerFactory("sledge_building", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new SledgeBuilding(map, klass);
            }
        });
        map.registerFactory("xmas_tree_3_12", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new XmasTree312Building(map, klass);
            }
        });
        map.registerFactory("birthday_basket", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new BirthdayBasketBuilding(map, klass);
            }
        });
        map.registerFactory("birthday_cake2", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new BirthdayCakeBuilding(map, klass);
            }
        });
        map.registerFactory("craft_building", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new CraftBuilding(map, klass);
            }
        });
        map.registerFactory("pearl_caravan", new BuildingCreator() {
            @Override
            public Building create(CityMap map, String klass) {
                return new PearlCaravanBuilding(map, klass);
            }
        });

        // The map becomes both the grid's controller and one of its touch targets, and the region
        // map becomes the shared grid state before its listeners are registered.
        grid.setController(map);
        grid.addTouchable((Removable) map);
        ServiceLocator.setGridState(regionMap);
        // This call may unlock region 1 at once, which posts a region-unlocked notification. That
        // is why the map, grid and grid state are all set up before it.
        regionMap.registerNotifications();

        if (load) {
            // Buildings from initConfig are added only when load is true; with false the map
            // starts without them.
            new BuildingLoader(map, initConfig).loadBuildings(false);
        }

        // The water chest is built at 1100, 50 and uses the same wallet. It is ticked by the map
        // and also receives touches from the grid.
        e pos = e.c(1100, 50);
        WaterChest chest = new WaterChest(pos, grid, wallet);
        map.addTicker(chest);
        grid.addTouchable(chest);
        chest.setSpecial(true);
        return map;
    }
}
