/*
 * Shows a two-tab gift window: the first tab lists gifts received from other players, with buttons
 * to visit the sender, take the gift or delete it, and the second lists gifts held in the store,
 * with a button to place each one. Both grid adapters read the shared gifts list, which refresh()
 * replaces according to the static selectedTab before it swaps the matching adapter in. Every
 * change goes through reloadGifts(), which asks the gift store to load and then calls refresh()
 * whether or not loading succeeded. The static isShowing flag allows one window at a time; show()
 * sets it and only the dismiss listener clears it.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.common.gift.SocialManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.social.SocialNetworkClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class GiftDialog
{
    /**
     * Sets isShowing before posting construction through c.g().d(), so a second call that arrives
     * before the constructor runs is ignored. The d.b().a(false) and c.g().p() calls made here are
     * paired with d.b().a(true) in the cancel listener and c.g().q() in the dismiss listener.
     */
    public static void show()
    {
        if (!isShowing)
        {
            isShowing = true;
            d.b().a(false);
            c.g().p();

            c.g().d().post(new Runnable()
            {
                @Override
                public void run()
                {
                    new GiftDialog();
                }
            });
        }
    }

    /**
     * Rebuilds the grid for the current selectedTab. gifts is reassigned before setAdapter, so the
     * adapter's getCount sees the new list. The empty text is hidden first, so it only appears
     * when a tab is empty. For tab 0 it also requests the friend list when that list is stale; the
     * NotificationFriendsChanged listener then calls refresh again, so rows can show friend names.
     */
    public void refresh()
    {
        final TextView txtCount = (TextView)dialog.findViewById(R.id.txt_gifts_count);
        final ImageView giftLayer = (ImageView) dialog.findViewById(R.id.giftLayer);
        TextView emptyText = (TextView) dialog.findViewById(R.id.giftsEmptyText);

        emptyText.setVisibility(View.INVISIBLE);

        if (selectedTab == 0)
        {
            gifts = ServiceLocator.getSocialService().getGiftStore().getGifts();

            gridView.setAdapter(myGiftAdapter);
            myGiftAdapter.notifyDataSetInvalidated();

            if(gifts != null && gifts.size()>0)
            {
                giftLayer.setVisibility(View.INVISIBLE);
                txtCount.setText(String.format(c.a.getString(R.string.gift_you_tab_list), gifts.size()));
            }
            else
            {
                giftLayer.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                txtCount.setText(R.string.soc_emptyGiftListText);

                String str = IslandGameManager.localize("giftsNewGiftsEmptyText");
                emptyText.setText(str);
            }
            //получим друзей если не получили их раньше
            if( ServiceLocator.getSocialService().isFriendListStale() )
                ServiceLocator.getSocialService().requestFriendList();
        }
        else if (selectedTab == 1)
        {
            gifts = ServiceLocator.getSocialService().getGiftStore().getStoreGifts();

            gridView.setAdapter(placeGiftAdapter);
            placeGiftAdapter.notifyDataSetInvalidated();

            // Counts items rather than entries: with two store entries whose counts are 3 and 2,
            // the header is formatted with 5.
            int nodeCount = 0;
            for (int i=0; gifts != null && i<gifts.size(); i++)
            {
                String id = gifts.get(i).get("name").toString();
                nodeCount += ServiceLocator.getSocialService().getGiftStore().getStoreGiftCount(id);
            }

            if(gifts != null && gifts.size()>0)
            {
                giftLayer.setVisibility(View.INVISIBLE);

                String str = String.format(c.a.getString(R.string.gift_you_tab_store), nodeCount);
                txtCount.setText(str);
            }
            else
            {
                emptyText.setVisibility(View.VISIBLE);

                String str = IslandGameManager.localize("giftsGiftStoreEmptyText");
                emptyText.setText(str);

                giftLayer.setVisibility(View.VISIBLE);
                txtCount.setText(R.string.soc_emptyGiftStoreText);
            }
        }
    }

    /**
     * Both outcomes call refresh(), so after a failed load the grid shows whatever lists the gift
     * store returns at that moment.
     */
    public void reloadGifts()
    {
        ServiceLocator.getSocialService().getGiftStore().loadGifts(new SocialManager.Callback()
        {
            @Override
            public void onSuccess(Object result) {
                refresh();
            }

            @Override
            public void onFailure() {
                refresh();
            }
        });
    }

    /**
     * Only gifts that hasMoneyGift reports need confirmation. For those, the removal and reload
     * happen inside the Yes callback, and the No button gets no callback. Other gifts are removed
     * and reloaded at once.
     */
    private void removeGift(final String giftId)
    {
        if(ServiceLocator.getSocialService().getGiftStore().hasMoneyGift(giftId))
        {
            String title = IslandGameManager.localizeId(R.string.warningTitleText);
            String message = IslandGameManager.localizeId(R.string.remove_gift_confirmation);
            String button0 = IslandGameManager.localizeId(R.string.buttonYesText);
            String button1 = IslandGameManager.localizeId(R.string.buttonNoText);

            AlertDialogHelper.show(title, message, button0, new AlertDialogHelper.Callback()
                    {
                        @Override
                        public void onClick()
                        {
                            ServiceLocator.getSocialService().getGiftStore().removeGift(giftId);
                            reloadGifts();
                        }
                    }, button1, null
            );
        }
        else
        {
            ServiceLocator.getSocialService().getGiftStore().removeGift(giftId);
            reloadGifts();
        }
    }

    /**
     * Takes the gift and reloads. getView hides the take and delete buttons for entries whose
     * isTaken is true, and removeTakenGifts runs only when the window is dismissed, so taken gifts
     * can stay listed until then.
     */
    private void acceptGift(final String id)
    {
        ServiceLocator.getSocialService().getGiftStore().takeGift(id);
        reloadGifts();
    }

    /**
     * A building with no Integer level counts as level 1. If that level is above the session
     * level, an error alert is shown; for example, building level 5 against player level 3. If
     * canBuildLimited refuses, the method returns with no sound and no message. Otherwise the
     * ActionPlaceBuilding notification carrying the gift id is posted through c.g().d().a, and the
     * dialog is cancelled, which runs the cancel and then the dismiss listener.
     */
    private void placeGift(final String giftId)
    {
        HashMap<String, Object> buildingDict = ServiceLocator.getStorageRegistry().getBuilding(giftId);
        int level = 1;
        if (buildingDict.get("level") instanceof Integer)
        {
            level = (Integer)buildingDict.get("level");
        }

        if (level > ServiceLocator.getSessionInfo().getLevel())
        {
            AlertDialogHelper.show(c.a.getString(R.string.error), c.a.getString(R.string.soc_unablePlaceGiftText), c.a.getString(R.string.buttonCloseText), null);
            return;
        }

        if (!ServiceLocator.getSceneHost().getBuildingRegistry().canBuildLimited(giftId, true, false, false)) return;
        playClickSound();

        c.g().d().a(new Runnable()
        {
            @Override
            public void run()
            {
                NotificationCenter.getInstance().postNotification("ActionPlaceBuilding", null, giftId);
            }
        });

        dialog.cancel();
    }

    private void playClickSound()
    {
        SoundPlayer.play(R.raw.mouse_click);

    }

    ///////////////////// MyGiftAdapter
    public class MyGiftAdapter extends BaseAdapter
    {
        private Context context;

        public MyGiftAdapter(Context context)
        {
            this.context = context;
        }

        /**
         * The count follows the shared gifts list, so it changes whenever refresh reassigns that
         * list. getView reads rows straight from gifts by position rather than through getItem.
         */
        @Override
        public int getCount() {
            return (gifts == null)? 0 : gifts.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, so every visibility, text and listener below
            // is set on each bind, not only on inflation.
            View rowView = convertView;
            if (rowView == null)
            {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.my_gift_cell, parent, false);
            }

            ImageView img = (ImageView)rowView.findViewById(R.id.mygift_img_building_bg);
            ImageView playerimage = (ImageView)rowView.findViewById(R.id.mygift_avatar);

            TextView playername = (TextView)rowView.findViewById(R.id.mygift_playername);
            TextView playerlevel = (TextView)rowView.findViewById(R.id.mygift_playerlvl);
            TextView like = (TextView)rowView.findViewById(R.id.mygift_txt_likes);
            TextView txt_present_name = (TextView)rowView.findViewById(R.id.mygift_txt_presentname);
            TextView size = (TextView)rowView.findViewById(R.id.mygift_txt_size);

            Button btn_visit = (Button)rowView.findViewById(R.id.mygift_btn_visit);
            Button btn_get = (Button)rowView.findViewById(R.id.mygift_btn_get);
            Button btn_delete = (Button)rowView.findViewById(R.id.mygift_btn_delete);

            ImageView lvlbg = (ImageView)rowView.findViewById(R.id.mygift_playerlvlbg);
            lvlbg.setVisibility(View.VISIBLE);

            HashMap<String, Object> giftDict = gifts.get(position);
            //получим присланный подарок
            String gift_type = (String) giftDict.get("giftCode");
            //получим друга, который подарил
            String followerId = (String)giftDict.get("uid");
            //получим айди подарка
            String giftId = (String)giftDict.get("id");
            //получим время подарка
            String _ctime = (String)giftDict.get("ctime");
            // Throws NumberFormatException if ctime is missing or is not a decimal long, so every
            // received gift must carry that key.
            Long.valueOf(_ctime);
            //получим зчачение полученного/неполученного подарка (true/false)
            boolean isTaken = false;

            //проверим подарок рассылки или нет
            if(gift_type.equals("gift_send_back"))
            {
            }

            SocialNetworkClient socialClient = ServiceLocator.getSocialService();

            //проверим есть ли друг в списке (который прислал подарок)
            String name;
            String level;
            String likeCount;
            int picId;
            // A friend's level is derived from their experience through getLevelForExp, and the
            // row also shows their public name, likes and avatar icon. Anyone else is shown as
            // anonymous at level 1 with zero likes and face0, and without the visit button or
            // level badge.
            if(socialClient.isFriend(followerId))
            {
                //если друг найден
                playerlevel.setVisibility(View.VISIBLE);
                btn_visit.setVisibility(View.VISIBLE);
                lvlbg.setVisibility(View.VISIBLE);

                level = String.valueOf(ServiceLocator.getSessionInfo().getLevelForExp(socialClient.getExp(followerId)));
                name = socialClient.getPublicName(followerId);
                likeCount = String.valueOf(socialClient.getLikes(followerId));
                picId = WindowUtils.getFaceIcon(socialClient.getAvatarId(followerId));
            }
            else
            {
                //если друг не найден
                level = "1";
                name = context.getResources().getString(R.string.anonymousText);
                likeCount = "0";
                picId = R.drawable.face0;

                playerlevel.setVisibility(View.INVISIBLE);
                btn_visit.setVisibility(View.INVISIBLE);
                lvlbg.setVisibility(View.INVISIBLE);

            }

            playerlevel.setText(level);
            playername.setText(name);

            like.setText(likeCount);
            playerimage.setImageResource(picId);

            // isTaken stays false when the key is absent or does not hold a Boolean.
            Object obj = giftDict.get("isTaken");
            if (obj instanceof  Boolean)
                isTaken = (Boolean)obj;

            if(isTaken)
            {
                btn_get.setVisibility(View.INVISIBLE);
                btn_delete.setVisibility(View.INVISIBLE);
            }
            else
            {
                btn_get.setVisibility(View.VISIBLE);
                btn_delete.setVisibility(View.VISIBLE);
            }

            //Получим данные по присланному подарку
            HashMap<String, Object> buildDict = ServiceLocator.getStorageRegistry().getBuilding(gift_type);
            txt_present_name.setText(IslandGameManager.localize(gift_type));
            size.setText(String.format(c.a.getString(R.string.gift_size), buildDict.get("size"), buildDict.get("size")));

            String buildingName = (String)buildDict.get("icon");

            // The icon key only decides whether to try. The bitmap is opened by gift code, and if
            // that throws, the trace is printed and the view keeps its current image, which on a
            // recycled row is the previous gift's.
            if (buildingName != null)
            {
                try
                {
                    img.setImageBitmap(CommonUtils.decodeBitmap(GraphicsUtils.openBuildingIcon(gift_type)));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Each listener reads its id back from the tag of the clicked button, so the id always
            // matches the row as it is bound now.
            btn_visit.setTag(followerId);
            btn_visit.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Cancelling first closes the window by the same path as the close button, so
                    // the cancel and dismiss listeners run.
                    dialog.cancel();
                    ServiceLocator.getGameController().visitIsland((String)v.getTag());
                }
            });

            btn_get.setTag(giftId);
            btn_get.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    acceptGift((String) v.getTag());
                }
            });

            btn_delete.setTag(giftId);
            btn_delete.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    removeGift((String) v.getTag());
                }
            });

            return rowView;
        }
    }

    ///////////////////// PlaceGiftAdapter
    public class PlaceGiftAdapter extends BaseAdapter
    {
        private Context context;

        public PlaceGiftAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            // Follows the same shared list as the received-gifts adapter; refresh decides which of
            // the two is attached.
            return (gifts == null)? 0 : gifts.size();
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.choose_gift_cell, parent, false);
            }

            ImageView img_building_bg = ((ImageView) rowView.findViewById(R.id.gift_img_building_bg));
            ImageView img_cost_icon = ((ImageView) rowView.findViewById(R.id.gift_img_cost_icon));
            TextView txt_name = ((TextView) rowView.findViewById(R.id.gift_txt_name));
            TextView txt_level = ((TextView) rowView.findViewById(R.id.gift_txt_level));
            TextView txt_cost = ((TextView) rowView.findViewById(R.id.gift_txt_cost));
            Button btn_present = (Button) rowView.findViewById(R.id.gift_btn_present);
            ImageView img_lock = (ImageView) rowView.findViewById(R.id.gift_img_buildlock);

            // The cost icon is always hidden. The cost text shows the stored count instead, for
            // example 4 followed by the pieces string.
            img_cost_icon.setVisibility(View.GONE);

            HashMap<String, Object> giftDict = gifts.get(position);
            String giftCode = (String) giftDict.get("name");

            HashMap<String, Object> buildingDict = ServiceLocator.getStorageRegistry().getBuilding(giftCode);

            // Uses the same level rule as placeGift: a non-Integer level counts as 1, and the lock
            // icon shows when the level exceeds the player's. The place button stays active, and
            // placeGift repeats the check.
            int level = (buildingDict.get("level") instanceof Integer) ? (Integer)buildingDict.get("level") : 1;
            txt_level.setText(String.format("%s: %d", c.a.getString(R.string.soc_levelText), level));

            if (level > ServiceLocator.getSessionInfo().getLevel())
                img_lock.setVisibility(View.VISIBLE);
            else
                img_lock.setVisibility(View.INVISIBLE);

            int countNode = ServiceLocator.getSocialService().getGiftStore().getStoreGiftCount(giftCode);
            txt_cost.setText(String.format("%d %s", countNode, c.a.getString(R.string.soc_pcsText)));
            txt_name.setText(IslandGameManager.localize(giftCode));

            // As in the received-gifts rows, the icon key only gates the attempt, and a failed
            // load leaves the current bitmap.
            String buildingName = (String)buildingDict.get("icon");
            if (buildingName != null)
            {
                try
                {
                    img_building_bg.setImageBitmap(CommonUtils.decodeBitmap(GraphicsUtils.openBuildingIcon(giftCode)));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            btn_present.setText(c.a.getString(R.string.gift_button_place));
            btn_present.setTag(giftCode);
            btn_present.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    placeGift((String) v.getTag());
                }
            });

            return rowView;
        }
    }

    private GridView gridView;
    private Dialog dialog;
    private MyGiftAdapter myGiftAdapter;
    private PlaceGiftAdapter placeGiftAdapter;
    /**
     * Maps a tab index to its radio button id; used to restore the checked tab when the window
     * opens.
     */
    private final int[] tabIds = {R.id.RB01, R.id.RB02};
    /**
     * Static, so the last chosen tab survives closing and reopening. 0 lists received gifts and 1
     * lists the store.
     */
    private static int selectedTab = 0;
    private static boolean isShowing = false;

    /**
     * Shared by both adapters; null shows as an empty grid.
     */
    private ArrayList<HashMap<String, Object>> gifts;

    /**
     * Built only through the runnable that show() posts. c.g().b() serves as the context for the
     * dialog and both adapters.
     */
    public GiftDialog()
    {
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.gift_view);

        gridView = (GridView)dialog.findViewById(R.id.gridview);
        myGiftAdapter = new MyGiftAdapter(c.g().b());
        placeGiftAdapter = new PlaceGiftAdapter(c.g().b());

        final RadioGroup tabGroup = (RadioGroup)dialog.findViewById(R.id.tabs);
        // Each tab stores its child index in selectedTab and reloads, so the order of tabs in the
        // layout must match tabIds.
        for (int i=0; i<tabGroup.getChildCount(); i++)
        {
            tabGroup.getChildAt(i).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    userTouched = true;
                    selectedTab = tabGroup.indexOfChild(v);
                    playClickSound();
                    reloadGifts();
                }
            });
        }

        // Restores the last tab before the first load, so refresh picks the matching list.
        tabGroup.check(tabIds[selectedTab]);

        reloadGifts();

        ((Button)dialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });


        // Dismissal also follows every cancel. It unregisters the friend listener, then posts the
        // cleanup: taken gifts are removed, the guard is cleared, c.g().q() runs and
        // NotificationGiftCountChanged is posted.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                NotificationCenter.getInstance().removeListener(friendsListener);
                c.g().d().a(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        isShowing = false;

                        ServiceLocator.getSocialService().getGiftStore().removeTakenGifts();

                        c.g().q();
                        NotificationCenter.getInstance().postNotification("NotificationGiftCountChanged", null, null);
                    }
                });
            }
        });

        // Cancel is reached from the close button, the back key and the visit and place actions.
        // The click sound and d.b().a(true) are run through c.g().d().a.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                c.g().d().a(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        playClickSound();
                        d.b().a(true);
                    }
                });
            }
        });

        // Registered just before the dialog is shown and removed on dismissal, so friend-list
        // updates refresh the grid only while this window is open.
        friendsListener = new NotificationListener("NotificationFriendsChanged")
        {
            @Override
            public void onNotification(Object sender, Object param)
            {
                refresh();
            }
        };

        NotificationCenter.getInstance().addListener(friendsListener);

        dialog.show();
    }

    private NotificationListener friendsListener;
    private boolean userTouched = false;
}
