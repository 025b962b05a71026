/*
 * Builds the on-screen controls shown while viewing another player's island: a home button, vote
 * and present buttons chosen by whether the current save name is a friend and by its vote value,
 * an optional "next" button, and a MoneyXpBar. A vote goes from onVoteClicked to sendVote, then
 * showVoteConfirmation, then slideMenu, which slides the button row left. "Next" finds the current
 * save name in friendIds, and selectNextFriend walks that list cyclically, fetching a user and
 * loading its island, or showing an error dialog that can add the friend to the skipped list and
 * move on. friendIds, read once when the layer is created, and selectedIndex are the state these
 * handlers share.
 */
package com.garsanex.android.islandcn;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.Callback;
import com.garsanex.android.common.NotificationGate;
import com.garsanex.android.common.gift.SocialManager;
import com.garsanex.android.islandcn.graphics.DisplaySetup;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.social.SocialNetworkClient;
import com.garsanex.android.islandcn.dialogs.ChooseGiftWindow;

import java.util.ArrayList;

import org.cocos2d.a.f.m;
import org.cocos2d.e.b;
import org.cocos2d.f.f;
import org.cocos2d.g.c;
import org.cocos2d.g.g;
import org.cocos2d.g.j;
import org.cocos2d.l.e;

public class SocialMenuLayer extends b {
    private g friendNode;
    private org.cocos2d.f.a_2 homeMenu;
    private org.cocos2d.f.a_2 presentMenu;
    private g menuNode;
    private MoneyXpBar socialBar;
    /**
     * Index into friendIds used by the last "next" click; if the current save name is not in
     * friendIds, it keeps its old value from one click to the next.
     */
    private int selectedIndex = 0;
    /**
     * Kept as a field so slideMenu can move it; it is created before the layout branch, so it is
     * never null, even when it is not added.
     */
    private f voteUpButton;
    private org.cocos2d.f.a_2 nextMenu;

    /**
     * Field initializers run before the constructor body, so every handler sees this list; it is
     * not read again later.
     */
    final ArrayList<String> friendIds = ServiceLocator.getSocialService().getPlayerIdsByStatus(1);

    public SocialMenuLayer() {
        float scale = DisplaySetup.getDensityScale();
        this.setAnchorPoint(0, 0);

        g menu = g.node();
        menu.setScale(scale);

        friendNode = g.node();
        friendNode.setScale(scale);
        friendNode.setPosition(c.g().i().a, 0);
        addChild(friendNode);

        this.addChild(menu);

        menuNode = g.node();
        menuNode.setScale(scale);
        menuNode.setPosition(0, c.g().h().b);
        this.addChild(menuNode);

        socialBar = new MoneyXpBar(false);
        this.addChild(socialBar);

        homeMenu = org.cocos2d.f.a_2.a();
        homeMenu.setPosition(e.a());

        presentMenu = org.cocos2d.f.a_2.a();
        presentMenu.setPosition(-10, (-285));

        final String currentId = ServiceLocator.getGameController().getSaveName();
        // isFriend and voteValue pick the layout: a friend with voteValue 0 gets vote and present,
        // a friend with another value gets present only, a non-friend with 0 gets vote only, and a
        // non-friend with another value gets no buttons and no left back.
        boolean isFriend = ServiceLocator.getSocialService().isFriend((currentId));

        menu.addChild(homeMenu);
        f manufacture = f.a(j.c("home_normal.png"), j.c("home_pressed.png"), new Callback() {
            @Override
            public void invoke(Object o) {
                onHomeClicked(o);
            }
        }, "invoke");
        manufacture.setAnchorPoint(0, 0);
        manufacture.setPosition(0, 0);
        homeMenu.addChild(manufacture);

        String currentIdVote = ServiceLocator.getGameController().getSaveName();
        int voteValue = ServiceLocator.getSocialService().getVote((currentIdVote), "1");

        final j leftBack = j.c("main_menu_back_left.png");
        leftBack.setAnchorPoint(0, 0);

        voteUpButton = f.a(j.c("vote_up_normal.png"), j.c("vote_up_pressed.png"),
                new Callback() { public void invoke(Object obj) { onVoteClicked(obj); } }, "invoke");

        if (isFriend) {
            if(voteValue == 0){
                // With two buttons the back panel sits at x -25, which is 55 to the right of the
                // -80 used for a single button.
                leftBack.setPosition(-25, (-285));

                voteUpButton.setAnchorPoint(0, 0);
                voteUpButton.setPosition(16, 10);
                presentMenu.addChild(voteUpButton);

                f present = f.a(j.c("present_normal.png"), j.c("present_pressed.png"),
                        new Callback() { public void invoke(Object obj) { onPresentClicked(obj); } }, "invoke");

                present.setAnchorPoint(0, 0);
                present.setPosition(76, 10);
                presentMenu.addChild(present);
            }else{
                leftBack.setPosition(-80, (-285));

                f present= f.a(j.c("present_normal.png"), j.c("present_pressed.png"),
                        new Callback() { public void invoke(Object obj) { onPresentClicked(obj); } }, "invoke");

                present.setAnchorPoint(0, 0);
                present.setPosition(18, 10);
                presentMenu.addChild(present);
            }
            menuNode.addChild(leftBack);
        } else {
            if(voteValue == 0){
                leftBack.setPosition(-80, (-285));

                // This branch builds a new vote button, replacing the one created before the
                // branch.
                voteUpButton = f.a(j.c("vote_up_normal.png"), j.c("vote_up_pressed.png"),
                        new Callback() { public void invoke(Object obj) { onVoteClicked(obj); } }, "invoke");

                voteUpButton.setAnchorPoint(0, 0);
                voteUpButton.setPosition(18, 10);
                presentMenu.addChild(voteUpButton);

                menuNode.addChild(leftBack);
            }
        }
        // Added even when empty, so slideMenu can always iterate its children.
        menuNode.addChild(presentMenu);

        // isCurrentFriendVoted repeats the isFriend check above, so the next button appears only
        // on a friend's island and only when hasEnoughVotedFriends finds at least two friends.
        if (isCurrentFriendVoted() && hasEnoughVotedFriends()) {
            nextMenu = org.cocos2d.f.a_2.a();
            nextMenu.setPosition(e.a());

            f next = f.a( j.c("next_normal.png"), j.c("next_pressed.png"),
                    new Callback() { public void invoke(Object obj) { onNextClicked(obj); } }, "invoke");

            next.setAnchorPoint(1, 0);
            next.setPosition(-1, 0);
            nextMenu.addChild(next);

            friendNode.addChild(nextMenu);
        }
    }

    private void moveNode(g node, e dest, boolean smooth) {
        if (smooth) {
            // Stopping running actions first keeps an earlier smooth move of this node from
            // running alongside the new one.
            node.stopAllActions();
            node.runAction(m.b(0.5f, dest));
        } else {
            node.setPosition(dest);
        }
    }

    public void slideMenu(boolean smooth) {
        // a(true) is applied to every button in presentMenu before sliding.
        for (org.cocos2d.g.g button : presentMenu.getChildren()) {
            org.cocos2d.f.b menuItem = (org.cocos2d.f.b)button;
            menuItem.a(true);
        }

        if (isCurrentFriendVoted()) {
            // Offsets are relative to menuNode's current position, so each call moves it further
            // left: 71 when the save name is a friend, 200 otherwise. In the friend case, the vote
            // button is also set to x -150.
            voteUpButton.setPosition(-150, menuNode.getPosition().b-10);
            moveNode(menuNode, e.c(menuNode.getPosition().a - 71, menuNode.getPosition().b), smooth);
        } else {
            moveNode(menuNode, e.c(menuNode.getPosition().a - 200, menuNode.getPosition().b), smooth);
        }
    }

    protected void showVoteConfirmation() {
        Resources res = c.g().b().getResources();

        AlertDialogHelper.Callback callback;
        // The same callback object is passed as the OK handler and as the last argument.
        AlertDialogHelper.show(res.getString(R.string.soc_voting_title),
                              res.getString(R.string.soc_voting_done),
                              res.getString(R.string.buttonOkText),
                              callback = new AlertDialogHelper.Callback() {
                                  public void onClick() {
                                      // After OK, the rank label is updated from getLikes and the
                                      // menu slides, inside a Runnable passed to c.g().d().a.
                                      c.g().d().a(new Runnable() {
                                          public void run() {
                                              String currentId = ServiceLocator.getGameController().getSaveName();
                                              SocialNetworkClient socManager = ServiceLocator.getSocialService();
                                              socialBar.updateRankLabel(socManager.getLikes((currentId)));
                                              slideMenu(true);
                                          }
                                      });
                                  }
                              },
                              null, null, callback);
    }

    protected void sendVote() {
        String currentId = ServiceLocator.getGameController().getSaveName();
        // Confirmation follows only onSuccess; onFailure leaves the menu as it is.
        ServiceLocator.getSocialService().vote(currentId, "1", 1, new SocialManager.Callback() {
            public void onSuccess(Object data) {
                showVoteConfirmation();
            }

            public void onFailure() {
            }
        });
    }

    public void onVoteClicked(Object item) {
        ServiceLocator.getGameController().setRatePromptEnabled(true);
        Resources res = c.g().b().getResources();
        String title = res.getString(R.string.soc_voting_title);
        String msg = res.getString(R.string.soc_voting_like_message);
        String yes = res.getString(R.string.soc_voting_like_it);
        String no = res.getString(R.string.buttonCloseText);
        // The close button gets no callback, so declining just dismisses the dialog.
        AlertDialogHelper.show(title, msg, yes, new AlertDialogHelper.Callback() {
            public void onClick() {
                sendVote();
            }
        }, no, null);
    }

    public void onHomeClicked(Object item) {
        ServiceLocator.getGameController().setRatePromptEnabled(true);
        // onReturnHome is called before returnToHome.
        ServiceLocator.getSocialService().onReturnHome();
        SoundPlayer.play(R.raw.mouse_click);
        ServiceLocator.getGameController().returnToHome();
    }

    public void onPresentClicked(Object item) {
        ServiceLocator.getGameController().setRatePromptEnabled(true);
        String currentId = ServiceLocator.getGameController().getSaveName();
        boolean isFriend = ServiceLocator.getSocialService().isFriend(currentId);

        if (isFriend) {
            ChooseGiftWindow.show( currentId, null);
        }
    }

    public void onNextClicked(Object item) {
        SoundPlayer.play(R.raw.mouse_click);
        String currentId = ServiceLocator.getGameController().getSaveName();
        // If the save name appears more than once, the last match wins. Example: friendIds [A, B,
        // C] with B current gives index 1, so selectNextFriend(2) tries C.
        for (int i = 0; i < friendIds.size(); i++) {
            if (friendIds.get(i).equals(currentId))
                selectedIndex = i;
        }
        selectedIndex++;
        selectNextFriend(selectedIndex);
    }

    private void showNextFriendsError() {
        Resources res = c.g().b().getResources();
        AlertDialogHelper.show(res.getString(R.string.error),
                res.getString(R.string.noNextFriendsError),
                res.getString(R.string.buttonCloseText),
                null);
    }

    public void selectNextFriend(int index) {
        // friendIds must be non-empty, since this divides by its size; any index wraps, so 5 with
        // 3 friends becomes 2.
        final int ownIndex = index % friendIds.size();
        final ArrayList<String> voted = ServiceLocator.getSocialService().getSkippedFriendIds() ;
        // Goes on only while at least two ids remain unskipped; with 5 friends, 3 skipped goes on
        // and 4 skipped shows the error.
        if(voted.size() < friendIds.size() -1){
            ServiceLocator.getGameController().setRatePromptEnabled(false);
            int current=ownIndex;
            // walk the friend list once, starting at the requested index
            do {
                // An id is tried if it is a friend or not yet skipped; the first such id starts
                // one fetch, and break ends the walk.
                if (ServiceLocator.getSocialService().isFriend (friendIds.get(current)) || !voted.contains(friendIds.get(current))) {
                    // a(false) here and a(true) in both callbacks bracket the request; the rate
                    // prompt is likewise off until the fetch ends.
                    org.cocos2d.c.d.b().a(false);
                    final int _current = current;
                    ServiceLocator.getSocialService().fetchUser((friendIds.get(_current)), new SocialManager.Callback() {
                        public void onSuccess(Object data) {
                            org.cocos2d.c.d.b().a(true);
                            ServiceLocator.getGameController().setRatePromptEnabled(true);
                            ServiceLocator.getGameController().loadIslandDelayed(friendIds.get(_current), data);
                            NotificationGate.disallowNotifications();
                        }

                        public void onFailure() {
                            org.cocos2d.c.d.b().a(true);
                            ServiceLocator.getGameController().setRatePromptEnabled(true);
                            if (voted.contains(friendIds.get(_current))) {
                                // An id that was already skipped and fails moves straight on to
                                // the next index, with no dialog.
                                selectNextFriend(_current + 1);
                            } else {
                                showNextFriendError(_current);
                            }
                        }
                    });
                    break;
                } else {
                    current = (current + 1) % friendIds.size();
                    // Back at the starting index with no usable id, so the general error is shown.
                    if (current == ownIndex) {
                        showNextFriendsError();
                        break;
                    }
                }
            } while (true);
        }else{
            showNextFriendsError();
        }
    }

    private void showNextFriendError(int index) {
        // Wraps the index the same way selectNextFriend does.
        final int _index = index % friendIds.size();
        String msg = IslandGameManager.localize("error");
        String errMsg = IslandGameManager.localize("nextFriendError");
        errMsg += " " + ServiceLocator.getSocialService().getPublicName(friendIds.get(_index));
        String close = IslandGameManager.localize("buttonCloseText");
        String next = IslandGameManager.localize("nextFriendButtonText");

        // Used by the close button: the friend is still added to the skipped list, but no further
        // fetch starts.
        AlertDialogHelper.Callback callback = new AlertDialogHelper.Callback() {
            public void onClick() {
                ServiceLocator.getSocialService().getSkippedFriendIds().add(friendIds.get(_index));
                Log.e("Add", String.valueOf(friendIds.get(_index)));
            }
        };

        AlertDialogHelper.show(msg, errMsg, next, new AlertDialogHelper.Callback() {
                    public void onClick() {
                        ServiceLocator.getSocialService().getSkippedFriendIds().add(friendIds.get(_index));
                        Log.e("Add", String.valueOf(friendIds.get(_index)));
                        // The "next" button skips this friend and retries from the following
                        // index.
                        selectNextFriend(_index + 1);
                    }
                },
                close, callback);
    }

    private boolean isCurrentFriendVoted() {
        String currentId = ServiceLocator.getGameController().getSaveName();
        // True exactly when the current save name is a friend; no vote state is read.
        return ServiceLocator.getSocialService().isFriend(currentId);
    }

    private boolean hasEnoughVotedFriends() {
        int votedCount = 0;
        for (String uid: ServiceLocator.getSocialService().getSortedFriends()) {
            if (ServiceLocator.getSocialService().isFriend(uid))
                votedCount++;
        }

        // Counts the getSortedFriends entries that pass isFriend; two or more enable the next
        // button.
        return votedCount >= 2;
    }
}
