/*
 * Holds one server-driven event: its type, end time, remaining run time, status, options and icon,
 * plus the EventHandler built from the type string. State enters through init for a newly received
 * event, or through updateFrom, which restores the map toMap writes. Either path can set status 3
 * while loadImage downloads a remote icon. A verified download is saved as "<eventId>.png" and
 * moves status 3 on to 5 or 0; a failed or mismatched download does the same with the default
 * icon. checkExpired and scheduleNotifications work from timeEnd in seconds.
 */
package com.garsanex.android.islandcn.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.garsanex.android.common.Analytics;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.common.Md5Util;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.common.notify.LocalNotifier;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.r.GameController;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class GameEvent {
	private int eventId;
	private String type;
	/**
	 * Seconds since the epoch, compared with System.currentTimeMillis() / 1000. While
	 * manualActivate is set it holds a duration in seconds instead, which activate turns into an
	 * end time.
	 */
	private long timeEnd;
	/**
	 * Set from System.currentTimeMillis() by init and activate, so it is in milliseconds there;
	 * toConditionMap reports it as startTime.
	 */
	private long activationTime;
	private int lifeCounter;
	private int status;
	private boolean displayable = false;
	private HashMap<String, Object> options;
	private String icon;
	private EventHandler handler;
	private String iconUrl;
	/**
	 * Expected MD5 of the downloaded icon, taken from the "hash" header in init. toMap does not
	 * write it and updateFrom never sets it, so a restored event saves its download unchecked.
	 */
	private String hash;
	/**
	 * Remaining run time in seconds. restoreTimers and checkExpired use it to cap timeEnd, so the
	 * end never lies further than this from the current time.
	 */
	private long runTimeLeft;
	/**
	 * Set while the event's timer has not started; activate clears it.
	 */
	private boolean manualActivate;
	private boolean enabled = true;
	private boolean isNew = true;

	/**
	 * Built once when the class loads, from the server URL plus "/images/"; relative icon names
	 * are appended to it.
	 */
	private static String imageBaseUrl = RequestManager.getServerUrl(org.cocos2d.g.c.g().b()) + "/images/";

	/**
	 * An id of -1 makes createHandler return null until init or updateFrom supplies a non-negative
	 * id.
	 */
	public GameEvent() {
		eventId = -1;
	}
	
	public GameEvent(int eventId) {
		this.eventId = eventId;
	}

	/**
	 * Restores state from a map shaped like toMap's output. A missing Integer, Number or Boolean
	 * entry leaves its field alone, but type, options, icon and mIconUrl are overwritten even with
	 * null. Icon download, expiry and status changes happen only when a "status" entry is present.
	 */
	public void updateFrom(HashMap<String, Object> eventData) {
		Integer id = (Integer) eventData.get("eventId");
		if (id != null) eventId = id;

		id = (Integer) eventData.get("lifeCounter");
		if (id != null) lifeCounter = id;

		type = (String) eventData.get("type");

		Number time = (Number) eventData.get("timeEnd");
		if (time != null) timeEnd = time.longValue();

		manualActivate = CommonUtils.toBoolean(eventData.get("manualActivate"));

        // Timers are re-synced only for events that are already running, because a manual event
        // still holds a duration in timeEnd.
        if (timeEnd != 0 && !manualActivate) {
            restoreTimers(eventData);
        }

		time = (Number) eventData.get("activationTime");
		if (time != null) {
			activationTime = time.longValue();
		}

		Boolean b = (Boolean) eventData.get("displayable");
		if (b != null) displayable = b;

		b = (Boolean) eventData.get("isNew");
		if (b != null) isNew = b;

		options = (HashMap<String, Object>) eventData.get("options");
		icon = (String) eventData.get("icon");
		iconUrl = (String) eventData.get("mIconUrl");

		// The handler must exist before getIconName runs, because that method falls back to
		// handler.getIconName().
		handler = createHandler(type, eventId, options);

		Integer state = (Integer) eventData.get("status");
		if (state != null) {
			status = state;

			if (icon == null) {
				icon = getIconName();
			}

			// A custom icon on a status 0 or 5 event gets a URL under imageBaseUrl and status 3,
			// so it is downloaded below. Tutorial events and events with a stored URL are skipped.
			// Example: icon "events/x.png" gives imageBaseUrl + "events/x.png".
			if (icon != null && !icon.equals("events/event_default.png") && (state == 0 || state == 5) &&
					!type.equals("tutorial") && iconUrl == null) {
				iconUrl = imageBaseUrl + icon;
				status = 3;
			}

			// For the default icon, the URL comes from handler.getIconName(), or from type +
			// ".png" when no type matched.
			if (icon != null && icon.equals("events/event_default.png") &&
					(state == 0 || state == 5)) {
				if (handler != null)
					iconUrl = imageBaseUrl + handler.getIconName();
				else {
					iconUrl = imageBaseUrl + type + ".png";
				}
				status = 3;
			}

			// checkExpired acts only on status 0, so an event just set to 3 is not expired here.
			// When checkExpired returns true it has already called setStatus(2) itself.
			if (!checkExpired()) {
				setStatus(status);
			}

			// Status 3 means the icon still has to be fetched; loadImage's callbacks and saveImage
			// move it back to 5 or 0.
			if (status == 3) {
				loadImage();
			}
		}
	}

    /**
     * Re-bases the end time on the current clock. Example: timeEnd is now + 7200 and the stored
     * runTimeLeft is 3600, so runTimeLeft stays 3600 and timeEnd becomes now + 3600. With a stored
     * 9000 instead, runTimeLeft becomes 7200 and timeEnd is unchanged. An end already passed
     * leaves both fields alone for checkExpired.
     */
    protected void restoreTimers(HashMap<String, Object> eventData) {
        long currtime = System.currentTimeMillis() / 1000;
        long timeLeft = timeEnd - currtime;
        if (timeLeft > 0) {
            Number runTime = (Number) eventData.get("runTimeLeft");
            if (runTime != null && timeLeft > runTime.longValue()) {
                runTimeLeft = runTime.longValue();
                timeEnd = currtime + runTimeLeft;
            } else {
                runTimeLeft = timeLeft;
            }
        }
    }

	/**
	 * Only a manual event changes: the duration in timeEnd becomes runTimeLeft and is added to the
	 * current time in seconds. Example: timeEnd 3600 at clock 1000000 s gives timeEnd 1003600. A
	 * second call does nothing, because manualActivate is cleared.
	 */
	public void activate() {
		if (manualActivate) {
			activationTime = System.currentTimeMillis();
			runTimeLeft = timeEnd;
			timeEnd += activationTime / 1000;
			manualActivate = false;
		}
	}

	/**
	 * Writes the keys updateFrom reads, with the icon URL under "mIconUrl". handler, hash and
	 * enabled are not stored, and a null options, icon or URL is left out.
	 */
	public HashMap<String, Object> toMap() {
		HashMap<String, Object> eventMap = new HashMap<String, Object>();
		eventMap.put("eventId", new Integer(eventId));
		eventMap.put("type", type);
		eventMap.put("timeEnd", new Long(timeEnd));
		eventMap.put("activationTime", activationTime);
		eventMap.put("lifeCounter", new Integer(lifeCounter));
		eventMap.put("status", new Integer(status));
		eventMap.put("displayable", new Boolean(displayable));
		eventMap.put("isNew", isNew);
		eventMap.put("runTimeLeft", runTimeLeft);
		eventMap.put("manualActivate", new Boolean(manualActivate));

		if (options != null)
			eventMap.put("options", options);

		if (icon != null)
			eventMap.put("icon", icon);

		if (iconUrl != null)
			eventMap.put("mIconUrl", iconUrl);

		return eventMap;
	}

	/**
	 * Sets up a newly received event and returns whether a handler exists for its type; without a
	 * handler no status is set. With nextActivation, eventTimeEnd is a duration that activate
	 * later turns into an end time; otherwise it is an absolute end in seconds. The "url" and
	 * "hash" headers give the icon download URL and its expected MD5.
	 */
	public boolean init(int eventId, String eventType, long eventTimeEnd, int counter,
                 boolean displ, String iconName, HashMap<String, Object> opt,
                 HashMap<String, Object> headers, boolean nextActivation) {
		this.eventId = eventId;
		type = eventType;
		timeEnd = eventTimeEnd;
		activationTime = System.currentTimeMillis();
		this.manualActivate = nextActivation;

        // A zero timeEnd means no end, so runTimeLeft is left unchanged.
        if (timeEnd != 0) {
            if (manualActivate) {
                runTimeLeft = timeEnd;
            } else {
                // Example: an end 600 s after the current clock gives runTimeLeft 600.
                runTimeLeft = timeEnd - activationTime / 1000;
            }
        }
        lifeCounter = counter;
		displayable = displ;
		options = opt;
		if (this.options == null) {
			this.options = new HashMap<String, Object>();
		}
		handler = createHandler(eventType, eventId, this.options);

        icon = iconName;
		if (headers != null) {
			if (headers.containsKey("url"))
				iconUrl = (String) headers.get("url");
			if (headers.containsKey("hash"))
				hash = (String) headers.get("hash");
		}

		// An icon name without a header URL is fetched from imageBaseUrl + icon.
		if (icon != null && iconUrl == null) {
			iconUrl = imageBaseUrl + icon;
		}

		if (icon == null) {
			icon = getIconName();
		}

		// Reached with a null iconUrl only when icon was null and no header URL was given. When
		// getIconName fell back to the default, the URL uses the handler's icon name, or type +
		// ".png" when there is no handler.
		if (icon != null && icon.equals("events/event_default.png") && iconUrl == null) {
			if (handler != null)
				iconUrl = imageBaseUrl + handler.getIconName();
			else
				iconUrl = imageBaseUrl + type + ".png";
		}

		// Status starts at 0, or at 5 for a manual event. It becomes 3 when there is an http icon
		// URL to download, and setStatus(3) is not passed on to the handler.
		if (handler != null) {
			int statusAfterCreation = 0;
			if(nextActivation) {
				statusAfterCreation = 5;
			}
			if (getImageFileName() != null) {
				statusAfterCreation = 3;
				loadImage();
			}
			setStatus(statusAfterCreation);
		}
		return handler != null;
	}

	/**
	 * Maps the type string to a handler built with the same id and options. Returns null when the
	 * type is null, the id is negative or no type matches; the last case also logs an error.
	 */
	public EventHandler createHandler(String eventType, int eventId, HashMap<String, Object> options) {
		EventHandler eh = null;
		if (eventType != null && eventId >= 0) {
			if (eventType.equals("luckyStar"))
				eh = new LuckyStarHandler(eventId, options);
			else if (eventType.equals("purchaseBuilding"))
				eh = new BuildingPurchaseEvent(eventId, options);
			else if (eventType.equals("purchaseSet"))
				eh = new BuildingSetPurchaseEvent(eventId, options);
			else if (eventType.equals("moneyBonusPack"))
				eh = new MoneyBonusEvent(eventId, options);
			else if (eventType.equals("halloween"))
				eh = new HalloweenHandler(eventId, options);
			else if (eventType.equals("showEventInfo"))
				eh = new ShowEventInfoHandler(eventId, options);
			else if (eventType.equals("thanksgiving_day"))
				eh = new ThanksgivingDayHandler(eventId, options);
			else if (eventType.equals("regionDiscount"))
				eh = new RegionDiscountHandler(eventId, options);
			else if (eventType.equals("discount"))
				eh = new DiscountHandler(eventId, options);
			else if (eventType.equals("lottery"))
				eh = new LotteryHandler(eventId, options);
			else if (eventType.equals("lotteryWaitResult"))
				eh = new LotteryWaitResultHandler(eventId, options);
			else if (eventType.equals("lotteryResult"))
				eh = new LotteryResultHandler(eventId, options);
			else if (eventType.equals("resourcesDiscount"))
				eh = new ResourcesDiscountHandler(eventId, options);
			else if (eventType.equals("xmas"))
				eh = new XmasHandler(eventId, options);
			else if (eventType.equals("valentine_day"))
				eh = new ValentineDayHandler(eventId, options);
			else if (eventType.equals("tutorial"))
				eh = new TutorialHandler(eventId, options);
			else if (eventType.equals("patricks_day"))
				eh = new PatricksDayHandler(eventId, options);
			else if (eventType.equals("easter"))
				eh = new EasterHandler(eventId, options);
			else if (eventType.equals("purchaseGifts"))
				eh = new GiftsPurchaseEvent(eventId, options);
			else if (eventType.equals("bankInfo"))
				eh = new BankInfoHandler(eventId, options);
			else if (eventType.equals("storeUpdate"))
				eh = new StoreUpdateHandler(eventId, options);
			else if (eventType.equals("olympiad"))
				eh = new OlympiadEvent(eventId, options);
			else if (eventType.equals("superhero"))
				eh = new SuperheroHandler(eventId, options);
			else if (eventType.equals("chestPursuit"))
				eh = new ChestPursuitEvent(eventId, options);
			else if (eventType.equals("sledge"))
				eh = new SledgeEvent(eventId, options);
			else if (eventType.equals("christmasBuilding"))
				eh = new ChristmasBuildingHandler(eventId, options);
			else if (eventType.equals("facebookConnect"))
				eh = new FacebookConnectHandler(eventId, options);
			else if (eventType.equals("waterChest2ndPart"))
				eh = new WaterChestSecondPartHandler(eventId, options);
			else if (eventType.equals("inapp_piaster_building"))
				eh = new ItemCatalog(eventId, options);
			else if (eventType.equals("variousStuffPack"))
				eh = new VariousStuffPackHandler(eventId, options);
			else if (eventType.equals("march8"))
				eh = new March8Handler(eventId, options);
			else if (eventType.equals("donatPursuit"))
				eh = new DonatPursuitHandler(eventId, options);
			else if (eventType.equals("birthdayBasket"))
				eh = new BirthdayBasketConfig(eventId, options);
			else if (eventType.equals("birthday13"))
				eh = new Birthday13Handler(eventId, options);
			else if (eventType.equals("pearlCaravan"))
				eh = new PearlCaravanEvent(eventId, options);
			else if (eventType.equals("randomChests"))
				eh = new RandomChestsEvent(eventId, options);
			else if (eventType.equals("bestOfBest"))
				eh = new BestOfBestHandler(eventId, options);
			else {
				Log.e("event init error", "no handler for " + eventType);
			}
		}
		return (EventHandler) eh;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Status 3 is kept only on this object and is not forwarded to the handler. Statuses 1 and 2
	 * log an analytics event with the type and delete the downloaded icon file, if there is one.
	 */
	public void setStatus(int evstat) {
		status = evstat;
		if (handler != null && evstat != 3)
			handler.setStatus(status);

		if (evstat == 1 || evstat == 2) {
			Analytics.getInstance().logEvent("eae", "eventType", type);
			deleteCachedImage();
		}
	}
	
	private void deleteCachedImage() {
		String fileName = getImageFileName();
		if (fileName != null) {
			ServiceLocator.getGameController().getActivity().deleteFile(fileName);
		}
	}

	/**
	 * Acts only on status 0 with a non-zero end. Past the end, a chestPursuit event gets status 4
	 * and false is returned; any other type gets status 2 and true is returned. Before the end it
	 * keeps the two timers in step. Example: 500 s left with runTimeLeft 300 moves timeEnd to now
	 * + 300, while 200 s left sets runTimeLeft to 200.
	 */
	public boolean checkExpired() {
		boolean autoRemove = false;
		if (status == 0) {
			long timeNow = System.currentTimeMillis() / 1000;
			if (getTimeEnd() != 0) {
				long timeLeft = getTimeEnd() - timeNow;
				if (timeLeft < 0) {
					if (status != 2) {
                        if (type.equals("chestPursuit")) {
                            setStatus(4);
                        } else {
                            setStatus(2);
                            autoRemove = true;
                        }
					}
				} else {
					if (timeLeft > runTimeLeft)
						timeEnd = timeNow + runTimeLeft;
					else
						runTimeLeft = timeLeft;
				}
			}
		}
		return autoRemove;
	}

	public int getId() {
		return eventId;
	}

	public int getLifeCounter() { return lifeCounter; }

	public void setLifeCounter(int lifeCounter)
	{
		this.lifeCounter = lifeCounter;
	}

	public long getTimeEnd() {
		return timeEnd;
	}

	public long getActivationTime() {
		return activationTime;
	}

	/**
	 * Fallback order: the configured icon asset, then handler.getIconName(), then
	 * "events/event_default.png". A name counts only if the asset exists.
	 */
	public String getIconName() {

		String icon = this.icon;
		// если задана иконка для события
		// то ищем такой файл
		if (icon == null || !GraphicsUtils.assetExists(icon)) {
			if (handler != null) {
				icon = handler.getIconName();
			}
			if (icon == null || !GraphicsUtils.assetExists(icon)) {
				icon = "events/event_default.png";
			}
		}
		return icon;
	}

	/**
	 * Prefers the downloaded file and falls back to the asset from getIconName, which never
	 * returns null.
	 */
	public Bitmap getIcon() {
		Bitmap bitmap = null;

		if (getImageFileName() != null) {
			bitmap = CommonUtils.decodeBitmap(GraphicsUtils.openFile(getImageFileName()));
		}

		if (bitmap == null) {
			bitmap = CommonUtils.decodeBitmap(GraphicsUtils.openAsset(getIconName()));
		}

		return bitmap;
	}
	
	public boolean isDisplayable() {
		return displayable;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean e) {
		enabled = e;
	}

	public void setOptions(HashMap<String, Object> _options) {
		options = _options;
	}

	public EventHandler getHandler() {
		return handler;
	}

	public String getType() {
		return type;
	}

	public HashMap<String, Object> getOptions() {
		return options;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean aNew) {
		isNew = aNew;
	}

	/**
	 * Returns null unless the handler implements ConditionalEvent. Otherwise the map holds the
	 * handler's name, activationTime as startTime, and the handler's conditions.
	 */
	public HashMap<String, Object> toConditionMap() {
		HashMap<String, Object> eventData = null;

		if(handler instanceof ConditionalEvent) {
			eventData = new HashMap<String, Object>();
			eventData.put("name",handler.getName());
			eventData.put("startTime", activationTime);
			eventData.put("conditions", ((ConditionalEvent)handler).getConditions());
		}
		return eventData;
	}

	/**
	 * Downloads iconUrl through RequestManager. A response is handled in a Runnable passed to
	 * org.cocos2d.g.c.g().d().a. When init supplied a hash, the bytes are saved only if their MD5
	 * matches. A mismatch or a failed request sets the default icon; if status is 3 it is reset to
	 * 5 for a manual event or 0 otherwise, and the item registry is cleared.
	 */
	private void loadImage() {
		RequestManager client = RequestManager.getInstance();

		client.get(iconUrl, "", 15000, 1, new RequestManager.RequestCallback() {
             @Override
             public void onResponse(int i, byte[] bytes) {
                 final byte[] result = bytes;
                 org.cocos2d.g.c.g().d().a(new Runnable() {
                     @Override
                     public void run() {
                         // Without an expected hash the bytes are saved as received.
                         if (hash != null) {
                             String imageHash = Md5Util.md5(result);
                             if (hash.equals(imageHash)) {
                                 saveImage(result);
                                 Analytics.getInstance().logEvent("eae", "type", "loadingImageCompleted", "itemId", iconUrl);
                             } else {
                                 icon = "events/event_default.png";
                                 if (status == 3) {
                                     if (manualActivate) {
                                         setStatus(5);
                                     } else {
                                         setStatus(0);
                                     }
                                     ServiceLocator.getItemRegistry().clear();
                                 }
                                 Analytics.getInstance().logEvent("eae", "type", "loadingImageFailed", "itemId", iconUrl);
                             }
                         } else {
                             saveImage(result);
                             Analytics.getInstance().logEvent("eae", "type", "loadingImageCompleted", "itemId", iconUrl);
                         }
                     }
                 });
             }

             @Override
             public void onData(ByteArrayOutputStream byteArrayOutputStream) {
             }

             @Override
			public boolean isCancelled() {
				return false;
			}

             @Override
             public void onFailure() {
                 icon = "events/event_default.png";
                 if (status == 3) {
                     if (manualActivate) {
                         setStatus(5);
                     } else {
                         setStatus(0);
                     }
                     ServiceLocator.getItemRegistry().clear();
                 }
                 Analytics.getInstance().logEvent("eae", "type", "loadingImageFailed", "itemId", iconUrl);
             }
         });
	}

	/**
	 * Names the cached file by event id, e.g. id 42 gives "42.png", but only when the URL starts
	 * with "http". Otherwise it returns null, so getIcon, deleteCachedImage and init skip the
	 * file.
	 */
	private String getImageFileName() {
		String fileName = null;
		if (iconUrl != null && iconUrl.startsWith("http")) {
			fileName = String.valueOf(eventId) + ".png";
		}
		return fileName;
	}

	/**
	 * Writes the bytes to a private file in the activity's storage and points icon at the URL. A
	 * write error returns early, leaving status 3 and the registry untouched. On success, status 3
	 * moves to 5 or 0 as in loadImage's failure path, and the registry is cleared whatever the
	 * status.
	 */
	private void saveImage(byte[] buffer) {
		Context context = ServiceLocator.getGameController().getActivity();

		try {
			FileOutputStream fOut = context.openFileOutput(getImageFileName(), Context.MODE_PRIVATE);
			fOut.write(buffer);
			fOut.close();
			icon = iconUrl;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		if (status == 3) {
			if (manualActivate) {
				setStatus(5);
			} else {
				setStatus(0);
			}
		}

		ServiceLocator.getItemRegistry().clear();
	}

    /**
     * Registers up to two callbacks with the game controller, for 3600 and 86400 before timeEnd,
     * each keyed by type plus the offset, e.g. "xmas3600". delay is the wait before showing and
     * showTime is the second value passed to schedule; both are multiplied by 1000. Example:
     * timeEnd - time = 90000 gives delay 86400 with showTime 90000, then delay 3600 with showTime
     * 86400. An offset whose delay is not positive is skipped.
     */
    public void scheduleNotifications() {

        long time = (long) TimeManager.getTime();
        long timeEnd = getTimeEnd();

        long[] timeNotification = {3600L, 60L * 60L * 24L};

        for (int i = 0; i < timeNotification.length; i++) {
            final long delay = timeEnd - time - timeNotification[i];

            long show;
            if (i == timeNotification.length - 1) {
                show = timeEnd - time - timeNotification[i - 1];
            } else {
                show = timeEnd - time;
            }

            final long showTime = show;

            if (delay > 0L) {
                GameController.Callback callback = new GameController.Callback() {
                    @Override
                    public void handle(LocalNotifier notify) {

                        String tickerText = org.cocos2d.g.c.g().b().getResources().getString(R.string.notify_tickerText);

                        String title;
                        // The title is the "title" option plus a space, or the localization of
                        // type + "_eventName". If the localized text still contains that key, the
                        // title is emptied. The title fills the format string of the
                        // "event_ending" template.
                        if (getOptions().containsKey("title")) {
                            title = (String) getOptions().get("title") + " ";
                        } else {
                            title = IslandGameManager.localize(getType() + "_eventName");
                        }

                        if (title.contains(getType() + "_eventName")) title = "";

                        HashMap<String, Object> notifyData = notify.getTemplate("event_ending");

                        notify.schedule(tickerText,
                                R.drawable.icon,
                                IslandGameManager.localize((String)notifyData.get("title")),
                                String.format(IslandGameManager.localize((String)notifyData.get("text")), title),
                                delay * 1000L,
                                showTime * 1000L);
                    }
                };

                ServiceLocator.getGameController().registerNotifier(getType() + timeNotification[i], callback);
            }
        }
    }
}
