/*
 * Defines what a download panel view must provide: a RelativeLayout whose abstract methods each
 * subclass implements to show an item, its progress, completion, errors, list contents and header
 * text. Every concrete method here has an empty body apart from canScrollUp, which returns false.
 * A subclass therefore overrides only the setters it can display, and calls to the others are
 * silently ignored.
 */
package com.elnoren.ti.panel;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.elnoren.ti.model.DownloadItem;

import java.util.List;

public abstract class BasePanelView extends RelativeLayout
{
  public BasePanelView(Context paramContext)
  {
    super(paramContext);
  }

  public void setMode(int mode){}

  public void setClickListener(View.OnClickListener paramOnClickListener)
  {
  }

  public abstract void setOnItemClickListener(AdapterView.OnItemClickListener paramOnItemClickListener);

  public abstract void loadCover(DownloadItem paramTaskInfo);

  public void setName(String paramString)
  {
  }

  public abstract void setItems(List paramList);

  public void setEnabledState(boolean paramBoolean)
  {
  }

  /**
   * This default suits panels with nothing scrollable; a subclass with a scrolling list overrides
   * it to report whether that content can still scroll.
   */
  public boolean canScrollUp()
  {
    return false;
  }

  public abstract void clearView();

  public abstract void showProgress(int paramInt);

  public abstract void showItem(DownloadItem paramTaskInfo);

  public void setTitle(String paramString)
  {
  }

  public void showCompleted()
  {
  }

  public void setItemCount(int paramInt)
  {
  }

  public abstract void showIfCompleted(DownloadItem paramTaskInfo);

  public void setSource(String paramString)
  {
  }

  public abstract void showError();

  public void setHint(String paramString)
  {
  }

  public abstract void resetView();

  public abstract void setSize(String paramString);

  public void hideExtras()
  {
  }

  public void setStatusText(String paramString)
  {
  }

  public void setListText(String paramString)
  {
  }

  public abstract void setInfo(String paramString);

  public void setDescription(String paramString)
  {
  }

  public void setDate(String paramString)
  {
  }

  public void setCategory(String paramString)
  {
  }
}
