/*
 * Builds shop offers for packs from GameData, keeping packs that have no pack key or that the
 * session content already has. Each offer gets prices parsed from string fields, a price type
 * bitmask, a localized title, an icon path and a recipe count.
 */
package com.garsanex.android.islandcn.shop.offers;

import com.garsanex.android.islandcn.GameData;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.dialogs.shop.Offer;
import com.garsanex.android.islandcn.dialogs.shop.OfferProvider;
import com.garsanex.android.islandcn.dialogs.shop.items.PackOffer;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class PackOfferList implements OfferProvider {
    private ArrayList<Offer> offers;

    public PackOfferList(ArrayList<Object> temp) {
        // The argument only sizes the initial capacity; the offers themselves come from GameData.
        offers = new ArrayList<>( temp.size() );
        loadPacks();
    }

    @Override
    public ArrayList<Offer> getOffers() {
        return offers;
    }

    private void loadPacks() {
        for (Object packInfo: GameData.getPacks()) {
            HashMap p = (HashMap) packInfo;
            String pack = (String) p.get("pack");

            if (pack == null || ServiceLocator.getSessionInfo().getContent().hasPack(pack)) {
                PackOffer packOffer = new PackOffer();

                int no = 0;
                int re = 0;
                int type = 0;

                // Prices arrive as strings and default to 0 when absent, so a missing price never
                // sets its bit.
                if ( p.containsKey("money1") ) {
                    no = Integer.parseInt( (String) p.get("money1") );
                }

                if ( p.containsKey("money2") ) {
                    re = Integer.parseInt( (String) p.get("money2") );
                }

                // Bit 1 marks an award price and bit 2 a cash price: money1 "200" with no money2
                // gives type 1, and two positive prices give 3.
                if ( no > 0 ) type |= 1;
                if ( re > 0 ) type |= 2;

                // The name has to be set first, because the title and icon lookups below read it
                // back through getKey().
                packOffer.setName( (String)p.get("name") );

                // Unlike the prices, count has no default, so every pack entry needs a numeric
                // count string.
                int recipecount =  Integer.parseInt( (String) p.get("count") );

                String displayName = IslandGameManager.localize( ServiceLocator.getSessionInfo().getResources().getNameKey(packOffer.getKey()) );

                packOffer.setPriceType( type );
                packOffer.setPriceAward( no );
                packOffer.setPriceCash( re );
                packOffer.setTitle( displayName );
                packOffer.setRecipeCount( recipecount );
                packOffer.setIcon( ServiceLocator.getSessionInfo().getResources().getIconPath(packOffer.getKey()) );

                offers.add( packOffer );
            }
        }

    }
}
