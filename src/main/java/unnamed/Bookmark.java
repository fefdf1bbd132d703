package unnamed;

import com.jalvetor.mymap.R;

public class Bookmark {
    private int id;
    private Poi poi;
    private String date;

    public Bookmark(int id, Poi poi, String date) {
        this.id = id;
        this.poi = poi;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    public Poi getPoi() {
        return poi;
    }

    public String getDate() {
        return date;
    }

    /** The red pin for a system POI, the yellow pin for a user's. */
    public int getIconResId() {
        // Any type other than 0 gets the yellow user pin.
        return poi.getType() == 0 ? R.drawable.ic_icon_system_pin_red : R.drawable.ic_icon_user_pin_yellow;
    }
}
