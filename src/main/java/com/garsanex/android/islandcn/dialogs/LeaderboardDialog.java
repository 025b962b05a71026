/*
 * Shows a paged leaderboard with six category tabs, ten ranks per page, within ranks 1 to 250. The
 * chosen tab and each tab's starting rank are static, so they survive closing and reopening the
 * dialog. Every tab switch or paging button updates sRankOffsets and calls loadEntries(), whose
 * callback replaces entries and refreshes the adapter, the page counter and the paging buttons.
 * LeaderboardAdapter reads the outer entries list to bind one row per record, including a visit
 * button that leaves for that player's island.
 */
package com.garsanex.android.islandcn.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.gift.LeaderboardManager;
import com.garsanex.android.common.gift.SocialManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.g.c;

public class LeaderboardDialog {

    /**
     * Set in show() and cleared only by the Runnable posted from the dismiss listener.
     */
    private static boolean sOpening = false;

    private Dialog dialog;
    private ListView listView;
    private LeaderboardAdapter adapter;
    /**
     * Null until the first successful load, then replaced as a whole on each load.
     */
    private ArrayList<HashMap<String, Object>> entries;
    
    /**
     * This index is shared by tabButtonIds, tabTitleIds, sRankOffsets and
     * LeaderboardManager.categories, so all of them must keep the same tab order.
     */
    private static int sTabIndex = 0;
    /**
     * One-based first rank of the current page for each tab: 1 is page one, and 241 is the last of
     * 25 pages.
     */
    private static int[] sRankOffsets = { 1, 1, 1, 1, 1, 1 };
    private static int sPageSize = 10;
    
    private Button leftFullButton;
    private Button leftSingleButton;
    private Button rightSingleButton;
    private Button rightFullButton;
    
    private final int[] tabButtonIds = { R.id.RB01, R.id.RB02, R.id.RB03, R.id.RB04, R.id.RB05, R.id.RB06 };
    private final int[] tabTitleIds = { R.string.soc_leaderboard_rb01, R.string.soc_leaderboard_rb02,
            R.string.soc_leaderboard_rb03, R.string.soc_leaderboard_rb04, R.string.soc_leaderboard_rb05,
            R.string.soc_leaderboard_rb06 };

    public static void show() {
        if (sOpening) {
            return;
        }

        sOpening = true;

        d.b().a(false);
        c.g().p();

        c.g().d().post(new Runnable() {
            public void run() {
                new LeaderboardDialog();
            }
        });
    }

    public LeaderboardDialog() {
       
        dialog = new Dialog(c.g().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.leaderboard_view);
        
        RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.container_layout);

        listView = (ListView) dialog.findViewById(R.id.listview);
        adapter = new LeaderboardAdapter(c.g().b());
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        loadEntries();

        final RadioGroup tabs = (RadioGroup) dialog.findViewById(R.id.tabs);
        // The tab index comes from the child's position in the RadioGroup, so the layout order
        // must match the arrays; the list then reloads from that tab's saved offset.
        for (int i = 0; i < tabs.getChildCount(); ++i) {
        	tabs.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					sTabIndex = tabs.indexOfChild(v);
		        	updateCaption();
		        	playClick();
		        	loadEntries();
				}
			});
        }
        // Restores the tab that was chosen when the dialog was last open.
        tabs.check(tabButtonIds[sTabIndex]);

        updateCaption();
               
        ((Button) dialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
			
			// cancel() runs the cancel listener and then dismisses the dialog, so the dismiss
			// listener still resets sOpening.
			public void onClick(View v) {
				d.b().a(true);
            	dialog.cancel();
			}
		});
        
        ((Button) dialog.findViewById(R.id.btn_self)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openOwnRank();
			}
		});
        
        leftFullButton = (Button) dialog.findViewById(R.id.btn_left_full);
        leftFullButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				goToFirstPage();
			}
		});
        
        leftSingleButton = (Button) dialog.findViewById(R.id.btn_left_single);
        leftSingleButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				goToPreviousPage();
			}
		});
        
        rightSingleButton = (Button) dialog.findViewById(R.id.btn_right_single);
        rightSingleButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				goToNextPage();
			}
		});
        
        rightFullButton = (Button) dialog.findViewById(R.id.btn_right_full);
        rightFullButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				goToLastPage();
			}
		});

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                c.g().d().a(new Runnable() {
                    public void run() {
                        sOpening = false;
                        c.g().q();
                    }
                });
            }
        });
        // Runs for the close button and for any other cancel; visitProfile() uses dismiss(), so it
        // skips this click sound.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                c.g().d().a(new Runnable() {
					
					public void run() {
						playClick();
		                d.b().a(true);
					}
				});
                
            }
        });
        dialog.show();
    }
    
    /**
     * Ranks 1 to 3 get the gold, silver and bronze stars; every other value, including 0, gets the
     * metal star.
     */
    public static int starForRank(int rank) {
        int drawableId = 0;

        switch (rank) {
            case 1:
                drawableId = R.drawable.star_gold;
                break;
            case 2:
                drawableId = R.drawable.star_silver;
                break;
            case 3:
                drawableId = R.drawable.star_bronze;
                break;
            default:
                drawableId = R.drawable.star_metal;
                break;
        }

        return drawableId;
    }

    private void updateCaption() {
    	Resources resources = c.g().b().getResources();
    	TextView caption = (TextView) dialog.findViewById(R.id.soc_lb_caption);
    	caption.setText(resources.getString(R.string.soc_leaderboard_text) + ": " + resources.getString(tabTitleIds[sTabIndex]));
    }
    
    public void loadEntries() {
        ServiceLocator.getSocialService().getLeaderboards().loadLeaderboard(LeaderboardManager.categories[sTabIndex], sRankOffsets[sTabIndex], sPageSize, new SocialManager.Callback() {
        	@Override
        	public void onSuccess(Object obj) {
        		// A result that is not an ArrayList is ignored, and the list stays as it was.
        		if (obj instanceof ArrayList) {
	        		entries = (ArrayList<HashMap<String, Object>>)obj;
	        		adapter.notifyDataSetInvalidated();
	        		
	        		TextView view = (TextView) dialog.findViewById(R.id.soc_lb_pagecount);
	        		// The page number comes from the offset: 1 gives page 1, 11 gives 2 and 241
	        		// gives 25; the total is 250 / 10 = 25.
	        		int currentPage = sRankOffsets[sTabIndex] / sPageSize + 1;
	        		int numberOfPages = 250 / sPageSize;
	        		view.setText(String.format("%1$d/%2$d", currentPage, numberOfPages));
	        		
	        		updateNavButtons();
        		}
        	}
        	
        	@Override
        	public void onFailure() {
        		// On failure, a list that was already loaded is emptied so old ranks are not
        		// shown; before the first load there is nothing to clear.
        		if (entries != null) {
        			entries.clear();
        			adapter.notifyDataSetInvalidated();
        		}
        	}
        });
    }

    public class LeaderboardAdapter extends BaseAdapter {

        private Context context;

        public LeaderboardAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            if (entries == null) {
                return 0;
            } else {
                return entries.size();
            }
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Rows are recycled, so every field below, including the visibility of the star and
            // the visit button, is set again for each position.
            if (convertView == null) {
                LayoutInflater viewInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = viewInflater.inflate(R.layout.leaderboard_cell, viewGroup, false);
            }

            HashMap<String, Object> record = (HashMap<String, Object>) entries.get(i);

            ImageView starImg = (ImageView) convertView.findViewById(R.id.img_rank);
            TextView rankText = (TextView) convertView.findViewById(R.id.soc_lb_textPos);
            
            int pos = 0;
            // The rank may arrive as a String or an Integer; any other type leaves pos at 0.
            Object posObject = record.get("pos");
            if (posObject instanceof String) {
            	pos = Integer.parseInt((String) posObject);
            }
            if (posObject instanceof Integer) {
            	pos = (Integer) posObject;
            }
            
            rankText.setText(String.valueOf(pos));
            starImg.setVisibility(View.INVISIBLE);
            
            if (pos <= 3) {
	            int starId = starForRank(pos);
	            starImg.setImageResource(starId);
	            starImg.setVisibility(View.VISIBLE);
            }

            ImageView img = (ImageView) convertView.findViewById(R.id.img_avatar);
            img.setImageResource(WindowUtils.getFaceIcon((String) record.get("avatarId")));

            TextView name = (TextView) convertView.findViewById(R.id.soc_lb_publicname);
            name.setText(((String) record.get("companyName")).replaceAll("\n", " "));
            
            TextView value = (TextView) convertView.findViewById(R.id.soc_lb_value);
            // "value" must be a numeric String; it is parsed to Long and then formatted.
            value.setText(CommonUtils.formatNumber(Long.valueOf((String) record.get("value"))));
            
            Button visit = (Button) convertView.findViewById(R.id.soc_lb_visit);
            String playerId = ServiceLocator.getSocialService().getPlayerId();
            // The player's own row hides the visit button; other rows carry the uid in the tag, so
            // the listener reads the id of the row the button is bound to at the time of the
            // click.
            if (record.get("uid").equals(playerId)) {
            	visit.setVisibility(View.INVISIBLE);
            } else {
	            visit.setVisibility(View.VISIBLE);
	            visit.setTag(record.get("uid"));
	            visit.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						visitProfile((String) v.getTag());
					}
				});
            }
            
            return convertView;
        }
    }

    private void playClick() {
        SoundPlayer.play(R.raw.mouse_click);
    }

    private void visitProfile(String playerId) {
        ServiceLocator.getGameController().visitIsland(playerId);
        dialog.dismiss();
    }
    
    private void goToFirstPage() {
    	sRankOffsets[sTabIndex] = 1;
    	loadEntries();
    }
    
    private void goToPreviousPage() {
    	// Steps back ten ranks, not below 1, and caps the result at 240, so from 11 this gives 1.
    	sRankOffsets[sTabIndex] = Math.max(1, sRankOffsets[sTabIndex] - sPageSize);
    	sRankOffsets[sTabIndex] = Math.min(sRankOffsets[sTabIndex], 250 - sPageSize);
    	loadEntries();
    }
    
    private void openOwnRank() {
    	boolean hasId = ServiceLocator.getSocialService().hasPlayerId();
    	if (hasId) {
	        ServiceLocator.getSocialService().getLeaderboards().loadUserRank(LeaderboardManager.categories[sTabIndex], new SocialManager.Callback() {
	        	@Override
	        	public void onSuccess(Object obj) {
	        		if (obj instanceof Integer) {
	        			int pos = (Integer) obj;
	        			// 251 is one past the 250 ranks covered, and it shows an info alert
	        			// instead of paging.
	        			if (pos == 251) {
	        				Resources resources = c.a.getResources();
	        				String title = resources.getString(R.string.infoTitleText);
		        			String text = resources.getString(R.string.soc_leaderboard_msg_sry);
		        			String buttonText = resources.getString(R.string.buttonOkText);
		        			AlertDialogHelper.show(title, text, buttonText, null);
	        			} else {
	        				// The page starts at the player's own rank, clamped to 1..240: rank 57
	        				// loads ranks 57 to 66, shown as page 57 / 10 + 1 = 6.
	        				sRankOffsets[sTabIndex] = Math.max(1, pos);
				        	sRankOffsets[sTabIndex] = Math.min(sRankOffsets[sTabIndex], 250 - sPageSize);
				        	
				        	loadEntries();
	        			}
	        		}
	        	}
	    
	        	@Override
	        	public void onFailure() {}
	        });
    	} else {
    		// Without a player id no rank can be requested, so the naming dialog opens instead.
    		IslandNameDialog.show(null);
    	}
    }
    
    private void goToNextPage() {
    	// Steps forward ten ranks, capped at 241, the start of the last page: from 1 this gives
    	// 11, and from 235 it gives 241.
    	sRankOffsets[sTabIndex] = Math.max(1, sRankOffsets[sTabIndex] + sPageSize);
    	sRankOffsets[sTabIndex] = Math.min(sRankOffsets[sTabIndex], (250 - sPageSize) + 1);
    	loadEntries();
    }
    
    private void goToLastPage() {
    	// 241, so the last page holds ranks 241 to 250.
    	sRankOffsets[sTabIndex] = (250 - sPageSize) + 1;
    	loadEntries();
    }
    
    // Enables or disables the paging buttons depending on the current page.
    private void updateNavButtons() {
    	// Uses the same page formula as loadEntries(): on page 1 only the forward buttons work, on
    	// page 25 only the back ones, and a page outside 1..25 leaves the buttons unchanged.
    	int currentPage = sRankOffsets[sTabIndex] / sPageSize + 1;
		int numberOfPages = 250 / sPageSize;
		if (currentPage == 1) {
			leftFullButton.setEnabled(false);
			leftSingleButton.setEnabled(false);
			rightSingleButton.setEnabled(true);
			rightFullButton.setEnabled(true);
		} else if (currentPage == numberOfPages) {
			rightFullButton.setEnabled(false);
			rightSingleButton.setEnabled(false);
			leftSingleButton.setEnabled(true);
			leftFullButton.setEnabled(true);
		} else if (currentPage > 1 && currentPage < numberOfPages) {
			leftSingleButton.setEnabled(true);
			leftFullButton.setEnabled(true);
			rightSingleButton.setEnabled(true);
			rightFullButton.setEnabled(true);
		}
    }
}
