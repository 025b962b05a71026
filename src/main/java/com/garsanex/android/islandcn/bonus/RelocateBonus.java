/*
 * Handler 'relocateBonus' that starts moving the building named by the description's 'building'
 * id, with the work wrapped in a callback object handed to org.cocos2d.opengl.h. If the building
 * qualifies, the building controller begins relocation, and two listeners wait for the outcome.
 * ActionPlaceOk fires the callback and removes both listeners, while ActionPlaceCancel only
 * removes them. A description without 'building' does nothing.
 */
package com.garsanex.android.islandcn.bonus;

import android.content.res.Resources;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.BuildingController;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class RelocateBonus implements RewardSource
{
	/**
	 * Both listeners are kept as fields so that whichever outcome arrives first can unregister the
	 * other as well.
	 */
	private NotificationListener placeOkListener;
	private NotificationListener placeCancelListener;

	@Override
	public String getName() {
		return "relocateBonus";
	}

	@Override
	public void setParam(Object param) {

	}

	@Override
	public void loadAsync(final HashMap<String, Object> description, final RewardCallback callback) {
		org.cocos2d.opengl.h.a().a(new org.cocos2d.opengl.h.a_2() {
			@Override
			public void a(GL10 gl) {
				String buildingId = (String)description.get("building");
				if (buildingId != null) {
					Building building = (Building)ServiceLocator.getSceneHost().getBuildingList().findById(buildingId);
					// A building can be moved only if it exists, canRelocate is true and its state
					// is 3. Otherwise an error alert names the id and the callback never fires.
					if (building != null && building.canRelocate() && building.getState() == 3) {
						final Building buildingToMove = building;
						final BuildingController buildingController = ServiceLocator.getSceneHost().getBuildingRegistry();
						buildingController.relocate(buildingToMove);
						// Copied into a final local so the listener fires the callback passed to
						// this call.
						final RewardCallback done = callback;
						placeOkListener = new NotificationListener("ActionPlaceOk") {
							@Override
							public void onNotification(Object sender, Object param) {
								if (done != null) {
									done.onComplete();
								}
								removeListeners();
							}
						};
						NotificationCenter.getInstance().addListener(placeOkListener);
						placeCancelListener = new NotificationListener("ActionPlaceCancel") {
							@Override
							public void onNotification(Object sender, Object param) {
								removeListeners();
							}
						};
						NotificationCenter.getInstance().addListener(placeCancelListener);
					} else {
						Resources res = org.cocos2d.g.c.g().b().getResources();
						// The id goes through localize so the message names the building rather
						// than showing the raw id.
						String message = String.format(res.getString(R.string.buildingCantBeMovedText), IslandGameManager.localize(buildingId));
						AlertDialogHelper.show(res.getString(R.string.error), message, res.getString(R.string.buttonCloseText), null);
					}
				}
			}
		});
	}

	/**
	 * Called from both outcome listeners. It unregisters both, so no leftover listener reacts to a
	 * later placement.
	 */
	private void removeListeners() {
		NotificationCenter.getInstance().removeListener(placeOkListener);
		NotificationCenter.getInstance().removeListener(placeCancelListener);
		placeOkListener = null;
		placeCancelListener = null;
	}

	@Override
	public int toInt(Object param) {
		return 0;
	}

	@Override
	public HashMap<String, Object> toMap() {
		return null;
	}

	@Override
	public void loadFrom(HashMap<String, Object> state) {

	}

}
