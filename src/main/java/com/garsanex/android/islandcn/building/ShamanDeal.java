/*
 * Builds a wandering walker that starts by the architect's cell rule and wears the info badge. A
 * tap sends it to the friend list's quest view for its activator's title. It uses person model -1
 * through the three-argument constructor and does nothing in onShouldBeRemoved.
 */
package com.garsanex.android.islandcn.building;

import com.garsanex.android.islandcn.quest.QuestListener;
import com.garsanex.android.islandcn.r.ServiceLocator;

/**
 * The shaman who offers the deal against the pharos ghosts: he wanders about the island with a
 * quest badge, and a tap on him opens the quests of the pharos, where the deal quest is.
 */
public class ShamanDeal extends BadgeTask {

    public ShamanDeal(CityMap map, final QuestListener activator) {
        super(map, ArchitectAction.startTile(map), true);
        setBadge("quest_badge_info.png");
        setActionListener(new ActionListener() {
            @Override
            public void onClick() {
                ServiceLocator.getFriendList().showQuestsFor(activator.getTitleText());
            }

            @Override
            public void onShouldBeRemoved() {
            }
        });
        startWalking();
    }
}
