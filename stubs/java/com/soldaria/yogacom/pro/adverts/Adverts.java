// Stand-in for the maker's advert feed of its other apps (asked for with the app's code and version): a fixed list of sample apps with a placeholder picture.
package com.soldaria.yogacom.pro.adverts;

import com.soldaria.yogacom.pro.R;

import java.util.ArrayList;
import java.util.List;

public final class Adverts {

    /** One advertised app: its name, its pitch, its screenshot and its package on the Market. */
    public static final class Advert {
        public final String title;
        public final String text;
        public final int screenshot;
        public final String applicationCode;

        Advert(String title, String text, int screenshot, String applicationCode) {
            this.title = title;
            this.text = text;
            this.screenshot = screenshot;
            this.applicationCode = applicationCode;
        }
    }

    private Adverts() {
    }

    /** The adverts shown to the app with this code and version: the same two samples for any app. */
    public static List<Advert> get(String applicationCode, String applicationVersion) {
        List<Advert> adverts = new ArrayList<Advert>();
        adverts.add(new Advert("Pilates Sample", "Short pilates workouts for every day.", R.drawable.icon, "com.example.pilates"));
        adverts.add(new Advert("Meditation Sample", "Guided breathing and calm music.", R.drawable.icon, "com.example.meditation"));
        return adverts;
    }
}
