/*
 * Carries out the player's actions on placed buildings (buying, finishing construction, upgrading,
 * speeding up, repairing, collecting income, demolishing, selling, relocating and cleaning) and
 * fills the shop's price and info views. Most paid actions first call a can* method, which shows
 * its own shortage or warning dialog and returns false. The action then moves money, experience,
 * staff and energy through the ResourceWallet and the session info, and finally updates
 * achievement counters, posts notifications and spawns drops on the CityMap. Lifecycle pairs must
 * stay balanced: countBuilt and updateNowCounters add and remove the same "count_now_" counters,
 * and energy production added in onBuildingBuilt or harvest is taken off again by pullDown. Bulk
 * collection goes through runCollect, which sets collectMode so that collect() skips its
 * per-building popup and sound while addCollected sums the totals shown once at the end.
 */
package com.garsanex.android.islandcn.building;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.Tutorial;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.ResourceManager;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.TilePoint;
import com.garsanex.android.islandcn.TimeFormatter;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.bonus.RewardTable;
import com.garsanex.android.islandcn.dialogs.BuildingDialog;
import com.garsanex.android.islandcn.dialogs.MapEffects;
import com.garsanex.android.islandcn.dialogs.WindowUtils;
import com.garsanex.android.islandcn.r.DataStore;
import com.garsanex.android.islandcn.r.GameController;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.player.ResourceWallet;
import com.garsanex.android.islandcn.social.SocialSharing;
import com.garsanex.android.islandcn.util.ArrayUtils;
import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.CounterStorage;
import com.garsanex.android.islandcn.events.GameEvent;
import org.cocos2d.g.c;
import org.cocos2d.l.e;
import org.cocos2d.l.g;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Holds one CityMap and one ResourceWallet, both set only in the constructor. Its other mutable
 * state is the bulk-collect totals and collectMode, which are shared between runCollect, collect()
 * and addCollected.
 */
public class BuildingController
{
    /**
     * Running sums since the last resetCollected, filled by addCollected. runCollect reads them to
     * show one combined reward and to decide whether anything was collected.
     */
    private int totalMoney1;
    private int totalMoney2;
    private int totalExp;
    /**
     * Counts addCollected calls, not buildings. collect() usually calls addCollected once for
     * income and again for experience, so one building adds two.
     */
    private int collectCount;
    private CityMap island;
    /**
     * 0 is normal single-building collection. runCollect sets another value only for the length of
     * one bulk pass, then restores 0. In isCollectable, values 0 and 1 accept buildings waiting
     * for the warehouse, 2 accepts profitable buildings in state 3, and any other value accepts
     * nothing.
     */
    private int collectMode;
    private ResourceWallet wallet;
    /**
     * When true, canBuildLimited skips only its maximum-count check; the prerequisite, level,
     * region, staff, energy and money checks still apply.
     */
    public  boolean ignoreMaxLimit = false;

    /**
     * island also supplies the city index that every per-city counter name is suffixed with, as
     * index + 1.
     */
    public BuildingController(CityMap i, ResourceWallet w)
    		{
    				island = i;
    				wallet = w;
    		    }

    /**
     * 购买建筑
     */
    public void buyBuilding(Building b, boolean skipMaterialCost)
		    {
				    // Only states 0 and 9 are accepted; any other state makes the call a no-op.
				    // State 9 and skipMaterialCost both skip all charging but still grant
				    // experience and place the building. Presents (isPresent) pay nothing and get
				    // no experience. The building is then set to state 1, so a repeated call on
				    // the same building does nothing.
				    if((b.getState() == 0)||(b.getState() == 9))
{
									int moneySource = b.getMoney1Rounded();
									int factorySource = b.getMoney2Rounded();
									int res = b.getScaledExp();
									int use = b.getStaffUse();

									int energyUse = b.getEnergyUse();

									// The build-and-upgrade experience buff is a percentage added
									// on top of the base. With 40 stored, coeff is 0.4 and 100
									// base experience becomes 100*0.4 + 100 = 140. Zero or
									// negative buffs leave the value unchanged.
									float coeff = ServiceLocator.getDataStore().getBonusValue("global_increase_exp_for_build_and_upgrade_buff")/100f;
									if (coeff>0)
									res = (int)((float)res*coeff+(float)res);

									// While this quest step is active for this building id, the
									// purchase adds to a per-building quest counter.
									Boolean finished = ServiceLocator.getFriendList().isQuestStep("quest_between_tutor_and_7lvl_1","building_base",b.getId());
									if (finished)
									AchievementManager.getInstance().addToCounter(1,"counter_elena_quest_" + b.getId() + "_base");

									HashMap<String, Object> s = b.getResources();

									DataStore config = ServiceLocator.getDataStore();
									// economyBonus is a percentage discount. With 20 stored, coef
									// is 0.8, so money prices 1250 and 40 become 1000 and 32 after
									// the Math.round below.
									float coef = 1 - config.getHandlerValue("economyBonus", null) / 100.0f;

									// coef was read before this reset, so the current purchase
									// still gets the discount. The reset happens only for a
									// non-present purchase that has a money price and is not
									// skipping material cost, which uses up the discount for later
									// purchases.
									if (!b.isPresent() && (moneySource > 0 || factorySource > 0) && !skipMaterialCost) {
														 config.resetHandlerValue("economyBonus", null);
											}

									int cost1 = Math.round(moneySource * coef);
									int cost2 = Math.round(factorySource * coef);

									if(!b.isPresent()) {
											if ((b.getState() != 9) && !skipMaterialCost){
												// A negative wallet.add charges money1. Money2 is
												// taken through the session info and logged to
												// analytics only when non-zero. The materials in the
												// building's resources map are spent last.
												wallet.add(-cost1);
												if(cost2 != 0) {
													ServiceLocator.getSessionInfo().addMoney2(-cost2);
													Analytics.getInstance().logEvent("egi", "type", "building", "cost", cost2, "itemId", b.getId());
												}
												ServiceLocator.getSessionInfo().getResources().spendResources(s);
											}

											// Experience is granted even when charging was skipped
											// (state 9 or skipMaterialCost), and the same amount
											// is passed to placeInWorld as its third argument.
											ServiceLocator.getSessionInfo().addExp(res);
											b.placeInWorld(0, 0, res, null);
						        }

									// Staff use is applied for every accepted building, presents
									// included. destroyBuilding and collectProfit pass the negated
									// value to release it.
									wallet.changeStaff(use);

									String iname = b.getBlueprint();
									if(iname != null){
										ServiceLocator.getSessionInfo().getBlueprintParts().collectBlueprint(iname);
									}

									// Only negative energy use is applied; positive values are
									// ignored. Energy production is not added at purchase time but
									// later, in onBuildingBuilt.
									if(energyUse < 0) {
											wallet.changeEnergyUse(energyUse);
									}

									NotificationCenter.getInstance().postNotification("ActionBuildingBuy", null, b);

									SoundPlayer.play(R.raw.object_installation);

									// The notification and sound come before the state change.
									// State 1 is outside the guard's accepted states, which is
									// what keeps a second call from charging again.
									b.setState(1);
									ServiceLocator.getGameController().checkUnlockRegions();

									// After placing, the map is asked whether buildings of this
									// unit size still fit; if not, NotifyMapNoPlace carries the
									// unit size as its payload.
									if(!island.isBuildingTypeAllowed(b.getUnitSize())) {
											NotificationCenter.getInstance().postNotification("NotifyMapNoPlace", null, b.getUnitSize());
									}
									ServiceLocator.getGameController().markSaveNeeded();

									// Only logs an analytics event for chestPursuit buildings;
									// points for building are awarded separately in
									// onBuildingBuilt with type 3.
									trackChestPursuitBuilt(b);

						}
		    }

    /**
     * Completes construction. It adds the building's energy production (the counterpart of
     * pullDown), restarts its state, and registers it through countBuilt with lifetime counters.
     * It then raises achievement counters keyed by group, size, kind and city, where city-suffixed
     * names use getCityIndex()+1, e.g. index 0 gives "count_build_building_1". It ends with
     * pursuit points of type 3 and a save request.
     */
    public void onBuildingBuilt(Building building)
		    {
				    int energy = building.getEnergyProduction();
         		if(energy > 0) {
         			wallet.changeEnergyProduction(energy);
         		}

        building.restartState();

        // Passing true also raises the lifetime "count_total_" counters, which hasPrevBuilding and
        // canBuildLimited read for prerequisite checks.
        countBuilt(building, true);

        ArrayList<String> groups = building.getGroup();
				if (groups != null) {
						for (String item : groups) {
							AchievementManager.getInstance().addToCounter(1,"count_"+item+ "_building");
							AchievementManager.getInstance().addToCounter(1,"count_" + item + "_building" +"_"+String.valueOf(island.getCityIndex()+1));
						}
			  }

        if ( building.hasBuilding() )
         {
            AchievementManager.getInstance().addToCounter(1, "count_build_building");
            AchievementManager.getInstance().addToCounter(1, "count_build_building" + "_" + String.valueOf(island.getCityIndex()+1));
            // Blueprint buildings are counted only when they also pass hasBuilding().
            if ( building.hasBlueprint() )
            		{
               AchievementManager.getInstance().addToCounter(1, "count_blueprint_buildings");
               AchievementManager.getInstance().addToCounter(1, "count_blueprint_buildings" + "_" + String.valueOf(island.getCityIndex() + 1));
            		}
         }
				// The name joins the city number and the unit size, e.g. city index 1 with size 2
				// gives "count_build_on_2_2".
				AchievementManager.getInstance().addToCounter(1, "count_build_on_" + String.valueOf(island.getCityIndex()+1)+ "_" + String.valueOf(building.getUnitSize()));

				if (building.isBuildingWithoutMoney2())
				AchievementManager.getInstance().addToCounter(1, "count_build_game");

        if (building.isBuildingWithMoney2())
        AchievementManager.getInstance().addToCounter(1, "count_build_gold");

        if (building.isPlant())
				{
				AchievementManager.getInstance().addToCounter(1, "count_build_plant");
        AchievementManager.getInstance().addToCounter(1, "count_build_plant" + "_" + String.valueOf(island.getCityIndex()+1));
				}

				if (building.isMonument())
				AchievementManager.getInstance().addToCounter(1, "count_build_monument");

				// This counter lives in CounterStorage rather than in AchievementManager.
				if (building.getProfit()>0)
				CounterStorage.getInstance().addValue(1, "count_pay_building");

				// Decoration counters are raised only for monuments and presents, in addition to
				// the group build counters above.
				if (groups != null && (building.isMonument() || building.isPresent())) {
				for (String item : groups) {
				AchievementManager.getInstance().addToCounter(1,"count_"+item+ "_decorate");
				AchievementManager.getInstance().addToCounter(1,"count_" + item + "_decorate" +"_"+String.valueOf(island.getCityIndex()+1));
					}
				}

        // This hotel counter needs both this id and city index 1 on the scene host, which is the
        // second city.
        if (building.getId().equals("india_hotel") && ServiceLocator.getSceneHost().getCityIndex() == 1)
            AchievementManager.getInstance().addToCounter(1, "count_build_total_india_hotel2");

				if (building.getId().equals("present_smallpool_1"))
				AchievementManager.getInstance().addToCounter(1, "count_build_total_present_smallpool_1");

        // setCounter(1) rather than an add, so building the same id again leaves the counter at 1.
        Boolean finished = ServiceLocator.getFriendList().isQuestStep("quest_between_tutor_and_7lvl_3","after_quest_start",building.getId());
        if (finished)
        AchievementManager.getInstance().setCounter(1,"counter_elena_quest_build_" + building.getId());

				// Specific final event buildings mark their event as completed.
				countCompletedEvent(building.getId());

        NotificationCenter.getInstance().postNotification("NotifyBuildingBuilt",null,building);

        // Plants are left out of the social sharing calls.
        if ( !building.isPlant() )
            		{
               SocialSharing.shareFacebookNewBuilding(building.getId());
               SocialSharing.shareTwitterNewBuilding(building.getId());
          }

				// setCounter, so the flag stays 1 however many times this building is built.
				if (building.getId().equals("craft_building"))
				AchievementManager.getInstance().setCounter(1,"craft_building_build_after_168");

				// Type 3 selects the "build" entries in addPursuitPoints.
				addPursuitPoints(building,3);
				ServiceLocator.getGameController().markSaveNeeded();

     }

    /**
     * Marks event completion for specific final buildings. The thanksgiving and xmas ids use
     * setCounter, so their counters stay at 1. The others add one to the shared
     * "count_complete_event" counter, and VD_castle_13 does both.
     */
    private void countCompletedEvent(String id)
		    {
				    if (id.equals("tg_building_big_turkey"))
				    AchievementManager.getInstance().setCounter(1,"count_tg_completed");

				    if (id.equals("xmas_castle_2"))
				    AchievementManager.getInstance().setCounter(1,"count_xmas_completed");

				    if (id.equals("VD_castle_13")) {
						AchievementManager.getInstance().setCounter(1,"count_total_VD_castle_13");
				    AchievementManager.getInstance().addToCounter(1,"count_complete_event");
				    }

				    if (id.equals("easter_palace"))
				    AchievementManager.getInstance().addToCounter(1,"count_complete_event");

				    if (id.equals("spacestation"))
				    AchievementManager.getInstance().addToCounter(1,"count_complete_event");

						if (id.equals("dino_park"))
  					AchievementManager.getInstance().addToCounter(1,"count_complete_event");

						if (id.equals("birthday_tigertrampoline"))
						AchievementManager.getInstance().addToCounter(1,"count_complete_event");

		    }


    /**
     * Only solid buildings can be demolished; a non-solid one returns false without any dialog.
     * For solid ones, the demolition price from getDefaultZ() is compared with the counter
     * source's amount, and currency-0 shortage is shown when the price is larger.
     */
    public boolean canAffordDemolish(Building building)
		    	{
				    boolean result = false;
		         if(building.isSolid())
		         		{
		            		if(building.getDefaultZ() > ServiceLocator.getCounterSource().getAmount())
		            				{
		               			WindowUtils.showNotEnoughMoney(0);
		            				}
		            		else
		            				{
				                result = true;
		            				}
		          }
				    return result;
		    	}

    /**
     * Takes the building's energy production off the wallet before destruction starts; harvest
     * adds it back if the building reaches state 5.
     */
    public void pullDown(Building b)
    		{
        int energy = b.getEnergyProduction();
						if(energy > 0) {
				            wallet.changeEnergyProduction(-energy);
				        }

        SoundPlayer.play(R.raw.object_pulling_down);

        b.startDestroying();
    		}

    /**
     * Only energy producers can fail: removing the production must not drop the limit below the
     * energy already used. With limit 100, production 30 and 80 used, 100 - 30 = 70 < 80, so a
     * warning is shown and false is returned. Consumers and neutral buildings always pass.
     */
    public boolean hasEnergyForDemolition( Building building )
		    	{
				    int energy = building.getEnergyProduction();
				    boolean result = false;
					  boolean lacking = energy > 0 && wallet.getEnergyLimit()-energy < wallet.getEnergyUsed();
					  if(lacking) {
		            AlertDialogHelper.show(
		                c.g().b().getString(R.string.warningTitleText),
		                c.g().b().getString(R.string.notEnoughEnergyAfterDemolition),
		                c.g().b().getString(R.string.buttonCloseText),
		                null);
		        }
				    result = !lacking;
				    return result;
		    	}


    /**
     * The short-circuit && runs the energy check only after the money check passed, and each may
     * show its own dialog. The amount paid is stored on the building so that harvest can refund
     * half of it.
     */
    public void demolish( Building building )
		    {
				    if( canAffordDemolish(building)&& hasEnergyForDemolition(building))
				    {
				        int costDemolish = building.getDefaultZ();
				        wallet.add(-costDemolish);
				        building.setDestroyMoneyPayed(costDemolish);
				        pullDown(building);
				    }
		    }

    /**
     * Currency codes used by rollRandomEvent: 0 is the wallet's money1, 1 is session money2, 2 is
     * experience; any other code does nothing.
     */
    private void addCurrency(int currencyType, int value) {
        switch (currencyType) {
            case 0:
                wallet.add(value);
                break;
            case 1:
                ServiceLocator.getSessionInfo().addMoney2(value);
                break;
            case 2:
                ServiceLocator.getSessionInfo().addExp(value);
                break;
        }
    }

    /**
     * Random bonus for collecting (type 0), repairing (1) or destroying (2). Buildings whose unit
     * size has bit value 4 set, and piastre buildings, never get one. The achievement counter
     * named by ename is an index into a list of experience thresholds. A payout needs the player's
     * experience above the threshold at that index, and afterwards the counter is rewritten.
     */
    private void rollRandomEvent(Building building, int type)
    		{
        if ((building.getUnitSize() & 4) != 0)
            		{
            return;
        		}
	        if (building.usesPiastres())
	            return;

        ArrayList<Integer> list = null;
        int value = 0;
        float prob = 0;
        String name = null;
        String ename = null;
        String descPostfix = null;

        switch (type)
        		{
            case 0:
                list = ServiceLocator.getSessionInfo().getRandomEventCollectAmounts();
                // The amount is the profit times a random factor between 1.0 and 2.3, rounded to
                // the nearest ten. Profit 123 with factor 1.7 gives 209.1; divided by 10 that is
                // 20.91, which rounds to 21, so the amount is 210.
                value = Math.round(building.getProfit()*CommonUtils.randomFloat(1.0f,2.3f)/10f)*10;
                prob = 0.75f;
                name = "Collect";
                ename = "counter_random_event_collect";
                descPostfix = "last_exp_random_event_collect";

                break;
            case 1:
                list = ServiceLocator.getSessionInfo().getRandomEventRepairAmounts();
                // Repair variant: the repair cost times a factor between 2.0 and 3.3, rounded to
                // tens the same way.
                value = Math.round(building.getRepairCost()*CommonUtils.randomFloat(2.0f,3.3f)/10f)*10;
                prob = 0.75f;
                name = "Repair";
                ename = "counter_random_event_repair";
                descPostfix = "last_exp_random_event_repair";
                break;
            case 2:
                value = Math.round(building.getDefaultZ()*CommonUtils.randomFloat(2.0f,3.3f)/10f)*10;
                prob = 0;
                name = "Destroy";
                ename = "counterRandomEventDestroy";
                descPostfix = "last_exp_random_event_destroy";
                break;
        }

        if(prob > 0 && value > 0)
        		{
            int exp = (int)AchievementManager.getInstance().getCounter(ename);
            // While the counter is below the list length, the thresholds apply. Once it reaches
            // the end, the else branch instead uses a flat probability read from
            // "dropProbAfterExpEnd", with no experience check.
            if (exp < list.size())
            		{
                int threshold = list.get(exp);
                // The fixed probability 0.75 is rolled before the threshold is compared, so even a
                // qualifying player misses about one time in four.
                if(CommonUtils.randomFloat(0.0f, 1.0f) < prob)
                		{
                    if(ServiceLocator.getSessionInfo().getExp() > threshold)
                    		{
                        addCurrency(0, value);
                        // When the current index is already the last entry, the counter jumps to
                        // list.size(), so later rolls use the else branch; a list of 3 with
                        // counter 2 sets it to 3. Otherwise the new index comes from
                        // ArrayUtils.indexOfFirstGreater over the current experience.
                        int idx = (exp >= list.size() - 1) ?
                                list.size() :
                                ArrayUtils.indexOfFirstGreater(list, ServiceLocator.getSessionInfo().getExp());
	
	                      AchievementManager.getInstance().setCounter(idx,ename);
	                      // The experience at payout time is also stored, under the descPostfix
	                      // counter.
	                      AchievementManager.getInstance().setCounter(ServiceLocator.getSessionInfo().getExp(), descPostfix);
	                      WindowUtils.showBonus(name, value, 0);

                        // the exchange rate is read but contributes nothing
                        int summ = (Integer)ServiceLocator.getValueProvider().getValue("piastresExchangeRate") * 0 + value;
                        AchievementManager.getInstance().addToCounter(summ, "counter_collected_bonuses");
                    		}
                		}	
            	}
            else
            		{
		              // Any failure while reading or converting the fallback probability is
		              // swallowed, and no bonus is given in that case.
		              try
		              	{
			                Object obj = ServiceLocator.getFallbackProvider().getValue("dropProbAfterExpEnd");
			                prob = CommonUtils.toFloat(obj);
			                if(CommonUtils.randomFloat(0.0f, 1.0f) < prob)
			                		{
			                    addCurrency(0, value);
			                    WindowUtils.showBonus(name, value, 0);
			
			                    int summ = (Integer)ServiceLocator.getValueProvider().getValue("piastresExchangeRate") * 0 + value;
			                    AchievementManager.getInstance().addToCounter(summ, "counter_collected_bonuses");
			                		}
		              	}
		              catch (Exception e)
		              		{
		
		              		}
            		}
        		}
    		}

    /**
     * Sells a building for getPrimaryCost() times isMulti, truncated to int; 2000 with 0.5 gives
     * 1000 money1. The energy-demolition check guards it, so selling a producer cannot push usage
     * above the limit. Staff and negative energy use are released, the "count_now_" counters are
     * reversed through onRemoved, and the building is taken off the map.
     */
    public void collectProfit(Building b, double isMulti)
		    {
        if(hasEnergyForDemolition(b)) {
            int use = b.getStaffUse();
            int energyUse = b.getEnergyUse();
            int profit;
            int energy = b.getEnergyProduction();
    
            if(energy > 0)
                ServiceLocator.getCounterSource().changeEnergyProduction(-energy);
    
            wallet.changeStaff(-use);
            if(energyUse < 0)
                wallet.changeEnergyUse(-energyUse);

            profit= (int)(b.getPrimaryCost()*isMulti);
            ServiceLocator.getSessionInfo().addMoney1(profit);
            b.placeInWorld(profit, 0, 0, null);
    
            // Clears the profit bonus tied to this building, as collect and destroyBuilding do.
            ServiceLocator.getDataStore().resetHandlerValue("profitBonus", b);
    
            onRemoved(b);
            b.removeFromMap();
            b.setSelected(true);
				ServiceLocator.getGameController().markSaveNeeded();
        }
    }

    /**
     * 消耗建筑
     */
    public void destroyBuilding(Building b)
		    {
        // Final removal after destruction. Staff and energy use are released for every building.
        // Presents get no destroy experience, random event, pursuit points, profit-bonus reset,
        // enchant notice or destroy bonus table. All buildings have their counters reversed
        // through onRemoved and add to the destroy counters.
        int use = b.getStaffUse();
        int energyUse = b.getEnergyUse();

        wallet.changeStaff(-use);
        if(energyUse < 0)
            		{
           		wallet.changeEnergyUse(-energyUse);
            }

        if(!b.isPresent())
            {
            int res = b.getDestroyExp();

	        			ServiceLocator.getSessionInfo().addExp(res);
	        			b.placeInWorld(0, 0, res, null);

            // Type 2 prices the random event from getDefaultZ(), and pursuit type 2 selects
            // "destroy" entries.
            rollRandomEvent(b, 2);
			    addPursuitPoints(b,2);

            ServiceLocator.getDataStore().resetHandlerValue("profitBonus", b);
            // Enchanted buildings notify the game state of their effects before they are removed.
            if((b.getEnchantNames().size() > 0))
                ServiceLocator.getGameState().notifyEffects(b);

            spawnDestroyBonus(b);
        }

        onRemoved(b);
        AchievementManager.getInstance().addToCounter(1,"count_destroy");
        if ( b.hasBuilding() )
         {
            AchievementManager.getInstance().addToCounter(1, "count_destroy_building");
            AchievementManager.getInstance().addToCounter(1, "count_destroy_building" + "_" + String.valueOf(island.getCityIndex()+1));
				 }
	     ServiceLocator.getGameController().markSaveNeeded();
		    }

    /**
     * Removal always passes true, so the building's total cost also comes off
     * "count_luxury_level", mirroring countBuilt, which always adds it.
     */
    public void onRemoved(Building b)
		    {
        updateNowCounters(b,true);
		    }

    /**
     * Reverses the "count_now_" part of countBuilt: each counter added there is decreased by one
     * here. The per-id, group and energy decrements are each followed by updateCounterMax(0,
     * name). Names combine id and city number, e.g. id "hotel" on city index 0 gives
     * "count_now_hotel_1". Lifetime "count_total_" counters are left untouched, so prerequisites
     * stay met after demolition.
     */
    public void updateNowCounters(Building b, Boolean flag)
		    	{
				    if(b.hasBuilding())
				    {
				        AchievementManager.getInstance().addToCounter(-1,"count_now_buildings" + "_" + String.valueOf(island.getCityIndex()+1 )+ "_" + String.valueOf(b.getUnitSize()));
				        AchievementManager.getInstance().addToCounter(-1,"count_now_buildings" + "_" + String.valueOf(island.getCityIndex()+1));
				    }

				    String conter_name = "count_now_"+ b.getId();
				    AchievementManager.getInstance().addToCounter(-1,conter_name);
				    AchievementManager.getInstance().updateCounterMax(0,conter_name);

				    String conter_name2 = "count_now_"+ b.getId() + "_" + String.valueOf(island.getCityIndex()+1);
				    AchievementManager.getInstance().addToCounter(-1,conter_name2);
				    AchievementManager.getInstance().updateCounterMax(0,conter_name2);

		        ArrayList<String> groups = b.getGroup();
		        if (groups != null) {
		            for (String item : groups) {
		                AchievementManager.getInstance().addToCounter(-1, "count_now_group_" + item);
                    AchievementManager.getInstance().updateCounterMax(0, "count_now_group_" + item);
                    AchievementManager.getInstance().addToCounter(-1, "count_now_group_" + item + "_" + String.valueOf(island.getCityIndex() + 1));
                    AchievementManager.getInstance().updateCounterMax(0, "count_now_group_" + item + "_" + String.valueOf(island.getCityIndex() + 1));
		            }
		        }

		        // Matches countBuilt's condition exactly, so energy counters are removed only for
		        // buildings that added them.
		        if(b.getEnergyUse() > 0)
		        {
		            String energyName = "count_now_energy_" + b.getId();
		            AchievementManager.getInstance().addToCounter(-1,energyName);
                AchievementManager.getInstance().updateCounterMax(0,energyName);

		            energyName += "_" + String.valueOf(island.getCityIndex() + 1);
		            AchievementManager.getInstance().addToCounter(-1,energyName);
                AchievementManager.getInstance().updateCounterMax(0,energyName);
		        }

		        // The name is built from the per-id counter, e.g. "Notify_count_now_hotel";
		        // countBuilt and onRelocated post the same name.
		        NotificationCenter.getInstance().postNotification("Notify_"+conter_name,null,null);

		        if (flag)
		        AchievementManager.getInstance().addToCounter(-b.getTotalCost(),"count_luxury_level");

		        // Pending bonuses registered by countBuilt are withdrawn last.
		        ServiceLocator.getDataStore().removePendingBonuses(b.getBonuses());
		    	}

    /**
     * When isFromStorage is true, the lifetime "count_total_" counters are raised: overall, per
     * id, per city, energy and group. The "count_now_" counters, the luxury level and the pending
     * bonuses are added on every call. updateNowCounters reverses only this second group.
     */
    public void countBuilt( Building b, boolean isFromStorage)
    		{
						if(isFromStorage)
						{
								AchievementManager.getInstance().addToCounter(1,"count_build");
					      String conter_name1 = "count_total_"+ b.getId();
				        AchievementManager.getInstance().addToCounter(1,conter_name1);

				        String conter_name2 = "count_total_"+ b.getId() + "_" + String.valueOf(island.getCityIndex()+1);
				        AchievementManager.getInstance().addToCounter(1,conter_name2);

				        if (b.getEnergyUse() > 0) {
				            AchievementManager.getInstance().addToCounter(1, "count_total_energy_buildings");
				            AchievementManager.getInstance().addToCounter(1, "count_total_energy_buildings_" + String.valueOf(island.getCityIndex()+1));
				        }
			         ArrayList<String> groups = b.getGroup();
							 if (groups != null)
							 	{
			             for (String item : groups)
			              {
												AchievementManager.getInstance().addToCounter(1, "count_total_group_"+item);
												AchievementManager.getInstance().addToCounter(1,"count_total_group_"+item + "_" +String.valueOf(island.getCityIndex()+1));
							 	}
						}
		    	}

			    // The luxury level grows by the building's full total cost, which
			    // updateNowCounters subtracts again on removal.
			    AchievementManager.getInstance().addToCounter(b.getTotalCost(),"count_luxury_level");

		    	if (b.hasBuilding()) {
	        	AchievementManager.getInstance().addToCounter(1,"count_now_buildings" + "_" + String.valueOf(island.getCityIndex()+1));
	        	AchievementManager.getInstance().addToCounter(1,"count_now_buildings" + "_" + String.valueOf(island.getCityIndex()+1) + "_" + String.valueOf(b.getUnitSize()));
	        }
	
			    String conter_name2 = "count_now_"+ b.getId();
			    AchievementManager.getInstance().addToCounter(1,conter_name2);
			
			    String conter_name3 = "count_now_"+ b.getId() + "_" + String.valueOf(island.getCityIndex()+1);
			    AchievementManager.getInstance().addToCounter(1,conter_name3);

			    if(b.getEnergyUse() > 0) {
			        String conter_name = "count_now_energy_" + b.getId();
			        AchievementManager.getInstance().addToCounter(1,conter_name);
			        conter_name += "_" + String.valueOf(island.getCityIndex()+1);
			        AchievementManager.getInstance().addToCounter(1,conter_name);
			    }

			    ArrayList<String> groups = b.getGroup();
			    if (groups != null) {
			        for (String item : groups) {
			            AchievementManager.getInstance().addToCounter(1, "count_now_group_"+item);
			            AchievementManager.getInstance().addToCounter(1, "count_now_group_"+item + "_" + String.valueOf(island.getCityIndex()+1));
			        }
			    }

			    NotificationCenter.getInstance().postNotification("Notify_"+conter_name2,null,null);

			   ServiceLocator.getDataStore().addPendingBonuses(b.getBonuses());
    		}


    /**
     * Applies only in state 5. It restores the energy production removed by pullDown and refunds
     * half the demolition payment with integer division, so 301 paid returns 150. It then returns
     * the building to its earlier state.
     */
    public void harvest(Building b)
		    {
				    if(b.getState() == 5) {
				        int energy = b.getEnergyProduction();
				        if(energy > 0)
				        		{
				            wallet.changeEnergyProduction(energy);
				        		}

				        wallet.add(b.getDestroyMoneyPayed()/2L);
				        b.restoreOldState();

				    }
		    }

		/**
		 * Upgrade resources are a list indexed by upgrade level. Each element is a list of maps
		 * with "type" and "count"; the method returns null when the building has no list.
		 */
		private ArrayList<Object> getUpgradeCost(Building b, int level)
		{
       ArrayList<Object> list = b.getUpgradeResources();
			 return (list != null) ? (ArrayList<Object>)list.get(level) : null;
		}


    public boolean canUpgrade(Building b)
		    {
				    boolean result = false;
				    // Buildings that fail canUpgrade() return false without a dialog.
				    if(b.canUpgrade())
				    {
				    // Resource-priced upgrades compare every entry with the matching balance:
				    // "money1" and "money2" use session totals, and any other type uses the
				    // resource count. Any shortfall gives false without a dialog; entries money1
				    // 500 and wood 3 against 600 money1 and 2 wood fail on the wood. The
				    // money-only branch below compares getUpgradeCost() with the counter source
				    // amount and does show a dialog.
				    if(b.hasUpgradeResources())
				    {
				        result = true;
				        ArrayList<Object> resources = getUpgradeCost(b, b.getUpgradeLevel());
				        for(Object obj : resources)
				        {
				            HashMap<String, Object> resource = (HashMap<String, Object>)obj;
				            String type = (String) resource.get("type");
				            if(CommonUtils.toInt(resource.get("count")) > (type.equals("money1") ? (int) ServiceLocator.getSessionInfo().getMoney1() : (type.equals("money2") ? (int) ServiceLocator.getSessionInfo().getMoney2(): (int)ServiceLocator.getSessionInfo().getResources().getCount(type))))
				            {
				                result = false;
				            }
				        }
				        return result;
				    }
		            if(b.getUpgradeCost() > ServiceLocator.getCounterSource().getAmount())
		            			{
		                WindowUtils.showNotEnoughMoney(0);
		            			}
		            else
		            			{
		                result = true;
		            			}
				    }
				    return result;
		    }

    /**
     * Applies the same experience buff rule as buyBuilding, then sets state 4 and status 3. The
     * level itself is not raised here; that happens in onUpgraded through levelUp().
     */
    public void applyUpgradeExp(Building b)
		    {
				    int res = b.getUpgradeExp();
				    float coeff = ServiceLocator.getDataStore().getBonusValue("global_increase_exp_for_build_and_upgrade_buff")/100f;
				    if (coeff>0)
				    res = (int)((float)res*coeff+(float)res);
				    ServiceLocator.getSessionInfo().addExp(res);
				    SoundPlayer.play(R.raw.upgrade);
				    b.setState(4);
				    b.setStatus(3);
				    b.placeInWorld(0, 0, res, null);
		    }

    /**
     * Always charges. Passing false to upgradeBuildingWithCost skips the charge but keeps the
     * check, the experience and the bonus drop.
     */
    public void upgradeBuilding(Building b)   {
        upgradeBuildingWithCost(b, true);
    }

    /**
     * canUpgrade runs whatever the flag, so an upgrade the player cannot afford is refused even
     * when nothing would be charged. With resources, each entry is removed by type and count, and
     * getUpgradeCost() is charged from the wallet in both branches. The notification carries
     * false; onUpgraded posts the same name with true.
     */
    public void upgradeBuildingWithCost( Building building, boolean demolishAtUpgrade )
		    {
				    if( canUpgrade(building)) {
				        if (demolishAtUpgrade) {
				            if (building.hasUpgradeResources())
				            {
				                ArrayList<Object> resources = getUpgradeCost(building, building.getUpgradeLevel());
				                for (Object obj : resources) {
				                    HashMap<String, Object> resource = (HashMap<String, Object>) obj;
				                    String type = (String) resource.get("type");
				                    int count = CommonUtils.toInt(resource.get("count"));
			                    ServiceLocator.getSessionInfo().getResources().removeResource(type,count);
				                }

				                int money = building.getUpgradeCost();
				                wallet.add(-money);
				            }
				            else
				            {
				                int money = building.getUpgradeCost();
				                wallet.add(-money);
				            }
				        }

				        applyUpgradeExp(building);
				        spawnUpgradeBonus(building);

				        NotificationCenter.getInstance().postNotification("NotifyBuildingUpgrade",new Boolean(false),building);
				    }
		    }

     /**
      * Completes an upgrade. It adds the upgrade's extra energy production, adds getUpgradeCost()
      * to the luxury level and raises the level. The luxury amount is read before levelUp() runs.
      * Reaching level 5 counts as a perfect upgrade, except for the admin and craft buildings.
      */
     public void onUpgraded(Building b)
		     {
				     int energy = b.getUpgradeEnergyTotal();
				     if(energy > 0 ) {
				         wallet.changeEnergyProduction(energy);
				     }

				     AchievementManager.getInstance().addToCounter(b.getUpgradeCost(),"count_luxury_level");
				     b.levelUp();

				     if (b.getId().equals("hotdog")) {
				         AchievementManager.getInstance().addToCounter(1,"count_hotdog_upgrade");

				         // Upgrading the hotdog building during tutorial step 4 moves the tutorial
				         // on.
				         if ((!Tutorial.getInstance().isCompleted())&&(Tutorial.getInstance().getTutorialStep()==4))
				         Tutorial.getInstance().nextTutorialStep();

				     }

				     if (!b.getId().equals("admin") && !b.getId().equals("craft_building"))
					      {
			             if (b.getUpgradeLevel()==5)
			             		{
			                AchievementManager.getInstance().addToCounter(1,"count_"+b.getId() + "_perfect_upgrade");
                      AchievementManager.getInstance().addToCounter(1,"count_perfect_upgrade");
			             		}
					      }

				     // Same quest mechanism as in buyBuilding, keyed to the upgrade step.
				     Boolean finished = ServiceLocator.getFriendList().isQuestStep("quest_between_tutor_and_7lvl_2","building_upgrade",b.getId());
				     if (finished)
				     AchievementManager.getInstance().setCounter(1,"counter_elena_quest_" + b.getId() + "_upgrade_building");

				     // Every profitable building other than admin counts as a simple upgrade.
				     if((!b.getId().equals("admin"))&&(b.getProfit()>0))
				     		{
				            AchievementManager.getInstance().addToCounter(1,"count_simple_upgrade");
				     		}

				     // Type 4 selects the "upgrade" entries in addPursuitPoints.
				     addPursuitPoints(b,4);

				     NotificationCenter.getInstance().postNotification("NotifyBuildingUpgrade",new Boolean(true),b);
				     SocialSharing.shareFacebookUpgrade(b.getId(), String.valueOf(b.getUpgradeLevel()));
				     SocialSharing.shareTwitterUpgrade(b.getId());
		     }

    public boolean isSpeedupTimed(Building b)
    		{
        return b.isBusy();
    		}

    /**
     * Instant finish costs getTimeTier() in money2. A building that is not busy gets an operation
     * error, and too little money2 gets the currency-1 shortage dialog.
     */
    public boolean canInstantSpeedup(Building b)
		    {
        boolean res = false;
        if( !b.isBusy()) {
            WindowUtils.showOperationError();
        }
        else if( ServiceLocator.getSessionInfo().getMoney2() < b.getTimeTier())
        		{
            WindowUtils.showNotEnoughMoney(1);
        		}
        else
        		{
            res = true;
        		}
        return res;
		    }

    /**
     * Money1 alternative: compares getAlternateCost() with the counter source amount.
     */
    public boolean canSpeedup(Building b)
		    {
        boolean res = false;
        if ( !b.isBusy() )
            		{
            WindowUtils.showOperationError();
        		}
        else if ( b.getAlternateCost() > ServiceLocator.getCounterSource().getAmount() )
        		{
            WindowUtils.showNotEnoughMoney(0);        //第一种货币不足时
        		}
        else
        		{
            res = true;
        		}
        return res;
		    }

    /**
     * Second money1 option, priced by getFullRepairCost().
     */
    public boolean canSpeedupSecond(Building b)
		    {
        boolean res = false;
        if ( !b.isBusy() )
        		{
            WindowUtils.showOperationError();
        		}
        else if ( b.getFullRepairCost() > ServiceLocator.getCounterSource().getAmount() )
        		{
            WindowUtils.showNotEnoughMoney(0);
        		}
        else
        		{
            res = true;
        		}
        return res;
		    }

    /**
     * updateState() runs before canInstantSpeedup reads isBusy(). On success, money2 is charged,
     * secondary experience is granted, the action is logged with its cost, and finishNow() ends
     * the timer.
     */
    public void instantSpeedup(Building b)
		    {
        b.updateState();
        if ( canInstantSpeedup(b) )
        		{
            int cost = b.getTimeTier();
            ServiceLocator.getSessionInfo().addMoney2(-cost);

            int res = b.getSecondaryExp();
            ServiceLocator.getSessionInfo().addExp(res);

            Analytics.getInstance().logEvent("egi","type","action","itemId","instantSpeedup","cost",cost);

            SoundPlayer.play(R.raw.upgrade);
            b.placeInWorld(0, 0, res, null);
            b.finishNow();

            AchievementManager.getInstance().addToCounter(1, "count_instant_speedup");
        		}
		    }

    /**
     * Pays getAlternateCost() in money1, grants secondary experience and calls
     * applyPartialPayment(); unlike instantSpeedup it does not call finishNow().
     */
    public void speedup( Building b )
		    {
        b.updateState();
        if( canSpeedup(b))
        		{
            wallet.add(-b.getAlternateCost());

            int res = b.getSecondaryExp();
            ServiceLocator.getSessionInfo().addExp(res);

            SoundPlayer.play(R.raw.upgrade);
            b.applyPartialPayment();

            AchievementManager.getInstance().addToCounter(1,"count_speedup");
            b.placeInWorld(0, 0, res, null);
        		}
    		}


    /**
     * Same flow priced by getFullRepairCost(). It grants tertiary experience, calls
     * applyHalfRepairPayment(), and shares the "count_speedup" counter with speedup.
     */
    public void speedupAlt( Building b )
		    {
        b.updateState();
        if( canSpeedupSecond(b))
        		{
            wallet.add(-b.getFullRepairCost());

            int res = b.getTertiaryExp();
            ServiceLocator.getSessionInfo().addExp(res);

            SoundPlayer.play(R.raw.upgrade);
            b.applyHalfRepairPayment();

            AchievementManager.getInstance().addToCounter(1,"count_speedup");

            b.placeInWorld(0, 0, res, null);
        		}
    		}

    public boolean canPayRepair(Building b)
		    {
        boolean res = false;
        if(!b.isBroken())
        		{
            if(b.getId().equals("hotel_atlass"))
            		{
                if(b.getRepairCost() > ServiceLocator.getSessionInfo().getMoney2())
                		{
                    WindowUtils.showNotEnoughMoney(1);
                		}
            		}
        		}
        else
        		{
            // For broken buildings, the repair cost is compared with the counter source amount,
            // and true is returned only when it fits.
            if(b.getRepairCost() > ServiceLocator.getCounterSource().getAmount())
            		{
                WindowUtils.showNotEnoughMoney(0);
            		}
            else
            		{
                res = true;
            		}
        		}
        return res;
		    }

    /**
     * Awards pay experience, starts the repair, may spawn a wonder resource, and drops the repair
     * bonus table. buildInstantly calls it after taking payment.
     */
    public void finishBuild(Building b)
		    {
        int res = b.getPayExp();
        ServiceLocator.getSessionInfo().addExp(res);

        SoundPlayer.play(R.raw.object_installation);
        b.startRepair();

        spawnWonder(b);
        spawnSecondaryBonus(b);

        b.placeInWorld(0, 0, res, null);
    		}

    /**
     * Takes the repair cost from the wallet only when canPayRepair allows it, then finishes
     * through finishBuild.
     */
    public void buildInstantly( Building b)
		    {
        if(canPayRepair(b))
        		{
            int cost = b.getRepairCost();
            wallet.add(-cost);
            finishBuild(b);
        		}
    		}

    /**
     * Free repair: no money moves here. The random event uses type 1, priced from the repair cost,
     * and pursuit type 1 selects "repair" entries.
     */
    public void repair(Building b)
		    {
		        b.restartRepair();
		        rollRandomEvent(b, 1);
			    addPursuitPoints(b,1);

            AchievementManager.getInstance().addToCounter(1,"count_repair");
            AchievementManager.getInstance().addToCounter(1,"count_repair"+"_"+String.valueOf(island.getCityIndex()+1));
            if (b.getId().equals("elizabeth_hotel")) {
                AchievementManager.getInstance().addToCounter(1,"count_repair"+"_elizabeth_hotel");
            }
		    }

    /**
     * Decides which buildings collect() accepts under the current collectMode; see the field for
     * the mode values.
     */
    public boolean isCollectable(Building b)
		    {
        boolean res = true;

        if(collectMode == 0 || collectMode == 1)
        		{
            res = b.isWaitingForWarehouse();
        		}
        else if(collectMode == 2)
        		{
            if(b.getProfit() > 0 && b.getState() == 3)
            		{
                res = true;
            		}
            else
            		{
                res = false;
            		}
        		}
        else
        		{
            res = false;
        		}

        return res;
		    }

    public void collect(Building b)
		    {
        if ( isCollectable(b))
        		{
            // A pending debuff alert is shown on the first collect, and only once.
            if(ServiceLocator.getSessionInfo().getBuffs().getPendingUpdate())
            		{
                WindowUtils.showDebuffAlert();
                ServiceLocator.getSessionInfo().getBuffs().setPendingUpdate(false);
            		}

            // Income is the building's accumulated profit. For money1 buildings, each enchant
            // carrying "enchantProfitProbability" gets its own roll. On success the extra is value
            // × income rounded, and a later success replaces an earlier one rather than adding to
            // it. Income 200 with value 0.5 gives 100 extra, so 300 is credited.
            int income = b.getAccumulatedProfit();
            int doubleIncome = 0;
            boolean sndPlayed;
            if(!b.usesPiastres())
            		{
                // Read before the wallet and breakage changes below. It later decides whether the
                // random event, wonder, primary bonus and pursuit points run.
                sndPlayed = b.isWaitingForWarehouse();
                DataStore config = ServiceLocator.getDataStore();
                for (String str : b.getEnchantNames()) {
                    // calculate bonus
                    if (ServiceLocator.getGameState().getBonusNames(str).contains("enchantProfitProbability")) {
                        Number value = ServiceLocator.getGameState().sumValue(str, "enchantProfitProbability");
                        Number chance = ServiceLocator.getGameState().getProbability(str, "enchantProfitProbability");
                        Random random = new Random();
                        if (random.nextDouble() <= chance.doubleValue()) {
                            // bonus added
                            doubleIncome = (int)Math.round(value.doubleValue() * income);
                        }
                    }
                }

                wallet.add(income + doubleIncome);
                config.resetHandlerValue("profitBonus", b);

                addCollected(income + doubleIncome, 0, 0);
        		}
            else
            		{
                // A piastre building with nothing accumulated returns here, before experience,
                // counters, sound and drops.
                if (income <= 0)
                    return;
                sndPlayed = b.isWaitingForWarehouse();
                ServiceLocator.getSessionInfo().addMoney2(income);
                addCollected(0, income, 0);
            		}

            String precisionEffect = null;
            int precisionGain = 0;
            // Green needs the elapsed time within 2 of the collect time, and yellow within 2 of
            // 70% of it. Both checks run, so when both match, yellow wins: with collect time 5 and
            // elapsed 4, the distances are 1 and 0.5. The gain equals the worker slot count.
            if(!b.usesPiastres())
            		{
                // collecting close to the exact moment gives a precision bonus
                if(Math.abs(b.getStateElapsed() - b.getCollectTime()) < 2.0f)
                		{
                    precisionGain = b.getWorkerSlots();
                    AchievementManager.getInstance().addToCounter(precisionGain,"summ_precision_green_buck");
                    precisionEffect = "snipe_green.png";
                		}
                 if(Math.abs(b.getStateElapsed() - b.getCollectTime()*0.7f) < 2.0f)
                 		{
                     precisionGain = b.getWorkerSlots();
                     AchievementManager.getInstance().addToCounter(precisionGain,"summ_precision_yellow_buck");
                     precisionEffect = "snipe_gold.png";
                 		}
            		}

            // The xmas_tree_3 building gives no experience and never shows the per-building popup.
            if (!b.getId().equals("xmas_tree_3")) {
                int xpSrc = b.getPayExp();
	            ServiceLocator.getSessionInfo().addExp(xpSrc);
	            addCollected(0,0,xpSrc);
			// During bulk collection the popup is skipped, and runCollect shows the summed totals
			// instead.
			if (!isCollecting()) {
				if (b.usesPiastres()) {
					b.placeInWorldSized(0, income, 0, doubleIncome, xpSrc, null);
				} else {
					b.placeInWorldFull(income, 0, doubleIncome, 0, xpSrc, precisionEffect, precisionGain);
				}
			}
        	}
        	
        	// The first hotdog collect stores its income in the first counter. A later collect
        	// fills the second counter once, and only after an upgrade.
        	if (b.getId().equals("hotdog")) {
        	if (AchievementManager.getInstance().getCounter("count_hotdog_paytimes")==0) {
        	AchievementManager.getInstance().addToCounter(income, "count_hotdog_paytimes");
        	} else {
        	if ((AchievementManager.getInstance().getCounter("count_hotdog_paytimes_2")==0)&&(b.getUpgradeLevel()>0)) {
        	AchievementManager.getInstance().addToCounter(income, "count_hotdog_paytimes_2");
        	}
        	}
        	}
        	// The collect sound is also suppressed during bulk collection, so a bulk pass plays
        	// only collectAllWithCost's single sound.
        	if (!isCollecting()) {
            SoundPlayer.play(b.getCollectSoundId());
        	}
            // Breakage is checked only after income has been credited.
            b.checkBreakage();

            AchievementManager.getInstance().addToCounter(1,"count_collect");
            if (b.getId().equals("building_airship"))
						AchievementManager.getInstance().addToCounter(1,"count_collect_airship");
            // Only money1 income adds to "summ_collect"; piastre income does not.
            if (!b.usesPiastres())
						AchievementManager.getInstance().addToCounter(income,"summ_collect");
            if ( sndPlayed )
            		{
                // Type 0 prices the random bonus from the profit, and pursuit type 0 selects
                // "collect" entries.
                rollRandomEvent(b, 0);
                spawnWonder(b);
                spawnPrimaryBonus(b);
                addPursuitPoints(b, 0);
            }
            // Building drops go through applyRewards, with its affordability checks and burst
            // effects at the status position.
            applyRewards(b.getDrop(), b.getStatusPosition(), false);
        }
    }

    /**
     * Awards chestPursuit points for an action. Type codes are 0 collect, 1 repair, 2 destroy, 3
     * build and 4 upgrade. An entry matches when its "name" equals the building id and its
     * "action" equals the type's word. A random float below the entry's "chance" spawns the points
     * as a map drop and adds them to the session counter named by "points_id". Every matching
     * entry of every event is tried, and the method returns false in all cases.
     */
    public boolean addPursuitPoints(Building build, int type)
		    {
		        String buildId = build.getId();
		        ArrayList<GameEvent> events = ServiceLocator.getItemRegistry().getEventsByName("chestPursuit", false);
		        if (events!=null) {
		        	for (GameEvent event : events) {
	
			        // The icon defaults to the diamond; a "style" option replaces it, e.g. "gold"
			        // gives "pursuit_gold.png".
			        String iconName = "pursuit_diamond.png";
			
	           	ArrayList<HashMap> buildings = (ArrayList<HashMap>)event.getOptions().get("buildings");
	            	if (buildings != null) {
	               		if (event.getOptions().containsKey("style")) {
	               		  String style = (String)event.getOptions().get("style");
	               			iconName = String.format("pursuit_%s.png", style);
	               		}
	               		String pointsId = (String)event.getOptions().get("points_id");
			
			            	for (HashMap hm : buildings) {
			                if (hm.get("name").equals(buildId)) {
			                    String action = String.valueOf(hm.get("action"));
			                    // The chance is stored as a string and parsed as a double; a fresh
			                    // Random draws a float in [0, 1), so chance 0.25 succeeds about
			                    // once in four.
			                    Double chance = Double.valueOf((String)hm.get("chance"));
			                    Random rand = new Random();
			                    float ch = rand.nextFloat();
			                    Log.e("","rand="+ch+" chance="+chance);
			                    switch (type) {
			                        case 0: {
			                            if (action.equals("collect")) {
			                                if (ch < chance) {
			                                    // Points are parsed from their string form, so both
			                                    // numeric and string values in the event options
			                                    // work.
			                                    int points = Integer.parseInt(String.valueOf(hm.get("points")));
			                                    island.spawnMoneyDrop(points, build.getStatusPosition(), iconName);
			                                    ServiceLocator.getSessionInfo().addCounter(points, pointsId);
			                                }
			                            }
			                        }break;
			                        case 1: {
			                            if (action.equals("repair")) {
			                                if (ch < chance) {
			                                    int points = Integer.parseInt(String.valueOf(hm.get("points")));
			                                    island.spawnMoneyDrop(points, build.getStatusPosition(), iconName);
			                                    ServiceLocator.getSessionInfo().addCounter(points, pointsId);
			                                }
			                            }
			                        }break;
			                        case 2: {
			                            if (action.equals("destroy")) {
			                                if (ch < chance) {
			                                    int points = Integer.parseInt(String.valueOf(hm.get("points")));
			                                    island.spawnMoneyDrop(points, build.getStatusPosition(), iconName);
			                                    ServiceLocator.getSessionInfo().addCounter(points, pointsId);
			                                }
			                            }
			                        }break;
			                        case 3: {
			                            if (action.equals("build")) {
			                                if (ch < chance) {
			                                    int points = Integer.parseInt(String.valueOf(hm.get("points")));
			                                    island.spawnMoneyDrop(points, build.getStatusPosition(), iconName);
			                                    ServiceLocator.getSessionInfo().addCounter(points, pointsId);
			                                }
			                            }
			                        }break;
			                        case 4: {
			                            if (action.equals("upgrade")) {
			                                if (ch < chance) {
			                                    int points = Integer.parseInt(String.valueOf(hm.get("points")));
			                                    island.spawnMoneyDrop(points, build.getStatusPosition(), iconName);
			                                    ServiceLocator.getSessionInfo().addCounter(points, pointsId);
			                                }
			                            }
			                        }break;
			                    }
			                }
			            }
			        }
	           }

		        }
		        return false;
		    }


    /**
     * Null or empty maps return true and change nothing. Missing "money1", "money2" and "exp"
     * count as 0. If either affordability check fails, the matching shortage dialog appears,
     * nothing is granted and false is returned.
     */
    public boolean applyRewards(HashMap<String, Object> rewards, e position, boolean isFromStorage) {
        boolean result = true;
        if (rewards != null && rewards.size() > 0) {
            int money1 = (rewards.containsKey("money1")) ? (Integer)rewards.get("money1") : 0;
            int money2 = (rewards.containsKey("money2")) ? (Integer) rewards.get("money2"): 0;
            int exp = (rewards.containsKey("exp")) ? (Integer)rewards.get("exp") : 0;
            HashMap<String, Object> resources = (rewards.containsKey("resources")) ? (HashMap<String, Object>)rewards.get("resources") : null;

            if (!ServiceLocator.getSessionInfo().canAffordMoney1(money1)) {
                WindowUtils.showNotEnoughMoney(0);
                result = false;
            }
            else if (!ServiceLocator.getSessionInfo().canAffordMoney2(money2)) {
                WindowUtils.showNotEnoughMoney(1);
                result = false;
            }
            else {
                // Only positive amounts are granted, each with its own burst effect at the given
                // position.
                if (money1 > 0) {
                    MapEffects.playBurstEffect(position, "money_bucks.png", 1);
                    ServiceLocator.getSessionInfo().addMoney1(money1);
                }
                if (money2 > 0) {
                    MapEffects.playBurstEffect(position, "money_piastre.png", 1);
                    ServiceLocator.getSessionInfo().addMoney2(money2);
                }
                if (exp > 0) {
                    MapEffects.playBurstEffect(position, "fly_xp_light.png", 1);
                    ServiceLocator.getSessionInfo().addExp(exp);
                }

                if (resources != null && resources.size() > 0) {
                    for (String rec : resources.keySet()) {
                        // Each resource count must be an Integer; it is added to the resource
                        // named by its key, with an icon burst taken from that resource's large
                        // icon path.
                        int count = (Integer)resources.get(rec);
                        MapEffects.playBurstEffect(position, "icons/" + ServiceLocator.getSessionInfo().getResources().getLargeIconPath(rec), 1);
                        ServiceLocator.getSessionInfo().getResources().addResource(rec, count);
                    }
                }
            }
        }

        return result;
    }

    /**
     * The chance comes from "resourceBonusProb" and is compared with Math.random() using <=, so
     * 0.1 hits about one time in ten. A hit adds one unit of the resource key returned by
     * getFormattedTime("wonder") and spawns a matching drop on the map.
     */
    private void spawnWonder(Building b) {
        double chance = (Double)ServiceLocator.getFallbackProvider().getValue("resourceBonusProb");
        if (Math.random() <= chance) {
            ResourceManager rm = ServiceLocator.getSessionInfo().getResources();
            String spec = rm.getFormattedTime("wonder");
            rm.addResource(spec, 1);

            e position = b.sprite.getPosition();
            g size = b.sprite.getContentSize();
            e center = e.a(position.a + size.a/2.0f, position.b + size.b/2.0f);
            island.spawnDrop(1, "resource", spec, center);
        }
    }

    /**
     * A null reward id does nothing. Otherwise the named reward table is granted through the data
     * store, and each resulting item is dropped on the map at the building.
     */
    private void spawnBonusEffect(String rewardId, Building building) {
        if (rewardId != null) {
            ArrayList<RewardItem> resultRewards = ServiceLocator.getDataStore().grantRewards(RewardTable.loadTable(rewardId));

            e buildingPosition = building.sprite.getPositionRef();
            g size = building.sprite.getContentSize();
            e center = e.c(buildingPosition.a + size.a/2.0f, buildingPosition.b + size.b/2.0f);

            island.spawnDrops(resultRewards, center);
        }
    }

    /**
     * Collect bonus, used by collect().
     */
    private void spawnPrimaryBonus(Building building) {
        spawnBonusEffect(building.getPayBonus(), building);
    }

    /**
     * Repair bonus, used by finishBuild.
     */
    private void spawnSecondaryBonus(Building building) {
        spawnBonusEffect(building.getRepairBonus(), building);
    }

    /**
     * Upgrade bonus, used by upgradeBuildingWithCost.
     */
    private void spawnUpgradeBonus(Building building) {
        spawnBonusEffect(building.getUpgradeBonus(), building);
    }

    /**
     * Destroy bonus, used by destroyBuilding for non-present buildings.
     */
    private void spawnDestroyBonus(Building building) {
        spawnBonusEffect(building.getDestroyBonus(), building);
    }

    public boolean isRelocatable(Building b) {
        return b.canRelocate();
    }

    public void relocate(Building b) {
        if (isRelocatable(b)) {
            // Relocation is allowed under the same condition as canRelocate(). Otherwise the
            // piastre shortage dialog is shown.
            startRelocate(b);
        }
        else {
            WindowUtils.showNotEnoughMoney(1);
        }
    }

    /**
     * Posts ActionRelocateBuilding before onSelect(), so listeners see the request first.
     */
    public void startRelocate(Building b) {
        NotificationCenter.getInstance().postNotification("ActionRelocateBuilding",null,b);
        b.onSelect();
    }

    /**
     * Plays the placement sound, then counts a relocation only when p differs from getPosition()
     * in either tile coordinate and the tutorial is complete. The posted "Notify_count_now_<id>"
     * matches the one from countBuilt. Placing xmas_castle_2_12 marks the xmas event as completed.
     */
    public void onRelocated(Building b, TilePoint p) {
        SoundPlayer.play(R.raw.object_installation);
        TilePoint oldP = b.getPosition();
        if ((oldP.tileX !=p.tileX || oldP.tileY !=p.tileY)&&(Tutorial.getInstance().isCompleted())) {
            AchievementManager.getInstance().addToCounter(1,"count_relocate");
        }

        String conter_name = "count_now_"+ b.getId();
        NotificationCenter.getInstance().postNotification("Notify_"+conter_name,null,null);
        b.onDeselect();
        
        if (b.getId().equals("xmas_castle_2_12")) {
            AchievementManager.getInstance().setCounter(1,"count_xmas_completed");
        }
    }

    /**
     * Uses a default text size of 14.
     */
    public TextView createTextView(String text, String color, boolean bold) {
        return createTextView(text, color, bold, 14);
    }

    /**
     * The color goes through Color.parseColor, so it must be a "#RRGGBB"-style string or a known
     * color name; an invalid string throws IllegalArgumentException.
     */
    public TextView createTextView(String text, String color, boolean bold, int textSize) {
        Context context = c.g().b().getApplicationContext();
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(Color.parseColor(color));
        if (bold) {
            tv.setTypeface(null, Typeface.BOLD);
        }
        tv.setTextSize(textSize);

        return tv;
    }

    private View createItemCell(String labelText, String valueText, String iconName, int index) {
        // The "-1" color tells inflateItemCell to keep the layout's own value color.
        return inflateItemCell(labelText, valueText, new String("-1"), false, iconName, index);
    }

    /**
     * With bonus true, the value is shown bold in the highlight color, which marks values changed
     * by active buffs.
     */
    private View createItemCell(String labelText, String valueText, String iconName, int index, boolean bonus) {
        return bonus ?
                inflateItemCell(labelText, valueText, "#0E760E", true, iconName, index) :
                inflateItemCell(labelText, valueText, new String("-1"), false, iconName, index);
    }

    /**
     * Inflates one row with a label, a value and an icon.
     */
    private View inflateItemCell(String labelText, String valueText, String color, boolean boldValues, String iconName, int index) {
        Context context = c.g().b().getApplicationContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout cell = (RelativeLayout)inflater.inflate(R.layout.building_view_item_cell, null, false);
        TextView labelView = (TextView)cell.findViewById(R.id.item_caption);
        ImageView imageView = (ImageView)cell.findViewById(R.id.item_image);
        TextView valueView = (TextView)cell.findViewById(R.id.item_value);

        valueView.setText(valueText);

        if (!color.equals("-1")) {
            valueView.setTextColor(Color.parseColor(color));
        }
        labelView.setText(labelText);

        if (boldValues) {
            valueView.setTypeface(null, Typeface.BOLD);
        }

        // The icon is read from assets under "icons/building/". A missing or unreadable file is
        // only logged, and the image stays empty.
        try {
            AssetManager assets = c.a.getAssets();
            InputStream bitmapStream = assets.open("icons/building/"+iconName);
            Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream);
            imageView.setImageBitmap(bitmap);
        }
        catch (Exception e) {
            Log.e("Building", "icon item lost");
        }

        // Every row after the first (non-zero index) gets a top margin of -4 dp so rows sit
        // tighter; at density 2 that is -8 px.
        if (index != 0) {
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            float pos = - 4*c.g().b().getResources().getDisplayMetrics().density;
            layoutParams.setMargins(0, CommonUtils.toInt(pos), 0, 0);
            cell.setLayoutParams(layoutParams);
        }

        return cell;
    }

    /**
     * Rebuilds the shop info panel for a building id from its storage description. Rows follow a
     * fixed order: price, max cash, energy, staff, experience, build time and count. index counts
     * the rows added, so only the first row has no negative margin. isB leaves out the price row.
     * Bonus texts and plant or monument footers follow as plain text views.
     */
    public void fillPriceInfo(LinearLayout linearLayout, String id, boolean isB) {
        linearLayout.removeAllViews();
        HashMap desc = ServiceLocator.getStorageRegistry().getBuilding(id);
        int index = 0;

        // The "piastres" key switches the max-cash text and icon to the money2 variant.
        boolean flag = desc.containsKey("piastres");

        // The world wonder gets an extra explanatory text above all rows.
        if( id.equals("world_wonder"))
        {
            View view = createTextView(IslandGameManager.localizeId(R.string.ww_info_text), "#733600", false);
            linearLayout.addView(view);
        }

        if (!isB) {
            int money1 = 0;
            try {
                money1 = CommonUtils.toInt(desc.get("money1"));
            }
            catch (Exception e) {
                money1 = 0;
            }

            int money2 = 0;
            try {
                money2 = CommonUtils.toInt(desc.get("money2"));
            }
            catch (Exception e) {
                money2 = 0;
            }

            // Applies the same economyBonus percentage as buyBuilding. Money1 takes precedence,
            // and money2 is shown only when the discounted money1 is zero.
            float bonus = 1f - ServiceLocator.getDataStore().getHandlerValue("economyBonus", null) / 100.0f;
            int count = Math.round(money1*bonus);
            int summ = Math.round(money2*bonus);
            
            String captText = IslandGameManager.localize("priceMoney1ComplexTextCaption");
            if (count > 0) {
                String value = IslandGameManager.localize("priceMoney1ComplexTextValue");
                String valueStr = CommonUtils.formatNumberSpaced(count);
                value = String.format(value, valueStr);
                View moneyPrice = createItemCell(captText, value, "cash.png", index);
                linearLayout.addView(moneyPrice);
                ++index;
            }
            else if (summ > 0) {
                String value = IslandGameManager.localize("priceMoney2ComplexTextValue");
                String valueStr = CommonUtils.formatNumberSpaced(summ);
                value = String.format(value, valueStr);
                View moneyPrice = createItemCell(captText, value, "cash_piaster.png", index);
                linearLayout.addView(moneyPrice);
                ++index;
            }
        }

        int maxMoney = 0;
        try {
            maxMoney = CommonUtils.toInt(desc.get("max_cash"));
        }
        catch (Exception e) {
            maxMoney = 0;
        }

        if (maxMoney > 0) {
            int payTime = 0;
            try {
                payTime = CommonUtils.toInt(desc.get("pay_time"));
            }
            catch (Exception e) {
                payTime = 0;
            }

            String valueStr;
            if(!flag) {
                valueStr = IslandGameManager.localize("maxCashComplexTextMoney1Value");
            }
            else {
                valueStr = IslandGameManager.localize("maxCashComplexTextMoney2Value");
            }
            // Piastre buildings show the piastre cash icon; others show the plain one.
            String icon = flag ? "cash_piastr_by.png" : "cash_by.png";
            String value = CommonUtils.formatDuration(payTime);
            String cashText = IslandGameManager.localize("maxCashComplexTextMoney1Caption");
            String text = String.format(valueStr, CommonUtils.formatNumberSpaced(maxMoney), value);

            View item = createItemCell(cashText, String.format(text), icon, index);
            linearLayout.addView(item);
            ++index;
        }

        int energy = 0;
        try {
            energy = CommonUtils.toInt(desc.get("energy"));
        } catch (Exception e) {
            energy = 0;
        }

        // Positive energy gets an explicit "+", while negative values carry their own minus sign
        // from formatting.
        if (energy > 0) {
            String energyText = IslandGameManager.localize("energyUseComplexTextValue");
            String energyCaption = IslandGameManager.localize("energyUseComplexTextCaption");
            String text = String.format(energyText, energy);
            text = "+" + text;

            View item = createItemCell(energyCaption, text, "energy_use.png", index);
            linearLayout.addView(item);
            ++index;
        }
        else if (energy < 0) {
            String energyText = IslandGameManager.localize("energyUseComplexTextValue");
            String energyCaption = IslandGameManager.localize("energyUseComplexTextCaption");
            String text = String.format(energyText, energy);

            View item = createItemCell(energyCaption, text, "energy_use.png", index);
            linearLayout.addView(item);
            ++index;
        }

        int staff = 0;
        try {
            staff = CommonUtils.toInt(desc.get("staff"));
        } catch (Exception e) {
            staff = 0;
        }

        // Only staff consumption (negative values) is shown.
        if (staff < 0) {
            String staffText = IslandGameManager.localize("staffUseComplexTextValue");
            String staffCaption = IslandGameManager.localize("staffUseComplexTextCaption");
            String text = String.format(staffText, staff);

            View item = createItemCell(staffCaption, text, "staff.png", index);
            linearLayout.addView(item);
            ++index;
        }

        String pack = (String)desc.get("pack");
        // A non-empty "pack" keeps full experience, as does a money2 price or the
        // "not_decrease_exp" key.
        boolean hasPack = pack != null && !pack.equals("");
        boolean notDecreaseExp = desc.containsKey("not_decrease_exp");
        int exp = 0;
        int lev = 0;
        try {
            lev = CommonUtils.toInt(desc.get("level"));
        } catch(Exception e) {

        }

        int money2 = 0;
        try {
            money2 = CommonUtils.toInt(desc.get("money2"));
        } catch(Exception e) {

        }

        float coef;
        // Other buildings are scaled by getExpFactor on the gap between the player's level and the
        // building's level.
        if (money2 > 0 || hasPack || notDecreaseExp) {
            coef=1;
        }
        else {
            coef = getExpFactor(lev);
        }

        // pearl_caravan always shows its full experience without scaling.
        if(id.equals("pearl_caravan")) {
            exp = CommonUtils.toInt(desc.get("exp"));
        }
        else {
            try {
                exp = (int)(coef*CommonUtils.toInt(desc.get("exp")));
            } catch(Exception e) {
                exp = 0;
            }
        }

        if ( exp > 0) {
            // The shown experience is exp × (1 + mult%) + add, so 100 with mult 20 and add 5 shows
            // 125. Any active buff switches the value to the highlighted bold style.
            int base = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_increase_exp_for_build_and_upgrade_buff", "add");
            float coeff = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_increase_exp_for_build_and_upgrade_buff", "mult")/100.0f;

            String expText = IslandGameManager.localize("experienceComplexTextValue");
            String expCaption = IslandGameManager.localize("experienceComplexTextCaption");
            String text = String.format(expText, (int)(exp*(1+coeff)) + base);

            boolean flag2 = (base > 0 || coeff > 0);

            View item = createItemCell(expCaption, text, "exp.png", index, flag2);
            linearLayout.addView(item);
            ++index;
        }

        int time = 0;
        try {
            time = CommonUtils.toInt(desc.get("construct_time"));
        }
        catch (Exception e) {
            time = 0;
        }

        // Energy producers first lose the energy-building buff: 600 s with 10% and add 0 gives
        // 540. The shown time then applies only the construction-time multiplier, so 540 with 20%
        // shows 432.
        if (energy > 0) {
            int baseTime = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_decrease_build_time_energy_building_buff", "add");
            float coeffTime = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_decrease_build_time_energy_building_buff", "mult")/100.0f;
            time = (int)(time*(1-coeffTime)) + baseTime;
        }

        if (time > 0) {
            float coeffTime = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_decrease_construct_time_building_buff", "mult")/100.0f;
            int baseTime = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_decrease_build_time_energy_building_buff", "add");
            float coeffTime2 = ServiceLocator.getDataStore().getActiveBonusTotalByType("global_decrease_build_time_energy_building_buff", "mult")/100.0f;

            String energyText = IslandGameManager.localize("constructTimeComplexTextValue");
            String energyCaption = IslandGameManager.localize("constructTimeComplexTextCaption");
            String text = String.format(energyText, CommonUtils.formatDuration((int)(time*(1-coeffTime))));

            // The highlight appears when any of the three buff parts is non-zero, even if it did
            // not change the shown time.
            boolean flag2 = (coeffTime != 0 || baseTime != 0 || coeffTime2 != 0);

            View item = createItemCell(energyCaption, text, "constract_time.png", index, flag2);
            linearLayout.addView(item);
            ++index;
        }

        int maxCount = 0;
        try {
            maxCount = CommonUtils.toInt(desc.get("maxcount"));
        }
        catch (Exception e) {
            maxCount = 0;
        }

        // The count adds buildings in the stats store to those on the scene host. Without a
        // maximum, only the current count is shown.
        int hasCount = ServiceLocator.getStatsStore().countBuildings(id, true) + ServiceLocator.getSceneHost().countBuildings(id);

        if(maxCount > 0) {
            String valStr = IslandGameManager.localize("maxBuildingCountComplexTextValueFrom");
            String capStr = IslandGameManager.localize("maxBuildingCountComplexTextCaption");
            valStr = String.format(valStr, hasCount, maxCount);

            View item = createItemCell(capStr, valStr, "building_count.png", index);
            linearLayout.addView(item);
            ++index;
        }
        else {
            String valStr = IslandGameManager.localize("maxBuildingCountComplexTextValue");
            String capStr = IslandGameManager.localize("maxBuildingCountComplexTextCaption");
            valStr = String.format(valStr, hasCount);

            View item = createItemCell(capStr, valStr, "building_count.png", index);
            linearLayout.addView(item);
            ++index;
        }

        // Bonus texts come from "bonus_<name>_text", filled with the absolute "value" of the
        // matching entry in the "bonuses" config map; empty names are skipped.
        ArrayList<String> bonuses = (ArrayList<String>)(desc.get("bonuses"));
        if (bonuses != null)
        for (String bonusName : bonuses) {
            if(bonusName.length() > 0) {
                    String text = IslandGameManager.localize(String.format("bonus_%s_text", bonusName));

                    int value = Math.abs(((Integer)((HashMap<String, Object>)((HashMap<String, Object>)ServiceLocator.
                                    getValueProvider().getValue("bonuses")).get(bonusName)).get("value")));
                    text = String.format(text, value);
                    View bonusView = createTextView(text, "#733600", false);
                    linearLayout.addView(bonusView);

           }
        }
                
        boolean isPlant = CommonUtils.toBoolean(desc.get("plant"));
        boolean isMon = CommonUtils.toBoolean(desc.get("monument"));
        
        // Plants and monuments get a footer: a custom "shopLabel" if present, otherwise a default
        // text. Monuments with resources use a smaller size-5 spacer before it.
        if (isPlant || isMon) {
        	if (desc.containsKey("shopLabel")) {
        		String text = (String)desc.get("shopLabel");
        		View temp = createTextView("\n", "#733600", false);
        		linearLayout.addView(temp);
        		temp = createTextView(IslandGameManager.localize(text), "#733600", false);
        		linearLayout.addView(temp);
        	}
        	else if (isPlant) {
        		View temp = createTextView("\n", "#733600", false);
        		linearLayout.addView(temp);
        		temp = createTextView(IslandGameManager.localize("plantDefaulText"), "#733600", false);
        		linearLayout.addView(temp);
        	} else if (isMon) {
        		if (!desc.containsKey("resources")) {
        			View temp = createTextView("\n", "#733600", false);
        			linearLayout.addView(temp);
        		} else {
        			View temp = createTextView("\n", "#733600", false, 5);
        			linearLayout.addView(temp);        			
        		}
        		View temp = createTextView(IslandGameManager.localize("monumentDefaulText"), "#733600", false);
        		linearLayout.addView(temp);
        	}
        }
    }

    /**
     * Builds a plain-text version of the same information, one line per item. Values are read with
     * direct (Integer) casts, so a missing key or a non-Integer value drops to 0 through the
     * caught exception. The size line is always added, and a level line is added when the required
     * level is above the player's.
     */
    public String buildInfoText(String id, boolean isB) {
        StringBuilder sb = new StringBuilder(100);
        HashMap desc = ServiceLocator.getStorageRegistry().getBuilding(id);

        boolean flag = desc.containsKey("piastres");

        if (!isB) {
            int money1 = 0;
            try {
                money1 = (Integer)desc.get("money1");
            }
            catch (Exception e) {
                money1 = 0;
            }

            int money2 = 0;
            try {
                money2 = (Integer)desc.get("money2");
            }
            catch (Exception e) {
                    money2 = 0;
            }

            // Same discount and money1-first rule as in fillPriceInfo.
            float bonus = 1f - ServiceLocator.getDataStore().getHandlerValue("economyBonus", null) / 100.0f;
            int count = Math.round(money1*bonus);
            int summ = Math.round(money2*bonus);

            if (count > 0) {
                String text = String.format(c.g().b().getString(R.string.priceMoney1Text), count);
                sb.append(text).append("\n");
            }

            else if (summ > 0) {
                String text = String.format(c.g().b().getString(R.string.priceMoney2Text), summ);
                sb.append(text).append("\n");
            }
        }

        int maxMoney = 0;
        try {
            maxMoney = (Integer)desc.get("max_cash");
        }
        catch (Exception e) {
            maxMoney = 0;
        }

        if (maxMoney > 0) {
            int payTime = 0;
            try {
                payTime = (Integer)desc.get("pay_time");
            }
            catch (Exception e) {
                payTime = 0;
            }
            String valueStr;
          if(!flag) {
              valueStr = c.g().b().getString(R.string.maxCashText);
          }
            else {
              valueStr = c.g().b().getString(R.string.maxCashTextMoney2);
          }
            String value = CommonUtils.formatDuration(payTime);
            String text = String.format(valueStr, maxMoney, value);
            sb.append(text).append("\n");
        }

        int energy = 0;
        try {
            energy = (Integer)desc.get("energy");
        }
        catch (Exception e) {
            energy = 0;
        }

        if (energy > 0) {
            String text = String.format(c.g().b().getString(R.string.generateEnergyText), energy);
            sb.append(text).append("\n");
        }
        else if (energy < 0) {
            // Consumption is shown as a positive number by negating it; staff below works the same
            // way.
            String text = String.format(c.g().b().getString(R.string.consumeEnergyText), -energy);
            sb.append(text).append("\n");
        }

        int staff = 0;
        try {
            staff = (Integer)desc.get("staff");
        } catch(Exception e) {
            staff = 0;
        }

        if(staff < 0) {
            String text = String.format(c.g().b().getString(R.string.needStaffText), -staff);
            sb.append(text).append("\n");
        }

        int size = 0;
        try {
            size = (Integer)desc.get("size");
        }
        catch (Exception e) {
            size = 0;
        }

	    // The size is passed twice, so the text shows it as both dimensions.
	    String sizeText = String.format(c.g().b().getString(R.string.sizeText), size, size);
	    sb.append(sizeText).append("\n");


        int level = 0;
        try {
            level = (Integer)desc.get("level");
        }
        catch (Exception e) {
            level = 0;
        }

        int money2 = 0;
        try {
            money2 = (Integer)desc.get("money2");
        } catch(Exception e) {
            money2 = 0;
        }

        String pack = (String)desc.get("pack");
        boolean hasPack = pack != null && !pack.equals("");
        boolean notDecreaseExp = desc.containsKey("not_decrease_exp");

        // Same experience scaling rule as fillPriceInfo. Unlike the panel, the buffs are not added
        // here and pearl_caravan is not special-cased.
        float coeff = (money2 > 0 || hasPack || notDecreaseExp) ? 1: getExpFactor(level);

        int exp = 0;
        try {
            exp = (int)(coeff*(Integer)desc.get("exp"));
        } catch(Exception e) {
            exp = 0;
        }

        if ( exp > 0) {
            String text = String.format(c.g().b().getString(R.string.experienceText), exp);
            sb.append(text).append("\n");

        }

        int time = 0;
        try {
            time = (Integer)desc.get("construct_time");
        }
        catch (Exception e) {
            time = 0;
        }

        if (time > 0) {
            String text = String.format(c.g().b().getString(R.string.constructTimeText), CommonUtils.formatDuration(time));
            sb.append(text).append("\n");
        }

        ArrayList<String> bonuses = (ArrayList<String>)(desc.get("bonuses"));
        if(bonuses != null)
        for (String bonusName : bonuses) {
            if(bonusName.length() > 0) {
                    String text = IslandGameManager.localize(String.format("bonus_%s_text", bonusName));

                    int value = Math.abs(((Integer)((HashMap<String, Object>)((HashMap<String, Object>)ServiceLocator.
                                    getValueProvider().getValue("bonuses")).get(bonusName)).get("value")));
                    text = String.format(text, value);
                    sb.append(text).append("\n");

           }
        }

        int maxCount = 0;
        try {
            maxCount = (Integer)desc.get("maxcount");
        }
        catch (Exception e) {
            maxCount = 0;
        }

        if(maxCount > 0) {
            String text = String.format(c.g().b().getString(R.string.maxBuildingCount), maxCount);
            sb.append(text).append("\n");
        }

        int requiredLevel = 0;
        try {
            requiredLevel = (Integer)desc.get("level");
        }
        catch (Exception e) {
            requiredLevel = 0;
        }

        // Reads "level" a second time. The hint uses the raw level, without the buff that
        // isLevelReached subtracts.
        if(requiredLevel > ServiceLocator.getSessionInfo().getLevel()) {
            sb.append("\n").append(String.format(c.g().b().getString(R.string.canBeAvailableOnLevelText), requiredLevel)).append("\n");
        }

        return sb.toString();
    }

    /**
     * Scales experience by how far the player's level is above the building's: a gap of 10 or more
     * gives 0.12, 7–9 gives 0.25, 6 gives 0.5, 4–5 gives 0.75, and 3 or less (including negative
     * gaps) gives 1. Player 17 with building 10 is a gap of 7, so the factor is 0.25.
     */
    public float getExpFactor(int level) {
        float coef = 1.0f;

        int delta = ServiceLocator.getSessionInfo().getLevel() - level;
        if(delta >= 10) {
            coef = 0.12f;
        }
        else if(delta >= 7) {
            coef = 0.25f;
        }
        else if(delta > 5) {
            coef = 0.5f;
        }
        else if(delta > 3) {
            coef = 0.75f;
        }

        return coef;
    }

    /**
     * Runs one bulk collection: sets the mode, clears the totals, updates the map's buildings,
     * restores mode 0 and shows the totals at the map centre. The mode goes back to 0 before the
     * reward is shown, so later single collects show their own popups again. Returns true if any
     * total is positive, which also raises "count_collect_all".
     */
    public boolean runCollect(int mode) {
        boolean result = false;

        collectMode = mode;
        resetCollected();
        island.updateBuildingStates();
        collectMode = 0;
        island.showRewardAtCenter(totalMoney1, totalMoney2, totalExp);

        if(totalMoney1 > 0 || totalMoney2 > 0 || totalExp > 0) {
            result = true;
        }

        if (result) {
            AchievementManager.getInstance().addToCounter(1,"count_collect_all");
        }

        return result;
    }

    public void collectAll() {
        collectAllWithCost(false);
    }

    /**
     * flag true means a free collect-all. Otherwise 1 money2 is required up front but charged only
     * if runCollect found something. Both paths log to analytics, with cost 0 for the free one.
     */
    public void collectAllWithCost(boolean flag) {
        int cost = 1;
        if (!flag && (ServiceLocator.getSessionInfo().getMoney2() < cost)) {
            WindowUtils.showNotEnoughMoney(1);
        } else {
        	if (runCollect(1)){
        		SoundPlayer.play(R.raw.click_to_collect_profit);
        		if (!flag) {
        			ServiceLocator.getSessionInfo().addMoney2(-cost);
						Analytics.getInstance().logEvent("egi","type","action","itemId","collectAll","cost",cost);
        		}
		        else
		        {
			        Analytics.getInstance().logEvent("egi", "type", "action", "itemId", "collectAll", "cost", 0);
		        }
        	}
        }
    }


    /**
     * Costs 3 money2. The balance is checked first, but the charge is taken only when at least one
     * building was repaired. Repairing more than 3 at once raises "count_repair_all".
     */
    public void instantRepairAll() {
        int cost = 3;
        if (ServiceLocator.getSessionInfo().getMoney2() < cost) {
            WindowUtils.showNotEnoughMoney(1);
        }
        else {
            int count = island.repairAll();
            if (count > 0) {
                ServiceLocator.getSessionInfo().addMoney2(-cost);

				Analytics.getInstance().logEvent("egi","type","action","itemId","instantRepair","cost",cost);

                SoundPlayer.play(R.raw.object_installation);
                if(count > 3)
                		{
                AchievementManager.getInstance().addToCounter(1, "count_repair_all");
                		}
            }
        }
    }

    /**
     * A missing or non-Integer "level" is treated as level 0.
     */
    public boolean isLevelAvailable(String id) {
        boolean res = false;
        HashMap desc = ServiceLocator.getStorageRegistry().getBuilding(id);
        int requiredLevel = 0;
        try {
            requiredLevel = (Integer)desc.get("level");
        }
        catch (Exception e) {
            requiredLevel = 0;
        }
        if(isLevelReached(requiredLevel)) {
            res = true;
        }
        return res;
    }

    /**
     * The buff lowers the requirement, so required level 12 with buff 2 already passes at player
     * level 10.
     */
    public boolean isLevelReached(int requiredLevel) {
        return requiredLevel - ServiceLocator.getDataStore().getBonusValue("global_decrease_building_min_level_buff")
                <= ServiceLocator.getSessionInfo().getLevel();
    }

    /**
     * No "prev_building" key means no prerequisite. Otherwise the prerequisite must have been
     * built at least once ever, as tracked by "count_total_<id>", and a null value gives false.
     */
    public boolean hasPrevBuilding(String id) {
        boolean result = false;
        HashMap desc = ServiceLocator.getStorageRegistry().getBuilding(id);
        if(desc.containsKey("prev_building")) {
            String prev_building = null;
            try {
                prev_building = (String)desc.get("prev_building");
            } catch(Exception e) {
                prev_building = null;
            }

            if(prev_building != null) {
                long counter = AchievementManager.getInstance().getCounter("count_total_"+prev_building);
                result = counter > 0;
            }
        }
        else {
            result = true;
        }
        return result;
    }

    public boolean canBuildMore(String id) {
        return isBelowMaxCount(id, false);
    }

    /**
     * A maxcount of 0 or missing means unlimited. The count adds buildings on this map to those in
     * the stats store, so max 3 with 2 placed and 1 stored gives false.
     */
    public boolean isBelowMaxCount(String id, boolean isB) {
        boolean result = false;
        HashMap desc = ServiceLocator.getStorageRegistry().getBuilding(id);
        int maxCount = 0;
        try {
            maxCount = (Integer)desc.get("maxcount");
        }
        catch (Exception e) {
            maxCount = 0;
        }

        int hasCount = island.countBuildings(id) + ServiceLocator.getStatsStore().countBuildings(id, isB);

        if(maxCount == 0 || hasCount < maxCount) {
            result = true;
        }

        return result;
    }

    public boolean canBuild(String id) {
        return canBuildLimited(id, true, true, true);
    }

    /**
     * Checks money and resources but lets the caller skip the count check.
     */
    public boolean canBuildLimited(String id, boolean checkCount) {
        return canBuildLimited(id, checkCount, true, true);
    }

    /**
     * Checks run in this order, and each shows its own dialog and returns false on failure:
     * prerequisite, resources, tutorial, region lock, level, maximum count, staff, energy, money.
     * The first failing check wins, so the player sees only one message. While the tutorial is
     * incomplete, the result depends only on the "tutorial" flag and the level; every later check
     * is skipped.
     */
    public boolean canBuildLimited(String id, boolean checkCount, boolean checkMoney, boolean checkResources) {
        boolean result = false;
        HashMap desc = ServiceLocator.getStorageRegistry().getBuilding(id);

        if(desc.containsKey("prev_building")) {
            String prev_building = null;
            try {
                prev_building = (String)desc.get("prev_building");
            } catch(Exception e) {
                prev_building = null;
            }

            if(prev_building != null) {
                long counter = AchievementManager.getInstance().getCounter("count_total_"+prev_building);
                if(counter == 0) {
                    String title = c.g().b().getString(R.string.warningTitleText);
                    String text = c.g().b().getString(R.string.prev_building_error_text);
                    String defBtnName = c.g().b().getString(R.string.buttonCloseText);
                    AlertDialogHelper.show(title, String.format(text, IslandGameManager.localize(prev_building)), defBtnName, null);
                    return result;
                }
            }
        }

        int money1 = 0;
        int money2 = 0;
        // Presents (the "present" key) keep zero prices and skip the resource check.
        if(!desc.containsKey("present")) {
            try {
                money1 = (Integer)desc.get("money1");
            }
            catch (Exception e) {
                money1 = 0;
            }
    
            try {
                money2 = (Integer)desc.get("money2");
            }
            catch (Exception e) {
                    money2 = 0;
            }
            
            if (checkResources) {
                HashMap<String, Object> recources = (HashMap<String, Object>)desc.get("resources");
                if(!ServiceLocator.getSessionInfo().getResources().hasResources(recources)) {
                    WindowUtils.showNotEnoughResources();
                    return result;
                }
            }
        }

        int staff = 0;
        try {
            staff = (Integer)desc.get("staff");
        } catch(Exception e) {
            staff = 0;
        }

        int energy = 0;
        try {
            energy = (Integer)desc.get("energy");
        } catch(Exception e) {
            energy = 0;
        }


        int level = 0;
        try {
            level = (Integer)desc.get("level");
        } catch(Exception e) {
            level = 0;
        }

        DataStore config = ServiceLocator.getDataStore();
        HashMap keyDesc = (HashMap)GameData.getResourceData().get("desc");
        float coef = 1;
        // Buildings with a "build_<id>" entry in the resource descriptions do not get the
        // economyBonus discount.
        if (!keyDesc.containsKey("build_"+id)) {
            int bonus = config.getHandlerValue("economyBonus", null);
            coef = 1 - bonus / 100.0f;
        }

        int cost1 = Math.round(money1 * coef);
        int cost2 = Math.round(money2 * coef);

        if(!Tutorial.getInstance().isCompleted()) {
            boolean isTutor = false;
            try {
                isTutor = (Boolean)desc.get("tutorial");
            }
            catch (Exception e) {
                isTutor = false;
            }
            if ((isTutor)&&(level <= ServiceLocator.getSessionInfo().getLevel())) result = true;
            return result;
        }

        int region = (Integer)desc.get("region");
        GameController controller = ServiceLocator.getGameController();
        // Region 1 needs the current map activated, and region 4 needs its water region activated.
        if(region == 1 && !controller.isMapActivated(controller.getCurrentMapIndex()))
        		{
		        		AlertDialogHelper.show(c.g().b().getString(R.string.warningTitleText),
               	c.g().b().getString(R.string.mapLockedText), c.g().b().getString(R.string.buttonCloseText), null);
            return result;
        		}
        
        if(region == 4 && !controller.isWaterRegionActivated(controller.getCurrentMapIndex()))
        		{
		        AlertDialogHelper.show(c.g().b().getString(R.string.warningTitleText),
               	c.g().b().getString(R.string.mapLockedTextWater), c.g().b().getString(R.string.buttonCloseText), null);
            return result;
        		}

        if(!isLevelReached(level))
        		{
            String title = c.g().b().getString(R.string.warningTitleText);
            String text = c.g().b().getString(R.string.notEnoughXPError);
            String defBtnName = c.g().b().getString(R.string.buttonOkText);
            AlertDialogHelper.show(title, String.format(text, level), defBtnName, null,
                null, null);
            return result;
        }
        
        // ignoreMaxLimit bypasses only this check, and checkCount false skips it as well.
        if (checkCount && !canBuildMore(id) && !ignoreMaxLimit)
        		{
            AlertDialogHelper.show(c.g().b().getString(R.string.warningTitleText),
                    c.g().b().getString(R.string.maxLimitBoughtError), c.g().b().getString(R.string.buttonCloseText), null);
            return result;
        }

        // Staff is stored as a negative number for consumers. The missing amount shown is -staff -
        // free staff, so needing 5 (staff -5) with 3 free shows 2.
        if (!wallet.hasStaff(staff))
        		{
            String title = c.g().b().getString(R.string.warningTitleText);
            String text = c.g().b().getString(R.string.notEnoughStaffError);
            int staffLeft = ServiceLocator.getCounterSource().getTotalStaff()-ServiceLocator.getCounterSource().getUsedStaff();
            String detString = String.format(c.g().b().getString(R.string.staffCountError), -staff - staffLeft );
            String defBtnName = c.g().b().getString(R.string.buttonCloseText);
            String textBtnName = null; 
            AlertDialogHelper.Callback handler = null;
            int cityIndex = island.getCityIndex();
            // the hire button is offered only on the first city
            if (cityIndex == 0) {
                textBtnName = c.g().b().getString(R.string.butHireText);
                handler = new AlertDialogHelper.Callback() {
                    @Override
                    public void onClick() {
                        BuildingDialog.show((Building) ServiceLocator.getSceneHost().getBuildingList().findById("admin"), null);
                        NotificationCenter.getInstance().postNotification("ActionHideShop", null, null);
                    }
                };
            }
            AlertDialogHelper.show(title, text + "\n" + detString, textBtnName, handler, null, null);
            return result;
        }

        // Only consumers (negative energy) are checked. energyLeft adds the negative energy to the
        // free amount, so limit 50, 45 used and energy -8 give -3, shown as 3 missing. The buy
        // button opens the city controller's tab 2.
        if (!wallet.hasEnergy(energy) && energy < 0)
        		{
            String title = c.g().b().getString(R.string.warningTitleText);
            String text = c.g().b().getString(R.string.notEnoughEnergyError);

            int energyLeft = ServiceLocator.getCounterSource().getEnergyLimit()-ServiceLocator.getCounterSource().getEnergyUsed()+energy;
            String detString = String.format(c.g().b().getString(R.string.energyCountError), -energyLeft);
            String defBtnName = c.g().b().getString(R.string.buttonCloseText);
            String textBtnName = c.g().b().getString(R.string.buttonBuyText);
            AlertDialogHelper.Callback handler = new AlertDialogHelper.Callback() {
                @Override
                public void onClick() {
                    IslandScene s = IslandScene.getInstance();
                    s.getCityController().selectTab(2);
                }
            };
            AlertDialogHelper.show(title, text + "\n" + detString, textBtnName, handler, null, null);
            return result;
        }

        // Money is checked last, by asking whether the wallet and session can take the negated
        // costs.
        if(checkMoney) {
            if(!wallet.canAdd(-cost1)) {
                WindowUtils.showNotEnoughMoney(0);
                return result;
            }
            else if(!ServiceLocator.getSessionInfo().canAffordMoney2(-cost2))
            		{
                WindowUtils.showNotEnoughMoney(1);
                return result;
            		}
        }

        return true;
    }

    /**
     * Rounds down by integer truncation: below 10000 to tens (987 gives 980), otherwise to
     * hundreds (12345 gives 12300).
     */
    private int roundCost(int input) {
        if(input < 10000) {
            input /= 10;
            input *= 10;
        }
        else if(input < 100000) {
            input /= 100;
            input *= 100;
        }
        else
        		{
            input /= 100;
            input *= 100;
        		}
        return input;
    }

    /**
     * Cleaning a building on a guest visit uses one remaining visit and saves the new count
     * through the social service under the save name. Rewards scale with player level: experience
     * equals the level, and money is 10·level + floor(e^√level)·15, rounded by roundCost. Level 9
     * gives 90 + 20·15 = 390. Nothing happens when no visits remain.
     */
    public void cleanup(Building b) {
        int cleans = ServiceLocator.getGameController().getGuestVisitsLeft();
        if(cleans > 0) {
            cleans--;
				    ServiceLocator.getSocialService().setGuestVisits(ServiceLocator.getGameController().getSaveName(), cleans);

            int exp = ServiceLocator.getSessionInfo().getLevel();
            int cost = 10 * exp + (int)Math.exp(Math.sqrt(exp)) * 15;
            cost = roundCost(cost);
            ServiceLocator.getSessionInfo().addExp(exp);
            ServiceLocator.getCounterSource().add(cost);

            island.showBuildingReward(b, cost, 0, 0, 0, exp, null);
            // Two bonus tables drop: the fixed "bonus_cleanup" and the building's own clean bonus,
            // which does nothing when null.
            spawnBonusEffect("bonus_cleanup", b);
            spawnBonusEffect(b.getCleanBonus(), b);

            AchievementManager.getInstance().addToCounter(1,"count_clean");
            AchievementManager.getInstance().addToCounter(1,"count_clean"+"_"+String.valueOf(island.getCityIndex()+1));
            AchievementManager.getInstance().addToCounter(1,"count_today_clean");

            // The social service's clean count is raised by one after each successful clean.
            int cleanCount = ServiceLocator.getSocialService().getCleanCount();
            cleanCount++;
            ServiceLocator.getSocialService().setCleanCount(cleanCount);
        }

    }

    /**
     * collectMode is non-zero only during runCollect, when collect() skips its per-building popups
     * and sounds.
     */
    public boolean isCollecting() {
        return collectMode != 0;
    }

    public void resetCollected()
		    {
        totalMoney1 = 0;
        totalMoney2 = 0;
        totalExp = 0;
        collectCount = 0;
    		}

    /**
     * collect() calls this separately for income and for experience, so collectCount counts calls
     * rather than buildings.
     */
    public void addCollected(int dm1, int dm2, int dxp)
		    {
        totalMoney1 += dm1;
        totalMoney2 += dm2;
        totalExp += dxp;
        collectCount++;
    		}

	  /**
	   * Logs, for each chestPursuit event listing this building, the seconds since the event's
	   * activation, so 90 500 ms gives 90. The break stops at the first matching entry, so each
	   * event logs at most once.
	   */
	  private void trackChestPursuitBuilt(Building building)
		  {
		      ArrayList<GameEvent> events = ServiceLocator.getItemRegistry().getEventsByName("chestPursuit", false);
		      for (GameEvent ev : events)
		      	{
				      String pointsId = (String)ev.getOptions().get("points_id");
		          ArrayList<HashMap> buildings = (ArrayList<HashMap>)ev.getOptions().get("buildings");
		          if (buildings != null)
			        {
		                for (HashMap hash : buildings)
			              {
		                    if (hash.get("name").equals(building.getId()))
			                  {
				                    long delta = (System.currentTimeMillis() - ev.getActivationTime()) / 1000;
		
				                    Analytics.getInstance().logEvent("event_chestpursuit_building_built",
						                "name", building.getId(),
						                "points_id", pointsId,
						                "time", delta);
				
				                    break;
				              }
			              }
			       }
		       }
		  }

}
