/*
 * Fetches the current user's unseen achievements through the Parse cloud function
 * getUnseenUserAchievement. It keeps, in the static newAchievements list, the object ids of those
 * whose type contains "level". setSeenUserAchievement takes an id back out of that list and
 * reports it to the setSeenUserAchievement cloud function. Both lists are static, so every caller
 * shares them whichever instance it holds.
 */
package io.alrerel.Controllers;

import android.util.Log;

import com.parse.ParseCloud;
import com.parse.ParseException;

import io.alrerel.Activity.BaseActivity;
import io.alrerel.Models.Achievement;
import io.alrerel.Models.UserAchievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AchievementControllerSingleton extends BaseActivity  {

    /**
     * Created lazily by getInstance, whose synchronized modifier keeps two threads from each
     * creating an instance.
     */
    private static AchievementControllerSingleton instance;
    public static List<String> newAchievements = new ArrayList<String>();
    public static ArrayList<UserAchievement> userAchievements = new ArrayList<UserAchievement>();
    private String TAG = "AchievementController";

    // Constructor
    private AchievementControllerSingleton() {}

    /**
     * Returns Achievement Singleton
     */
    public synchronized static AchievementControllerSingleton getInstance() {
        if (instance == null) {
            instance = new AchievementControllerSingleton();
        }

        return instance;
    }

    /**
     * If the cloud call fails, the exception is printed and userAchievements keeps what the
     * previous call stored, so the loop re-scans that older list. The contains check keeps an id
     * from being added twice across repeated calls.
     */
    public void getNewUserAchievement() throws ParseException{
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            userAchievements = ParseCloud.callFunction("getUnseenUserAchievement", params);
        }catch (ParseException e) {
            e.printStackTrace();
        }

        for (int i=0;i<userAchievements.size();i++){
            UserAchievement userAchievement = userAchievements.get(i);
            Achievement achievement = userAchievement.getAchievement();
            String name = achievement.getName();
            String type = achievement.getType();
            Log.d(TAG,"name: "+name);
            if(type.contains("level")){
                if(!newAchievements.contains(userAchievement.getObjectId()))
                    newAchievements.add(userAchievement.getObjectId());
            }
        }
    }

    public void setSeenUserAchievement(String object_id) throws ParseException{
        try{
            // indexOf gives -1 for an id that is not in the list, which makes remove throw; the
            // catch swallows that, so the server is still told the achievement was seen.
            newAchievements.remove(newAchievements.indexOf(object_id));
        }catch (Exception e){
            e.printStackTrace();
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        ArrayList<String> achievementIds = new ArrayList<String>();

        achievementIds.add(object_id);
        params.put("achievementIds", achievementIds);

        try {
            Log.d(TAG, "setSeenUserAchievement "+object_id);
            ParseCloud.callFunction("setSeenUserAchievement", params);
        }catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
