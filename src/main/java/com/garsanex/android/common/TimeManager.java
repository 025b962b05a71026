/*
 * Runs a game clock in seconds that advances with the system clock at speedMult times real speed.
 * It is anchored by two bases: baseSource, the system time at the last rebase, and baseValue, the
 * game time at that moment. update rebases both and, before it moves baseSource, checks whether
 * the system clock has gone back by more than 10 seconds, counting such jumps and their total
 * size. One eagerly created instance backs getTime. save and load carry the bases, speed and cheat
 * totals through a nested map under "time".
 */
package com.garsanex.android.common;

import java.util.HashMap;

public class TimeManager
{
    double baseSource;
    double baseValue;
    float speedMult;
    double cheatTime;
    int cheatsCount;

    private static TimeManager instance = new TimeManager();

    public static TimeManager getInstance()
    {
        return instance;

    }

    public TimeManager()
    {
        reset();
        update();
    }

    public static double getTime()
    {
        return instance.currentTime();
    }

    public double currentTime()
    {
        // For example, with baseSource 1000, baseValue 5000 and speedMult 2, a system time of 1010
        // gives 5020.
        return  (System.currentTimeMillis()*0.001 - baseSource)*speedMult + baseValue;
    }

    public void setCheatsCount(int cheatsCount)
    {
        this.cheatsCount = cheatsCount;
    }

    public int getCheatsCount()
    {
        return cheatsCount;
    }

    public double getCheatTime()
    {
        return cheatTime;
    }

    // The system clock was moved back by more than 10 seconds since the last update
    private void detectCheat()
    {
        // This is positive when the system time is earlier than the last rebase. For example,
        // baseSource 1000 and a current time of 985 give 15, which is counted and adds 15 to
        // cheatTime.
        double oldTime = baseSource - (System.currentTimeMillis()*0.001);
        if (oldTime>10)
        {
            cheatsCount++;
            cheatTime+=oldTime;
            NotificationCenter.getInstance().postNotification("NotificationTimecheatDetected",null, null);
        }
    }

    public void resetCheats()
    {
        cheatsCount = 0;
        cheatTime = 0;
    }

    public void update()
    {
        // The order matters: baseValue takes the game time using the old baseSource, and
        // detectCheat must also read the old baseSource before it is replaced.
        baseValue = currentTime();
        detectCheat();
        baseSource = System.currentTimeMillis()*0.001;
    }

    public void reset()
    {
        // After a reset the game clock equals the system time in seconds and runs at real speed.
        baseSource = System.currentTimeMillis()*0.001;
        baseValue = System.currentTimeMillis() * 0.001;
        speedMult = 1.0f;
        cheatTime = 0;
        cheatsCount = 0;
    }

    public void load(HashMap<String,Object> data)
    {
        Object timeData = data.get("time");
        if (timeData!=null)
        {
            HashMap<String,Object> dataMap = (HashMap<String,Object>)timeData;

            Object speedMult = dataMap.get("timeSpeedMult");
            if(speedMult!=null)
            {
                if (speedMult instanceof Float)
                    this.speedMult = (Float)speedMult;
                else if (speedMult instanceof Double)
                {
                    this.speedMult = ((Double)speedMult).floatValue();
                }
            }
            // The three bases must be stored as Double; cheatsCount is optional and keeps its
            // current value when absent.
            baseSource = (Double)dataMap.get("timeBaseSource");
            baseValue = (Double)dataMap.get("timeBaseValue");
            cheatTime = (Double)dataMap.get("timeCheat");
            if (dataMap.containsKey("cheatsCount")){
            cheatsCount = (Integer)dataMap.get("cheatsCount");}
            // Rebasing here adds the real time since the saved baseSource to the game clock, and
            // applies the clock-back check to that saved base.
            update();
        }
        else
            baseSource = 0;

        // A zero base is treated as unset. A missing "time" entry gets here with baseSource 0 and
        // is reset.
        if (baseSource==0||baseValue==0)
        {
            reset();
        }
    }

    public void save(HashMap<String,Object> data)
    {
        // Rebasing first means the saved pair describes the moment of saving.
        update();
        HashMap<String,Object> dataMap = new HashMap<String,Object>();
        dataMap.put("timeSpeedMult",speedMult);
        dataMap.put("timeBaseSource",baseSource);
        dataMap.put("timeBaseValue",baseValue);
        dataMap.put("timeCheat",cheatTime);
        dataMap.put("cheatsCount",cheatsCount);

        data.put("time",dataMap);
    }
    
   public  static long getUnixTime(){

       // This reads the real system clock, truncated to whole seconds, and ignores the game clock.
       return (long) (System.currentTimeMillis()*0.001);
   }
}
