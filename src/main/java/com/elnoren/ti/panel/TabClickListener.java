/*
 * Switches the tabs of a DownloadPanelView when one of its tab buttons is clicked, writing the
 * owner's package-visible fields directly. The selection flag, both buttons' selected states and
 * the flipper's displayed child are updated together.
 */
package com.elnoren.ti.panel;

import android.view.View;

class TabClickListener
  implements View.OnClickListener
{
   final DownloadPanelView owner;

   TabClickListener(DownloadPanelView paramDownloadPanelView)
   {
      this.owner = paramDownloadPanelView;
   }

   @Override
   public void onClick(View paramView)
   {
      // Id 18 is the left tab and shows child 0, id 19 the right tab and shows child 1; clicks
      // from any other id change nothing.
      switch (paramView.getId()){
         case 18:
            this.owner.secondTabSelected = false;
            this.owner.rightTabButton.setSelected(false);
            this.owner.leftTabButton.setSelected(true);
            this.owner.tabFlipper.setDisplayedChild(0);
            break;
         case 19:
            this.owner.secondTabSelected = true;
            this.owner.rightTabButton.setSelected(true);
            this.owner.leftTabButton.setSelected(false);
            this.owner.tabFlipper.setDisplayedChild(1);
            break;
         default:
            break;
      }
   }
}
