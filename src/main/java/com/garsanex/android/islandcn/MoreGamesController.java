/*
 * Builds the list of other games for the more-games screen. load() first records installed
 * non-system packages and their version codes in entryMap, then posts a request to the server.
 * parseEntries turns the returned list into GameEntry rows, and each row's status compares the
 * advertised build with the installed one. MoreGamesAdapter draws the rows, while ImageLoader
 * fetches icons one at a time into the shared images map and asks the adapter to redraw after
 * each. Results reach a weakly held MoreGamesListener, and entries, the icon URL list and the
 * loader's index must stay in the same order.
 */
package com.garsanex.android.islandcn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garsanex.android.common.RequestManager;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreGamesController{	
	/**
	 * notifyLoaded drops these calls when no listener is set or the listener has been collected.
	 */
	public interface MoreGamesListener {
		public void onLoaded();
		public void onClose();
		public void onLoadFailed();
	}
	
	/**
	 * Fetches icons in sequence: each finished request, success or failure, stores an icon and
	 * then starts the next, so one loader has at most one request outstanding. index walks urls
	 * and entries together, which works only because parseEntries fills both lists in step.
	 */
	private class ImageLoader{
		private ArrayList<String> urls = new ArrayList<String>(); 
		private int index;
		private volatile boolean cancelled;
		
		/**
		 * Replaces the URL list and restarts from the first row, so entries must already hold the
		 * rows that match these URLs.
		 */
		public void start(ArrayList<String> iconUrls) {
			urls = iconUrls;
			cancelled = false;
			index = 0;
			loadNext();
		}
		
		/**
		 * A failed request and undecodable bytes both fall back to the noicon drawable, so every
		 * attempted row ends up cached and is skipped on later loadNext passes.
		 */
		protected void onImageLoaded(byte[] bytes, final String packageName) {
			if (packageName == null)
				return;
			
			Bitmap bitmap = null;
			
			if (bytes != null) {
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.noicon);
				}	
			} else {
				bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.noicon);
			}
			
			// Only a decoded bitmap is cached; notifying the adapter lets visible rows pick it up
			// in getView.
			if (bitmap != null) {
				images.put(packageName, bitmap);
				adapter.notifyDataSetChanged();
			}
		}

		public ImageLoader() {		}

		public void cancel() {
			cancelled = true;
		}
		
		/**
		 * Each callback calls back into this method, so returning here once cancelled ends the
		 * chain.
		 */
		public void loadNext() {
			if (cancelled)
				return;
			
			String packageName = null;
			// skip entries whose icon is already cached
			while (index < urls.size()) {
				packageName = entries.get(index).getPackageName();
				if (images.get(packageName) == null)
					break;
				index++;
			}
			// When every remaining row already has an icon, index equals urls.size() and no
			// request is made.
			if (index < urls.size()) {
				final String finalPackageName = packageName; 
				// index is advanced before the request so the callback's loadNext moves on, and
				// urls.get(index - 1) is the URL of the row just picked. Example: with rows 0 and
				// 1 cached, index stops at 2, becomes 3, and URL 2 is fetched for package 2.
				index++;
				requestManager.get(urls.get(index - 1), "", 15000, 2, new RequestManager.RequestCallback() {
					@Override
					public void onFailure() {
						// parseEntries cancels a loader before replacing it, so late replies to
						// the old loader neither write icons nor continue its chain.
						if (cancelled)
							return;
						
						onImageLoaded(null, finalPackageName);
						loadNext();
					}

					@Override
					public void onData(ByteArrayOutputStream bytes) {

					}

					@Override
					public void onResponse(int code, byte[] bytes) {
						if (cancelled)
							return;
						
						onImageLoaded(bytes, finalPackageName);
						loadNext();
					}

					@Override
					public boolean isCancelled() {
						return cancelled;
					}
				});
			}
		}		
	}

	/**
	 * Reads the controller's entries and images directly; getItem returns null and getItemId
	 * returns 0 for every position.
	 */
	public class MoreGamesAdapter extends BaseAdapter {
		private Context context;

		public MoreGamesAdapter(Context context) {			
			this.context = context;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			// Rows are recycled, so each piece of view state below is set on both branches;
			// otherwise a reused row would keep the previous row's description or icon.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.moregames_cell, parent, false);

			} else {
				row = convertView;
			}

			activity.getResources();

			TextView titleTextView = (TextView) row.findViewById(R.id.package_caption);
			TextView tvDesc = (TextView) row.findViewById(R.id.package_desc);
			ImageView iconView = (ImageView) row.findViewById(R.id.image);

			final GameEntry entry = entries.get(position);
			titleTextView.setText(entry.getTitle());
			String desc = entry.getDescription();
			if (desc == null || desc.length() == 0) {
				tvDesc.setVisibility(View.GONE);
			} else {
				tvDesc.setVisibility(View.VISIBLE);
				tvDesc.setText(desc);
			}
			Button button = (Button) row.findViewById(R.id.button_action);
			int bck = 0;
			// Status values follow compareVersion: 0 shows install, 1 shows play and 2 shows
			// update.
			switch (entry.getStatus()) {
			case 0:
				bck = R.drawable.install;
				break;
			case 1:
				bck = R.drawable.play;
				break;
			case 2:
				bck = R.drawable.update;
				break;
			}

			button.setBackgroundResource(bck);
			button.setOnClickListener(new View.OnClickListener() {					

				@Override
				public void onClick(View v) {
					// The row is looked up again at click time. Status 1 starts the installed
					// game; any other status opens the store page.
					GameEntry entryC = entries.get(position);
					try {
						activity.startActivity(entryC.getStatus() == 1 ? entryC.getLaunchIntent() : entryC.getMarketIntent());
						
						MoreGamesListener listener = listenerRef.get();
						if (listener != null) {
							listener.onClose();
						}						
					} catch (ActivityNotFoundException e) {
						refreshEntry(entryC.getPackageName());
					}
				}
			});

			// INVISIBLE rather than GONE keeps the icon's space, so a row has the same layout
			// before and after ImageLoader fills it in.
			Bitmap iconBitmap = images.get(entry.getPackageName());
			if (iconBitmap != null) {
				iconView.setImageBitmap(iconBitmap);
				iconView.setVisibility(View.VISIBLE);
			} else {
				iconView.setVisibility(View.INVISIBLE);
			}			
			return row;
		}

	}

	/**
	 * Holds one server row, or, inside entryMap, one installed package; in that second case
	 * latestBuild holds the installed versionCode.
	 */
	private class GameEntry {
		String packageName;
		String title;
		String description;
		Intent launchIntent;
		int status;
		int latestBuild;
		String appUrl;
		String iconUrl;

		public GameEntry(String packageName, String title, String description, Intent launchIntent, int status,
				int latestBuild) {
			this.packageName = packageName;
			this.title = title;
			this.description = description;
			this.launchIntent = launchIntent;
			this.status = status;
			this.latestBuild = latestBuild;
		}

		public String getTitle() {
			return title;
		}

		public String getPackageName() {
			return packageName;
		}

		public String getDescription() {
			return description;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int s) {
			status = s;
		}

		public int getLatestBuild() {
			return latestBuild;
		}

		public Intent getLaunchIntent() {
			return launchIntent;
		}

		public void setLaunchIntent(Intent intent) {
			launchIntent = intent;
		}

		public Intent getMarketIntent() {
			String appUrlK;
			if (appUrl == null) { 
				appUrlK = "market://details?id=" + packageName;
			} else {
				appUrlK = appUrl;
			}

			return new Intent(Intent.ACTION_VIEW, Uri.parse(appUrlK));			
		}

		public void setAppUrl(String appUrl2) {			
			appUrl = appUrl2;
		}

		public void setIconUrl(String iconUrl2) {
			iconUrl = iconUrl2;
		}
	}

	private final Activity activity;
	private MoreGamesAdapter adapter;
	/**
	 * Rows in server order; only parseEntries rebuilds this list, and ImageLoader indexes it in
	 * parallel with its URL list.
	 */
	private ArrayList<GameEntry> entries = new ArrayList<GameEntry>(); 
	/**
	 * Installed non-system packages keyed by package name, filled by loadInstalledPackages and
	 * refreshPackage.
	 */
	private HashMap<String, GameEntry> entryMap = new HashMap<String, MoreGamesController.GameEntry>();
	/**
	 * Icon cache keyed by package name; nothing here clears it, so an icon fetched once is reused
	 * by later loads.
	 */
	final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
	WeakReference<MoreGamesListener> listenerRef;
	private RequestManager requestManager;
	private ImageLoader imageLoader;

	public MoreGamesController(Activity _activity) {
		activity = _activity;
		adapter = new MoreGamesAdapter(activity);

		requestManager = new RequestManager(activity);
		requestManager.setSkipCheck(true);
	}

	/**
	 * The WeakReference means the controller does not keep the listener reachable; passing null
	 * clears it.
	 */
	public void setListener(MoreGamesListener listener) {		
		if (listener != null) {
			listenerRef = new WeakReference<MoreGamesController.MoreGamesListener>(listener);
		} else {
			listenerRef = null;
		}
	}

	// 0 = not installed, 1 = installed and up to date, 2 = newer build available
	protected int compareVersion(String packageName, int latestBuild) {
		// Example: an installed versionCode of 12 gives 2 for a server build of 14 and 1 for a
		// build of 12 or 10; a package absent from entryMap gives 0.
		GameEntry entry = entryMap.get(packageName);
		if (entry == null) {
			return 0;
		}
		if (latestBuild > entry.getLatestBuild()) {
			return 2;
		}
		return 1;
	}	

	/**
	 * If the package is installed, entryMap gets a fresh status-1 entry holding its launch intent
	 * and versionCode. If it is not found, any stale entry is removed so compareVersion then
	 * reports 0.
	 */
	protected void refreshPackage(String packageName) {
		PackageManager pm = activity.getPackageManager();

		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);

			GameEntry entry = new GameEntry(packageName, "", "", pm.getLaunchIntentForPackage(packageName), 1, pi.versionCode);

			entryMap.put(packageName, entry);
		} catch (PackageManager.NameNotFoundException e) {
			entryMap.remove(packageName);
		}
	}
	protected void loadInstalledPackages() {
		PackageManager pm = activity.getPackageManager();
		List<ApplicationInfo> packages;
		packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			String packageName = packageInfo.packageName;
			// Skips both preinstalled and updated system apps; only packages with neither flag are
			// recorded.
			if ((packageInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
				refreshPackage(packageName);
			}						
		}		
	}

	protected void notifyLoaded(boolean b) {
		if (listenerRef == null)
			return;

		MoreGamesListener listener = listenerRef.get();

		if (listener == null)
			return;

		if (b) {
			listener.onLoaded();	
		} else {
			listener.onLoadFailed();
		}						
	}

	protected Intent getLaunchIntent(String packageName) {
		GameEntry entry = entryMap.get(packageName);
		if (entry != null) {
			return entry.getLaunchIntent();
		}

		return null;
	}

	/**
	 * Replaces all rows from the server list and then restarts icon loading; returns true only
	 * when at least one row was parsed.
	 */
	public boolean parseEntries(ArrayList<HashMap<String, Object>> data) {
		ArrayList<String> iconUrls = new ArrayList<String>();
		entries.clear();

		int status;
		Intent launchIntent;
		for ( HashMap<String, Object> ent : data ) {
			// A value of the wrong type drops only that item, and because entries and iconUrls are
			// both appended at the end, the two lists stay aligned.
			try {								
				String packageName = (String) ent.get("package");
				String title = (String)ent.get("name");
				String description = ent.containsKey("desc") ? (String)ent.get("desc") : null;
				String appUrl = ent.containsKey("appUrl") ? (String) ent.get("appUrl") : null;
				int build = ((Number)ent.get("latestBuild")).intValue();
				String iconUrl = (String) ent.get("iconUrl");
				status = compareVersion(packageName, build);

				// Reset on every pass so a row for a package that is not installed never inherits
				// the previous row's intent.
				launchIntent = null;
				if (status != 0) {
					launchIntent = getLaunchIntent(packageName);  
				}
				GameEntry entry = new GameEntry(packageName, title, description, launchIntent, status, build);
				entry.setIconUrl(iconUrl);
				entry.setAppUrl(appUrl);
				entries.add(entry);
				iconUrls.add(iconUrl);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}

		adapter.notifyDataSetChanged();
		// The previous loader is cancelled first so its pending callbacks cannot walk the new
		// entries list with a stale index.
		if (imageLoader != null) {
			imageLoader.cancel();
		}
		
		imageLoader = new ImageLoader();
		imageLoader.start(iconUrls);
		
		return (entries.size() > 0);	
	}

	/**
	 * Any failure gives -1, so the request is still sent with vercode=-1.
	 */
	protected int getVersionCode() {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return -1;
		}
	}

	public void load() {
		// Installed packages are scanned before the request so compareVersion has entryMap ready
		// when the response is parsed.
		loadInstalledPackages();

		String reqArgs = "mg&platform=android&proj=" + activity.getPackageName() + "&vercode=" + String.valueOf(getVersionCode());
		SharedPreferences prefs = activity.getSharedPreferences("OfferWallPrefrences", Context.MODE_PRIVATE);
		// The id is added only when it is stored as a string; a value of another type makes
		// getString throw ClassCastException, and the parameter is left out.
		if (prefs.contains("emuDevID")){
			String emuDevID = null;
			try {
				emuDevID = prefs.getString("emuDevID", "");
			} catch(ClassCastException e){
				emuDevID = null;
			}	
			if (emuDevID != null)
				reqArgs += "&offerUdid=" + emuDevID;
		}

		requestManager.post(RequestManager.getServerUrl(activity) + "/ourgames.php", reqArgs, 10000, 2, new RequestManager.RequestCallback() {			
			@Override
			public void onFailure() {
				Log.v("MoreGamesController", "failed to get moregames");
				notifyLoaded(false);		
			}

			@Override
			public void onData(ByteArrayOutputStream bytes) {
								
			}

			@Override
			public void onResponse(int code, byte[] bytes) {
				String responseString = new String(bytes);

				HashMap<String, Object> result = requestManager.parseResponse(code, responseString);
				// A null parse result, or one that carries an error key, counts as a failed load.
				if (result == null || result.containsKey("error")) {
					Log.v("MoreGamesController", "bad response for moregames");
					notifyLoaded(false);
					return;
				}

				try {
					ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>)result.get("data");
					if (data != null) {
						notifyLoaded(parseEntries(data));
					}
				} catch (ClassCastException e) {									
				}
			}

			@Override
			public boolean isCancelled() {
				return false;
			}
		});		
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Refreshes entryMap for the package, then updates the status and intent of the first row with
	 * that name; the list is left unchanged when no row matches.
	 */
	public void refreshEntry(String packageName) {
		refreshPackage(packageName);
		for(GameEntry entryC : entries) {
			if (entryC.getPackageName().equals(packageName)) {
				int status = compareVersion(packageName, entryC.getLatestBuild());
				entryC.setStatus(status);	
				entryC.setLaunchIntent(status != 0 ? getLaunchIntent(packageName) : null);
				adapter.notifyDataSetChanged();
				return;
			}
		}
	}
}
