/*
 * Static helpers that use the MainActivity registered through setApplication to pick the
 * current-locale half of "English/Chinese" strings and to turn map names into drawable resource
 * ids. Until setApplication is called, localize and getMapString return their input unchanged.
 */
package hk.zendeto.infoday.hkustinfoday;

import android.content.res.Configuration;

public class Localizer {
    static MainActivity activity = null;
    public static void setApplication(MainActivity app) {
        activity = app;
    }

    public static String localize(String input) {
        if (activity == null) {
            return input;
        }

        // Needed because "N/A" splits on the slash into two parts and would otherwise come back as
        // just "N" or "A".
        if (input.equals("N/A")) {
            return input;
        }

        Configuration config = activity.getResources().getConfiguration();
        String locale = config.locale.getLanguage();

        String[] components = input.split("/");
        // Strings with no slash, or with more than one, come back unchanged.
        if (components.length == 2) {
            // An empty language code is treated like Chinese and gets the second half.
            if (locale.equals("zh") || locale.equals("")) {
                return components[1];
            }
            else {
                return components[0];
            }
        }
        return input;
    }

    public static String getMapString(String mapName) {
        if (activity == null) {
            return mapName;
        }

        // Null maps to the campus map. A bilingual name uses its English half, lowercased with
        // spaces turned into underscores, e.g. "Food and Beverage/食物與飲品" becomes
        // "food_and_beverage".
        if (mapName == null) {
            mapName = "campus_map";
        }
        else if (mapName.equals("All-in-one Campus Map")) {
            mapName = "campus_map";
        }
        else {
            String[] components = mapName.split("/");
            if (components.length == 2) {
                mapName = components[0].toLowerCase().replace(' ', '_');
            }
            else {
                mapName = mapName.toLowerCase().replace(' ', '_');
            }
        }

        return mapName;
    }

    public static int getLocalizedMapResources(String mapName) {
        // Needs setApplication to have been called, because activity is used directly here.
        int resourceID =  activity.getResources().getIdentifier(getMapString(mapName) , "drawable",
                activity.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so unknown venues show the
        // campus map.
        if (resourceID == 0) {
            // Insert the campus map.
            resourceID = R.drawable.campus_map;
        }
        return resourceID;
    }
}
