/*
 * Builds the whole panel in the constructor as a fixed view tree: a bottom bar holding a clickable
 * status button, and above it a content area. The content area holds a title row, an app header
 * (icon, name, info, size, rating, action column), a badge row, and a scroll view whose two tabs
 * switch a ViewFlipper between a TaskListView and a TextPageView. After construction, each
 * BasePanelView call either sets text or visibility on the header and status views, or is passed
 * on to the list page or the text page. Clicks on the arrow, action and status buttons all reach
 * onClick, which forwards them to the handler given to setClickListener. The tab buttons instead
 * go to TabClickListener, which changes this class's tab fields directly. After construction, the
 * status text, icon and percentage change only through showProgress, showCompleted, showError and
 * setStatusText.
 */
package com.elnoren.ti.panel;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elnoren.ti.image.BitmapAssets;
import com.elnoren.ti.image.ImageAssets;
import com.elnoren.ti.image.ImageLoader;
import com.elnoren.ti.model.DownloadItem;
import com.elnoren.ti.storage.FileUtils;
import com.elnoren.ti.net.NetworkHelper;
import com.elnoren.ti.util.DensityUtils;
import com.elnoren.ti.strings.StringConstants;
import com.elnoren.ti.ui.RatingDrawable;
import com.elnoren.ti.ui.TaskListView;
import com.elnoren.ti.ui.TextPageView;

import java.io.File;
import java.util.List;
import java.util.Random;

public class DownloadPanelView extends BasePanelView implements View.OnClickListener
{
   private Context context;
   private ImageView coverImage;
   private LinearLayout contentLayout;
   private TextView nameView;
   private TextView infoView;
   private TextView sizeView;
   private LinearLayout networkButton;
   public LinearLayout actionLayout;
   private TextView statusText;
   private TextView percentText;
   private TextView titleView;
   private ImageView statusIcon;
   private ImageView iconView;
   private ImageView arrowButton;
   Button leftTabButton;
   Button rightTabButton;
   private LinearLayout sideBar;
   /**
    * Receives every click that reaches onClick; it stays null until setClickListener is called.
    */
   private OnClickListener clickHandler;
   private float rating;
   /**
    * Field initializers run after the super constructor, so getContext() already works here; these
    * dp sizes are converted to pixels once per instance and reused by the constructor.
    */
   private int iconSize = DensityUtils.dip2px(getContext(), 56);
   private int padding = DensityUtils.dip2px(getContext(), 10);
   private int smallPadding = DensityUtils.dip2px(getContext(), 5);
   /**
    * View id for iconView; the name/info column is placed RIGHT_OF this id, so both must use the
    * same value.
    */
   private int iconId = 17;
   /**
    * The constructor reads this only once, to pick the flipper's first child; since it starts
    * false, a new panel always opens on the list page. TabClickListener keeps it in step with the
    * tab shown later.
    */
   public boolean secondTabSelected = false;
   /**
    * Created during field initialization, before the constructor body runs; TabClickListener only
    * stores the reference, so the half-built panel is not touched until a tab is clicked.
    */
   View.OnClickListener tabClickListener = new TabClickListener(this);
   ViewFlipper tabFlipper;
   public TextPageView secondPage;
   public TaskListView firstPage;

   public DownloadPanelView(Context paramContext)
   {
      super(paramContext);
      this.context = paramContext;
      // Bottom bar, pinned with ALIGN_PARENT_BOTTOM; its id 20 is the anchor for the content
      // frame, which is placed ABOVE it, so the two values must change together.
      LinearLayout localLinearLayout1 = new LinearLayout(paramContext);
      localLinearLayout1.setOrientation(1);
      localLinearLayout1.setBackgroundColor(-2170139);
      RelativeLayout.LayoutParams localLayoutParams4 = new RelativeLayout.LayoutParams(-1, -2);
      localLayoutParams4.addRule(12, -1);
      localLinearLayout1.setId(20);
      addView(localLinearLayout1, localLayoutParams4);
      // One-pixel divider line along the top edge of the bottom bar.
      LinearLayout localLinearLayout7 = new LinearLayout(paramContext);
      LinearLayout.LayoutParams localLayoutParams5 = new LinearLayout.LayoutParams(-1, 1);
      localLayoutParams5.gravity = 16;
      localLinearLayout7.setBackgroundColor(-4604739);
      localLinearLayout1.addView(localLinearLayout7, localLayoutParams5);
      FrameLayout localFrameLayout1 = new FrameLayout(paramContext);
      localFrameLayout1.setBackgroundColor(14935270);
      LinearLayout.LayoutParams localLayoutParams6 = new LinearLayout.LayoutParams(-1, -2);
      localLayoutParams6.gravity = 80;
      localLinearLayout1.addView(localFrameLayout1, localLayoutParams6);
      LinearLayout localLinearLayout8 = new LinearLayout(paramContext);
      localLinearLayout8.setOrientation(1);
      // sideBar is nested in a vertical LinearLayout that is centred inside a FrameLayout;
      // networkButton is added to it near the end of the constructor.
      this.sideBar = new LinearLayout(paramContext);
      localLinearLayout8.addView(this.sideBar);
      FrameLayout.LayoutParams localLayoutParams7 = new FrameLayout.LayoutParams(-1, -2);
      localLayoutParams7.gravity = 17;
      localFrameLayout1.addView(localLinearLayout8, localLayoutParams7);
      // The content frame fills the space above the bottom bar; coverImage is added after
      // contentLayout, so FrameLayout draws it on top at the top-left corner.
      FrameLayout localFrameLayout2 = new FrameLayout(this.context);
      RelativeLayout.LayoutParams localLayoutParams8 = new RelativeLayout.LayoutParams(-1, -1);
      localLayoutParams8.addRule(2, 20);
      addView(localFrameLayout2, localLayoutParams8);
      this.contentLayout = new LinearLayout(paramContext);
      this.contentLayout.setId(0);
      this.contentLayout.setOrientation(1);
      this.contentLayout.setBackgroundColor(-1);
      FrameLayout.LayoutParams localLayoutParams9 = new FrameLayout.LayoutParams(-1, -1);
      localFrameLayout2.addView(this.contentLayout, localLayoutParams9);
      this.coverImage = new ImageView(paramContext);
      this.coverImage.setImageDrawable(ImageAssets.loadDrawable(this.context, "0035.png"));
      FrameLayout.LayoutParams localLayoutParams10 = new FrameLayout.LayoutParams(DensityUtils.dip2px(this.context, 50), DensityUtils.dip2px(this.context, 60));
      localLayoutParams10.gravity = 51;
      localFrameLayout2.addView(this.coverImage, localLayoutParams10);
      // Three-pixel coloured strip at the top of the content column.
      LinearLayout localLinearLayout9 = new LinearLayout(paramContext);
      localLinearLayout9.setBackgroundColor(-16740913);
      LinearLayout.LayoutParams localLayoutParams11 = new LinearLayout.LayoutParams(-1, 3);
      this.contentLayout.addView(localLinearLayout9, localLayoutParams11);
      // Title row: a horizontal row, centred vertically, holding the titleView wrapper and then
      // arrowButton.
      LinearLayout localLinearLayout10 = new LinearLayout(paramContext);
      localLinearLayout10.setOrientation(0);
      localLinearLayout10.setGravity(16);
      this.contentLayout.addView(localLinearLayout10, -1, -2);
      LinearLayout localLinearLayout11 = new LinearLayout(paramContext);
      LinearLayout.LayoutParams localLayoutParams12 = new LinearLayout.LayoutParams(-1, 1);
      localLayoutParams12.gravity = 16;
      localLinearLayout11.setBackgroundColor(-4604739);
      this.contentLayout.addView(localLinearLayout11, localLayoutParams12);
      RelativeLayout localRelativeLayout2 = new RelativeLayout(paramContext);
      localRelativeLayout2.setBackgroundColor(-2170139);
      localLinearLayout10.addView(localRelativeLayout2, new LinearLayout.LayoutParams(-1, -2));
      this.titleView = new TextView(paramContext);
      this.titleView.setSingleLine(true);
      this.titleView.setTextSize(18.0F);
      this.titleView.setTextColor(-12566203);
      this.titleView.setPadding(DensityUtils.dip2px(paramContext, 15), DensityUtils.dip2px(paramContext, 10), DensityUtils.dip2px(paramContext, 5), DensityUtils.dip2px(paramContext, 10));
      RelativeLayout.LayoutParams localLayoutParams13 = new RelativeLayout.LayoutParams(-2, -2);
      localLayoutParams13.addRule(14);
      localRelativeLayout2.addView(this.titleView, localLayoutParams13);
      this.arrowButton = new ImageView(this.context);
      // Tag 5 lets the handler that receives this view from onClick tell the arrow apart from the
      // action button (tag 1) and the status button (tag 3).
      this.arrowButton.setTag(Integer.valueOf(5));
      this.arrowButton.setOnClickListener(this);
      LinearLayout.LayoutParams localLayoutParams14 = new LinearLayout.LayoutParams(-2, -2);
      int i4 = DensityUtils.dip2px(this.context, 8);
      localLayoutParams14.rightMargin = i4;
      localLayoutParams14.bottomMargin = i4;
      localLayoutParams14.topMargin = i4;
      localLinearLayout10.addView(this.arrowButton, localLayoutParams14);
      // Header block with 10dp padding on all sides; the icon sits at the left, actionLayout at
      // the right, and the text column RIGHT_OF the icon, each centred vertically.
      RelativeLayout localRelativeLayout3 = new RelativeLayout(paramContext);
      RelativeLayout.LayoutParams localLayoutParams15 = new RelativeLayout.LayoutParams(-1, -2);
      localRelativeLayout3.setPadding(this.padding, this.padding, this.padding, this.padding);
      this.contentLayout.addView(localRelativeLayout3, localLayoutParams15);
      this.iconView = new ImageView(paramContext);
      this.iconView.setBackgroundDrawable(ImageAssets.loadDrawable(this.context, "0016.png"));
      RelativeLayout.LayoutParams localLayoutParams16 = new RelativeLayout.LayoutParams(this.iconSize, this.iconSize);
      localLayoutParams16.addRule(15, -1);
      this.iconView.setId(this.iconId);
      localRelativeLayout3.addView(this.iconView, localLayoutParams16);
      this.actionLayout = new LinearLayout(this.context);
      LinearLayout.LayoutParams localLayoutParams17 = new LinearLayout.LayoutParams(-2, -2);
      this.actionLayout.setOrientation(1);
      this.actionLayout.setPadding(0, 0, DensityUtils.dip2px(paramContext, 15), 0);
      this.actionLayout.setLayoutParams(localLayoutParams17);
      RelativeLayout.LayoutParams localLayoutParams18 = new RelativeLayout.LayoutParams(-2, -2);
      localLayoutParams18.addRule(11, -1);
      localLayoutParams18.addRule(15, -1);
      localRelativeLayout3.addView(this.actionLayout, localLayoutParams18);
      // Small image above the action button; both children carry weight 1 inside the vertical
      // actionLayout.
      LinearLayout.LayoutParams localLayoutParams19 = new LinearLayout.LayoutParams(DensityUtils.dip2px(this.context, 24), DensityUtils.dip2px(this.context, 16), 1.0F);
      ImageView localImageView1 = new ImageView(this.context);
      localImageView1.setScaleType(ImageView.ScaleType.CENTER);
      localLayoutParams19.bottomMargin = DensityUtils.dip2px(this.context, 5);
      localImageView1.setBackgroundDrawable(new BitmapDrawable(BitmapAssets.loadBitmap("0057.png")));
      localLayoutParams19.gravity = 1;
      this.actionLayout.addView(localImageView1, localLayoutParams19);
      LinearLayout.LayoutParams localLayoutParams20 = new LinearLayout.LayoutParams(-2, -2, 1.0F);
      Button localButton = new Button(this.context);
      localButton.setLayoutParams(localLayoutParams20);
      // StateListDrawable picks the first entry whose states match, and a pressed button is also
      // enabled, so the pressed entry must be added before the enabled one or it would never show.
      StateListDrawable localStateListDrawable = new StateListDrawable();
      localStateListDrawable.addState(new int[] { 16842919 }, ImageAssets.loadButtonDrawable(paramContext, "0041.png"));
      localStateListDrawable.addState(new int[] { 16842910 }, ImageAssets.loadButtonDrawable(paramContext, "0040.png"));
      localButton.setBackgroundDrawable(localStateListDrawable);
      localButton.setText(StringConstants.actionButtonText);
      localButton.setTextColor(-1);
      localButton.setOnClickListener(this);
      // Tag 1 identifies the action button to the click handler.
      localButton.setTag(Integer.valueOf(1));
      this.actionLayout.addView(localButton, localLayoutParams20);
      LinearLayout localLinearLayout12 = new LinearLayout(paramContext);
      localLinearLayout12.setPadding(this.smallPadding, this.smallPadding, this.smallPadding, this.smallPadding);
      localLinearLayout12.setOrientation(1);
      RelativeLayout.LayoutParams localLayoutParams21 = new RelativeLayout.LayoutParams(-1, -2);
      localLayoutParams21.addRule(1, this.iconId);
      localRelativeLayout3.addView(localLinearLayout12, localLayoutParams21);
      // One params object is shared by the name, info and rating rows, so editing it changes all
      // three.
      LinearLayout.LayoutParams localLayoutParams22 = new LinearLayout.LayoutParams(-2, -2, 1.0F);
      localLayoutParams22.gravity = 16;
      this.nameView = new TextView(paramContext);
      this.nameView.getPaint().setFakeBoldText(true);
      this.nameView.setTextSize(16.0F);
      this.nameView.setTextColor(-9144456);
      this.nameView.setSingleLine();
      this.nameView.setEllipsize(TextUtils.TruncateAt.END);
      LinearLayout localLinearLayout13 = new LinearLayout(paramContext);
      localLinearLayout13.setPadding(DensityUtils.dip2px(getContext(), 2), 0, 0, 0);
      localLinearLayout13.addView(this.nameView);
      localLinearLayout12.addView(localLinearLayout13, localLayoutParams22);
      LinearLayout localLinearLayout14 = new LinearLayout(paramContext);
      // The same params object is used for both infoView and sizeView, so the 3dp left margin set
      // after infoView is added applies to both views.
      LinearLayout.LayoutParams localLayoutParams23 = new LinearLayout.LayoutParams(-2, -2);
      localLinearLayout14.setPadding(0, DensityUtils.dip2px(getContext(), 2), this.smallPadding, 0);
      localLinearLayout14.setOrientation(0);
      this.infoView = new TextView(paramContext);
      this.infoView.setSingleLine();
      this.infoView.setTextSize(12.0F);
      this.infoView.setTextColor(-7829368);
      localLinearLayout14.addView(this.infoView, localLayoutParams23);
      this.sizeView = new TextView(paramContext);
      this.sizeView.setSingleLine();
      this.sizeView.setTextSize(12.0F);
      // Placeholder text that stays until setSize replaces it.
      this.sizeView.setText("大小");
      this.sizeView.setTextColor(-7829368);
      this.sizeView.setEllipsize(TextUtils.TruncateAt.END);
      localLayoutParams23.leftMargin = DensityUtils.dip2px(getContext(), 3);
      localLinearLayout14.addView(this.sizeView, localLayoutParams23);
      localLinearLayout12.addView(localLinearLayout14, localLayoutParams22);
      // Random rating shown as 4.0 or between 4.3 and 5.0
      this.rating = (4.1F + new Random().nextFloat());
      // The sum lies in [4.1, 5.1): nextFloat 0.95 gives 5.05, clamped to 5.0; 0.1 gives 4.2,
      // below 4.3, so it becomes 4.0; 0.5 gives 4.6 and is kept.
      if (this.rating > 5.0F)
         this.rating = 5.0F;
      if (this.rating < 4.3D)
         this.rating = 4.0F;
      // The drawable is built once from this rating, and no method changes the rating afterwards,
      // so each panel keeps one value for its lifetime.
      RatingDrawable localRatingDrawable = new RatingDrawable(this.rating, paramContext);
      ImageView localImageView2 = new ImageView(paramContext);
      localImageView2.setMinimumHeight(DensityUtils.dip2px(this.context, 12));
      localImageView2.setMinimumWidth(DensityUtils.dip2px(this.context, 12));
      localImageView2.setScaleType(ImageView.ScaleType.FIT_CENTER);
      localImageView2.setBackgroundDrawable(localRatingDrawable);
      LinearLayout localLinearLayout15 = new LinearLayout(paramContext);
      localLinearLayout15.setPadding(DensityUtils.dip2px(getContext(), 1), DensityUtils.dip2px(getContext(), 2), 0, 0);
      localLinearLayout15.addView(localImageView2);
      localLinearLayout12.addView(localLinearLayout15, localLayoutParams22);
      // Badge row: three pairs of an 18dp icon and a label, each spaced with 10dp margins and
      // centred vertically.
      LinearLayout localLinearLayout16 = new LinearLayout(paramContext);
      localLinearLayout16.setBackgroundColor(-2170139);
      localLinearLayout16.setOrientation(0);
      this.contentLayout.addView(localLinearLayout16, new LinearLayout.LayoutParams(-1, -2));
      LinearLayout.LayoutParams localLayoutParams24 = new LinearLayout.LayoutParams(DensityUtils.dip2px(this.context, 18), DensityUtils.dip2px(this.context, 18));
      localLayoutParams24.gravity = 16;
      localLayoutParams24.leftMargin = DensityUtils.dip2px(paramContext, 20);
      localLayoutParams24.topMargin = (localLayoutParams24.bottomMargin = DensityUtils.dip2px(paramContext, 10));
      ImageView localImageView3 = new ImageView(paramContext);
      localImageView3.setImageDrawable(ImageAssets.loadDrawable(this.context, "0036.png"));
      localLinearLayout16.addView(localImageView3, localLayoutParams24);
      LinearLayout.LayoutParams localLayoutParams25 = new LinearLayout.LayoutParams(-2, -2);
      localLayoutParams25.gravity = 16;
      localLayoutParams25.leftMargin = DensityUtils.dip2px(paramContext, 10);
      localLayoutParams25.topMargin = (localLayoutParams25.bottomMargin = DensityUtils.dip2px(paramContext, 10));
      TextView localTextView2 = new TextView(paramContext);
      localTextView2.setText(StringConstants.firstBadgeText);
      localTextView2.setTextColor(-16777216);
      localLinearLayout16.addView(localTextView2, localLayoutParams25);
      LinearLayout.LayoutParams localLayoutParams26 = new LinearLayout.LayoutParams(DensityUtils.dip2px(this.context, 18), DensityUtils.dip2px(this.context, 18));
      localLayoutParams26.gravity = 16;
      localLayoutParams26.leftMargin = DensityUtils.dip2px(paramContext, 10);
      localLayoutParams26.topMargin = (localLayoutParams26.bottomMargin = DensityUtils.dip2px(paramContext, 10));
      ImageView localImageView4 = new ImageView(paramContext);
      localImageView4.setImageDrawable(ImageAssets.loadDrawable(this.context, "0037.png"));
      localLinearLayout16.addView(localImageView4, localLayoutParams26);
      LinearLayout.LayoutParams localLayoutParams27 = new LinearLayout.LayoutParams(-2, -2);
      localLayoutParams27.gravity = 16;
      localLayoutParams27.topMargin = (localLayoutParams27.bottomMargin = DensityUtils.dip2px(paramContext, 10));
      localLayoutParams27.leftMargin = DensityUtils.dip2px(paramContext, 10);
      TextView localTextView3 = new TextView(paramContext);
      localTextView3.setTextColor(-16777216);
      localTextView3.setText(StringConstants.secondBadgeText);
      localLinearLayout16.addView(localTextView3, localLayoutParams27);
      LinearLayout.LayoutParams localLayoutParams28 = new LinearLayout.LayoutParams(DensityUtils.dip2px(this.context, 18), DensityUtils.dip2px(this.context, 18));
      localLayoutParams28.gravity = 16;
      localLayoutParams28.leftMargin = DensityUtils.dip2px(paramContext, 10);
      localLayoutParams28.topMargin = (localLayoutParams28.bottomMargin = DensityUtils.dip2px(paramContext, 10));
      ImageView localImageView5 = new ImageView(paramContext);
      localImageView5.setImageDrawable(ImageAssets.loadDrawable(this.context, "0038.png"));
      localLinearLayout16.addView(localImageView5, localLayoutParams28);
      LinearLayout.LayoutParams localLayoutParams29 = new LinearLayout.LayoutParams(-2, -2);
      localLayoutParams29.gravity = 16;
      localLayoutParams29.topMargin = (localLayoutParams29.bottomMargin = DensityUtils.dip2px(paramContext, 10));
      localLayoutParams29.leftMargin = DensityUtils.dip2px(paramContext, 10);
      TextView localTextView4 = new TextView(paramContext);
      localTextView4.setText(StringConstants.thirdBadgeText);
      localTextView4.setTextColor(-16777216);
      localLinearLayout16.addView(localTextView4, localLayoutParams29);
      // Weight 1 lets the scroll view take whatever height of contentLayout the rows above leave
      // free.
      ScrollView localScrollView = new ScrollView(paramContext);
      this.contentLayout.addView(localScrollView, new LinearLayout.LayoutParams(-1, -2, 1.0F));
      LinearLayout localLinearLayout17 = new LinearLayout(paramContext);
      localLinearLayout17.setOrientation(1);
      localLinearLayout17.setPadding(0, 0, 0, 0);
      localScrollView.addView(localLinearLayout17, new LinearLayout.LayoutParams(-1, -1));
      LinearLayout localLinearLayout18 = new LinearLayout(this.context);
      localLinearLayout18.setPadding(DensityUtils.dip2px(this.context, 10), DensityUtils.dip2px(this.context, 6), DensityUtils.dip2px(this.context, 10), 0);
      LinearLayout.LayoutParams localLayoutParams30 = new LinearLayout.LayoutParams(-1, -2);
      localLinearLayout18.setGravity(1);
      localLinearLayout17.addView(localLinearLayout18, localLayoutParams30);
      this.leftTabButton = new Button(this.context);
      // Shared by both tab buttons, so they always have the same 80x30dp size.
      LinearLayout.LayoutParams localLayoutParams31 = new LinearLayout.LayoutParams(DensityUtils.dip2px(this.context, 80), DensityUtils.dip2px(this.context, 30));
      localLayoutParams31.gravity = 1;
      // Ids 18 and 19 are the values TabClickListener switches on; changing them here without
      // changing them there would make the tabs stop responding.
      this.leftTabButton.setId(18);
      this.leftTabButton.setOnClickListener(this.tabClickListener);
      // Entries are for pressed, selected and enabled, in that order; selected has to come before
      // enabled so that the selected tab shows its own image rather than the plain enabled one.
      StateListDrawable localStateListDrawable1 = new StateListDrawable();
      localStateListDrawable1.addState(new int[] { 16842919 }, new BitmapDrawable(BitmapAssets.loadBitmap("0062.png")));
      localStateListDrawable1.addState(new int[] { 16842913 }, new BitmapDrawable(BitmapAssets.loadBitmap("0063.png")));
      localStateListDrawable1.addState(new int[] { 16842910 }, new BitmapDrawable(BitmapAssets.loadBitmap("0061.png")));
      this.leftTabButton.setBackgroundDrawable(localStateListDrawable1);
      localLinearLayout18.addView(this.leftTabButton, localLayoutParams31);
      this.rightTabButton = new Button(this.context);
      this.rightTabButton.setId(19);
      this.rightTabButton.setOnClickListener(this.tabClickListener);
      StateListDrawable localStateListDrawable2 = new StateListDrawable();
      localStateListDrawable2.addState(new int[] { 16842919 }, new BitmapDrawable(BitmapAssets.loadBitmap("0059.png")));
      localStateListDrawable2.addState(new int[] { 16842913 }, new BitmapDrawable(BitmapAssets.loadBitmap("0060.png")));
      localStateListDrawable2.addState(new int[] { 16842910 }, new BitmapDrawable(BitmapAssets.loadBitmap("0058.png")));
      this.rightTabButton.setBackgroundDrawable(localStateListDrawable2);
      localLinearLayout18.addView(this.rightTabButton, localLayoutParams31);
      // Starts with the left tab selected, which matches child 0 chosen for the flipper below.
      this.leftTabButton.setSelected(true);
      this.rightTabButton.setSelected(false);
      // firstPage is added as child 0 and secondPage as child 1; TabClickListener and the
      // secondTabSelected check depend on that order.
      this.firstPage = new TaskListView(this.context);
      this.secondPage = new TextPageView(paramContext);
      this.tabFlipper = new ViewFlipper(this.context);
      LinearLayout.LayoutParams localLayoutParams32 = new LinearLayout.LayoutParams(-1, -1);
      this.tabFlipper.addView(this.firstPage, localLayoutParams32);
      this.tabFlipper.addView(this.secondPage, localLayoutParams32);
      localLinearLayout17.addView(this.tabFlipper, localLayoutParams32);
      // secondTabSelected is always false at this point, so this branch always shows the list
      // page.
      if (this.secondTabSelected)
         this.tabFlipper.setDisplayedChild(1);
      else
         this.tabFlipper.setDisplayedChild(0);

      StateListDrawable localStateListDrawable3 = new StateListDrawable();
      // A LinearLayout made clickable through its listener; tag 3 identifies it to the click
      // handler, and it holds statusIcon, statusText and percentText.
      this.networkButton = new LinearLayout(paramContext);
      this.networkButton.setGravity(17);
      StateListDrawable localStateListDrawable4 = new StateListDrawable();
      localStateListDrawable4.addState(new int[] { 16842919 }, ImageAssets.loadButtonDrawable(paramContext, "0041.png"));
      localStateListDrawable4.addState(new int[] { 16842910 }, ImageAssets.loadButtonDrawable(paramContext, "0040.png"));
      this.networkButton.setBackgroundDrawable(localStateListDrawable4);
      this.networkButton.setTag(Integer.valueOf(3));
      this.networkButton.setOnClickListener(this);
      LinearLayout.LayoutParams localLayoutParams33 = new LinearLayout.LayoutParams(-2, -1);
      // The network type is lower-cased first, so any capitalisation of "wifi" matches; on Wi-Fi
      // the right margin is 5dp, otherwise 0, and the other margins are 5dp either way.
      if ("wifi".equals(NetworkHelper.getInstance(this.context).getNetworkType().toLowerCase()))
         localLayoutParams33.setMargins(DensityUtils.dip2px(this.context, 5), DensityUtils.dip2px(this.context, 5), DensityUtils.dip2px(this.context, 5), DensityUtils.dip2px(this.context, 5));
      else
         localLayoutParams33.setMargins(DensityUtils.dip2px(this.context, 5), DensityUtils.dip2px(this.context, 5), DensityUtils.dip2px(this.context, 0), DensityUtils.dip2px(this.context, 5));
      // Weight 1 stretches the button across the sideBar row.
      localLayoutParams33.weight = 1.0F;
      localLayoutParams33.gravity = 17;
      this.sideBar.addView(this.networkButton, localLayoutParams33);
      // The icon is visible at start; showProgress, showCompleted and showError hide it, and no
      // method here shows it again.
      this.statusIcon = new ImageView(paramContext);
      this.statusIcon.setBackgroundDrawable(ImageAssets.loadDrawable(this.context, "0043.png"));
      LinearLayout.LayoutParams localLayoutParams34 = new LinearLayout.LayoutParams(DensityUtils.dip2px(this.context, 18), DensityUtils.dip2px(this.context, 18));
      localLayoutParams34.rightMargin = DensityUtils.dip2px(this.context, 5);
      this.networkButton.addView(this.statusIcon, localLayoutParams34);
      this.statusText = new TextView(paramContext);
      this.statusText.setText(StringConstants.startText);
      this.statusText.setTextColor(-1);
      this.statusText.setTextSize(20.0F);
      this.statusText.setSingleLine(true);
      this.networkButton.addView(this.statusText, -2, -2);
      // Starts hidden; only showProgress makes it visible, and showError hides it again.
      this.percentText = new TextView(paramContext);
      this.percentText.setTextColor(-1);
      this.percentText.setTextSize(16.0F);
      this.percentText.setSingleLine(true);
      this.percentText.setVisibility(8);
      this.networkButton.addView(this.percentText, -2, -2);
      // Done last, once actionLayout exists; firstPage is attached only after every field it might
      // reach through this panel has been assigned.
      updateNetworkVisibility(paramContext);
      this.firstPage.attachTo(this);
   }

   @Override
   public void setMode(int mode)
   {
      // Mode handling is done entirely by the list page.
      this.firstPage.setMode(mode);
   }

   /**
    * Shows or hides the whole action column depending on NetworkHelper.shouldHideActions, using
    * the stored context; calling it again later re-applies the check.
    */
   public void updateNetworkVisibility(Context paramContext)
   {
      if (NetworkHelper.getInstance(this.context).shouldHideActions())
         this.actionLayout.setVisibility(8);
      else
         this.actionLayout.setVisibility(0);
   }

   @Override
   public void setClickListener(OnClickListener paramOnClickListener)
   {
      // The same handler serves the panel's own buttons, through onClick, and the list page, so
      // replacing it changes both.
      this.clickHandler = paramOnClickListener;
      this.firstPage.setClickListener(paramOnClickListener);
   }

   @Override
   public void setOnItemClickListener(AdapterView.OnItemClickListener paramOnItemClickListener)
   {
      this.firstPage.setOnItemClickListener(paramOnItemClickListener);
   }

   @Override
   public void loadCover(DownloadItem paramTaskInfo)
   {
      // The image is loaded into iconView, not coverImage; paramTaskInfo must be non-null because
      // its iconUrl is read.
      File localFile = FileUtils.getIconFile(paramTaskInfo);
      ImageLoader.getInstance(getContext()).load(this.iconView, paramTaskInfo.iconUrl, localFile, null);
   }

   @Override
   public void setName(String paramString)
   {
      this.nameView.setText(paramString);
   }

   @Override
   public void setItems(List paramList)
   {
      this.firstPage.setItems(paramList);
   }

   /**
    * Overridden with an empty body, so calls have no visible effect on this panel.
    */
   @Override
   public void setEnabledState(boolean paramBoolean)
   {
   }

   @Override
   public boolean canScrollUp()
   {
      // Delegated to the list page, which receives contentLayout as well.
      return this.firstPage.canScrollUp(this.contentLayout);
   }

   @Override
   public void clearView()
   {
      this.firstPage.clearView();
   }

   @Override
   public void showProgress(int paramInt)
   {
      // Switches the button to its downloading state: for 42 the percentage view reads "42%", and
      // the status icon gives way to it.
      setStatusText(StringConstants.downloadingText);
      this.statusIcon.setVisibility(8);
      this.percentText.setVisibility(0);
      this.percentText.setText(String.valueOf(paramInt) + "%");
   }

   @Override
   public void showItem(DownloadItem paramTaskInfo)
   {
      this.firstPage.showItem(paramTaskInfo);
   }

   @Override
   public void setTitle(String paramString)
   {
      this.titleView.setText(paramString);
   }

   @Override
   public void showCompleted()
   {
      // Changes only the text and hides the icon; percentText keeps whatever visibility and text
      // it had.
      this.statusText.setText(StringConstants.completedText);
      this.statusIcon.setVisibility(8);
   }

   @Override
   public void showIfCompleted(DownloadItem paramTaskInfo)
   {
      // showCompleted runs only when the check on the item's packageName returns true; otherwise
      // nothing changes.
      if (DensityUtils.isInstalled(this.context, paramTaskInfo.packageName))
         showCompleted();
   }

   @Override
   public void setSource(String paramString)
   {
      this.firstPage.setSource(paramString);
   }

   @Override
   public void showError()
   {
      // hideExtras is not overridden in this class, so its call runs the base class's empty body.
      setStatusText(StringConstants.errorText);
      this.statusIcon.setVisibility(8);
      this.percentText.setVisibility(8);
      hideExtras();
   }

   /**
    * Empty override; hints are not displayed by this panel.
    */
   @Override
   public void setHint(String paramString)
   {
   }

   @Override
   public void resetView()
   {
      this.firstPage.resetView();
   }

   @Override
   public void setSize(String paramString)
   {
      this.sizeView.setText(paramString);
   }

   @Override
   public void setStatusText(String paramString)
   {
      // Also used by showProgress and showError, so any text set here is replaced by their next
      // call.
      this.statusText.setText(paramString);
   }

   @Override
   public void setListText(String paramString)
   {
      // Sets the text of the second tab's page, whether or not that tab is currently shown.
      this.secondPage.setPageText(paramString);
   }

   @Override
   public void setInfo(String paramString)
   {
      this.infoView.setText(paramString);
   }

   @Override
   public void onClick(View paramView)
   {
      // Clicks that arrive before setClickListener are dropped; the handler gets the clicked view
      // itself, tag included.
      if (this.clickHandler != null)
         this.clickHandler.onClick(paramView);
   }
}
