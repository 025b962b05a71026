/*
 * Builds the first island's CityMap on a GridLayer. It first installs a money wallet, a config
 * store and a building catalog in ServiceLocator, then places two background images and creates
 * the RegionMap grid state and the CityMap that uses it. Next it registers one BuildingCreator for
 * each building type key and hooks the map into the layer as controller and touch target. On first
 * launch it unlocks region 1 and loads the starting buildings before the wallet is initialised. On
 * every launch it attaches a WaterChest ticker, and it returns the map.
 */
package com.garsanex.android.islandcn.map;

import com.garsanex.android.islandcn.GridLayer;
import com.garsanex.android.islandcn.BuildingCatalog;
import com.garsanex.android.islandcn.buildings.AdminBuilding;
import com.garsanex.android.islandcn.buildings.BirthdayBasketBuilding;
import com.garsanex.android.islandcn.buildings.BirthdayCake;
import com.garsanex.android.islandcn.buildings.BirthdayCakeBuilding;
import com.garsanex.android.islandcn.buildings.BridgeBuilding;
import com.garsanex.android.islandcn.buildings.ChristmasBuilding;
import com.garsanex.android.islandcn.buildings.ComicBookStoreBuilding;
import com.garsanex.android.islandcn.buildings.CraftBuilding;
import com.garsanex.android.islandcn.buildings.HotelAtlassBuilding;
import com.garsanex.android.islandcn.buildings.Idol;
import com.garsanex.android.islandcn.buildings.PearlCaravanBuilding;
import com.garsanex.android.islandcn.buildings.PierBuilding;
import com.garsanex.android.islandcn.buildings.SledgeBuilding;
import com.garsanex.android.islandcn.buildings.Trader;
import com.garsanex.android.islandcn.buildings.WorldWonderBuilding;
import com.garsanex.android.islandcn.buildings.XmasTreeBuilding;
import com.garsanex.android.islandcn.buildings.XmasTree312Building;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.BuildingCreator;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.WaterChest;
import com.garsanex.android.islandcn.ConfigStore;
import com.garsanex.android.islandcn.player.ResourceWallet;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.loader.BuildingFactory;
import com.garsanex.android.islandcn.loader.BuildingLoader;
import com.garsanex.android.islandcn.util.GameFileStream;

import java.util.HashMap;

import org.cocos2d.g.g;
import org.cocos2d.g.j;
import org.cocos2d.l.e;

/**
 * Implements BuildingFactory with a single create call that builds a fresh map each time and
 * overwrites the locator entries set by any earlier call.
 */
public class IslandMapFactory implements BuildingFactory {
    @Override
    public CityMap create(GridLayer layer, boolean isFirstLaunch) {

        // Holds no balance of its own: each call goes to the session info's money1 value, except
        // getAmount(int), which reads the bucks bonus for the given counter type.
        ResourceWallet counterSource = new ResourceWallet() {
            @Override
            public void add(long value) {
                ServiceLocator.getSessionInfo().addMoney1(value);
            }

            @Override
            public boolean canAdd(long value) {
                // RegionMap.buyRegion calls canAdd with a negative amount before calling add with
                // the same amount, so a spend is checked here against canAffordMoney1 first.
                return ServiceLocator.getSessionInfo().canAffordMoney1(value);
            }

            @Override
            public long getAmount() {
                return ServiceLocator.getSessionInfo().getMoney1();
            }

            @Override
            public long getAmount(int counterType) {
                return ServiceLocator.getSessionInfo().getBucksBonus(counterType) ;
            }
        };

        // These three locator entries are set before any map object is built below. Later code
        // that reads ServiceLocator, such as RegionMap.buyRegion calling getCounterSource, gets
        // this wallet.
        ServiceLocator.setCounterSource(counterSource);
        ServiceLocator.setValueProvider(new ConfigStore("config/config.plist", 2018516042L));
        // Each plist path is paired with a numeric argument and handed to the catalog unchanged.
        ServiceLocator.setStorageRegistry(new BuildingCatalog(
                "config/map1_buildings.plist", 1232189079L,
                "config/map1_shop.plist", 3603708178L,
                "config/gifts.plist", 4056224845L
        ));

        // The first two values, -300 and -124, match the position given to map1.jpg below, so the
        // cursor bounds start at the background's origin.
        layer.getCursor().setMapBounds(-300, -124, 1900, 1024, -500, -124);

        g bg = ServiceLocator.getResourceCache().getNode("bg");
        // Clearing the node first stops a repeated create call from stacking a second set of
        // backgrounds on the old ones.
        bg.removeAllChildren(true);
        j bgsprite = j.c("map/map1.jpg");
        bgsprite.setAnchorPoint(e.a());
        bgsprite.setPosition(-300.f, -124.f);
        bg.addChild(bgsprite, -100);

        bgsprite = j.c("map/map2.jpg");
        bgsprite.setAnchorPoint(e.a());
        // The second image starts 924 units to the right of the first (624 - (-300)) on the same y
        // of -124. Both use z-order -100, so they sit behind children added at higher orders.
        bgsprite.setPosition(624.f, -124.f);
        bg.addChild(bgsprite, -100);

        // The 107 x 107 size must agree with RegionMap.getWidth and getHeight, which return 107 no
        // matter what is passed here, and with the asset files, which are read as width*height
        // bytes.
        RegionMap regionMap = new RegionMap(107, 107);
        ServiceLocator.setGridState(regionMap);
        // The CityMap gets the same wallet and region map that are stored in the locator, so
        // purchases and grid lookups go through one shared object each.
        CityMap cityMap = new CityMap(107, 107, counterSource, regionMap, layer, 0, new int[] {0, 1});
        // The regions and buildings set up below find the map through the locator.
        ServiceLocator.setSceneHost(cityMap);

        // Creators are registered before the first-launch BuildingLoader runs below, so buildings
        // listed in map1_init.plist can be built with these classes.
        cityMap.registerFactory("admin", new BuildingCreator() {
            @Override
            public Building create(CityMap cityMap, String fileName) {
                return new AdminBuilding(cityMap, fileName);
            }
        });
        cityMap.registerFactory("pier", new BuildingCreator() {
            @Override
            public Building create(CityMap cityMap, String fileName) {
                return new PierBuilding(cityMap, fileName);
            }
        });
        cityMap.registerFactory("hotel_atlass", new BuildingCreator() {
            @Override
            public Building create(CityMap cityMap, String fileName) {
                return new HotelAtlassBuilding(cityMap, fileName);
            }
        });
        cityMap.registerFactory("idol", new BuildingCreator() {
            @Override
            public Building create(CityMap cityMap, String fileName) {
                return new Idol(cityMap, fileName);
            }
        });
        cityMap.registerFactory("xmas_tree_3", new BuildingCreator() {
            @Override
            public Building create(CityMap cityMap, String fileName) {
                return new XmasTreeBuilding(cityMap, fileName);
            }
        });
        // The key birthday_cake builds BirthdayCake, while birthday_cake2 further down builds
        // BirthdayCakeBuilding. These are two separate classes, just as xmas_tree_3 and
        // xmas_tree_3_12 are.
        cityMap.registerFactory("birthday_cake", new BuildingCreator() {
            @Override
            public Building create(CityMap cityMap, String fileName) {
                return new BirthdayCake(cityMap, fileName);
            }
        });
        cityMap.registerFactory("trader", new BuildingCreator() {
            @Override
            public Building create(CityMap cityMap, String fileName) {
                return new Trader(cityMap, fileName);
            }
        });
        cityMap.registerFactory("world_wonder", new BuildingCreator() {
            @Override
            public Building create(CityMap cityMap, String fileName) {
                return new WorldWonderBuilding(cityMap, fileName);
            }
        });
        cityMap.registerFactory("bridge", new BuildingCreator() {
            @Override
            public Building create(CityMap cityMap, String fileName) {
                return new BridgeBuilding(cityMap, fileName);
            }
        });
        cityMap.registerFactory("comic_book_store", new BuildingCreator() {
            @Override
            public Building create(CityMap cityMap, String fileName) {
                return new ComicBookStoreBuilding(cityMap, fileName);
            }
        });
        cityMap.registerFactory("christmas_building", new BuildingCreator() {
            @Override
            public Building create(CityMap cityMap, String fileName) {
                return new ChristmasBuilding(cityMap, fileName);
            }
        });
        cityMap.registerFactory("sledge_building", new BuildingCreator() {
            @Override
            public Building create(CityMap cityMap, String fileName) {
                return new SledgeBuilding(cityMap, fileName);
            }
        });
        cityMap.registerFactory("xmas_tree_3_12", new BuildingCreator() {
            @Override
            public Building create(CityMap cityMap, String fileName) {
                return new XmasTree312Building(cityMap, fileName);
            }
        });
        cityMap.registerFactory("birthday_basket", new BuildingCreator() {
            @Override
            public Building create(CityMap cityMap, String fileName) {
                return new BirthdayBasketBuilding(cityMap, fileName);
            }
        });
        cityMap.registerFactory("birthday_cake2", new BuildingCreator() {
            @Override
            public Building create(CityMap cityMap, String fileName) {
                return new BirthdayCakeBuilding(cityMap, fileName);
            }
        });
        cityMap.registerFactory("craft_building", new BuildingCreator() {
            @Override
            public Building create(CityMap cityMap, String fileName) {
                return new CraftBuilding(cityMap, fileName);
            }
        });
        cityMap.registerFactory("pearl_caravan", new BuildingCreator() {
            @Override
            public Building create(CityMap cityMap, String fileName) {
                return new PearlCaravanBuilding(cityMap, fileName);
            }
        });

        // The same CityMap is both the layer's controller and a touchable, so the layer hands it
        // input as well as control.
        layer.setController(cityMap);

        layer.addTouchable(cityMap);

        if (isFirstLaunch) {
            // unlockRegion passes true to setUnlocked. Region 1 therefore also unlocks 10 and 17,
            // and a NotifyRegionUnlocked notification is posted.
            regionMap.unlockRegion(1);
            // The starting layout is parsed from the init plist into a map and given to
            // BuildingLoader, which places the buildings through the creators registered above.
            HashMap<String, Object> initData = org.cocos2d.utils.g.a(new GameFileStream("config/map1_init.plist",0).getStream());
            BuildingLoader loader = new BuildingLoader(cityMap, initData);
            loader.loadBuildings(false);
            // initialize and reset are not overridden by the anonymous wallet, so what they do
            // comes from ResourceWallet itself. They run only after the starting buildings exist.
            counterSource.initialize(10);
            counterSource.reset();
        }

        // The water chest is set up on every launch, not only the first. It receives the
        // waterChestSize value, the layer and the wallet, is ticked by the map, and is added as a
        // touchable with the flag set to true.
        e waterChestSize = e.c(550, 740);
        WaterChest waterChest = new WaterChest(waterChestSize, layer, counterSource);
        cityMap.addTicker(waterChest);
        layer.addTouchable(waterChest, true);

        // This is the same object stored as scene host and layer controller, so callers and the
        // locator share one map.
        return cityMap;
    }
}
