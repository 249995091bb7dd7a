package cards;

/** A named card with a picture (a drawable resource id). */
public class DateCard {

    private final String name;
    private final int drawableRes;

    public DateCard(String name, int drawableRes) {
        this.name = name;
        this.drawableRes = drawableRes;
    }

    public String getName() {
        return name;
    }

    public int getDrawableRes() {
        return drawableRes;
    }
}
