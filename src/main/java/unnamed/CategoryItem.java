package unnamed;

/**
 * A search category row: icon resource and label (the label is also the search keyword).
 */
public class CategoryItem {
    private int iconRes;
    private String label;

    /**
     * The label is used as the search keyword, so it must match a MapHelper category label to be
     * found.
     */
    public CategoryItem(int iconRes, String label) {
        this.iconRes = iconRes;
        this.label = label;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getLabel() {
        return label;
    }
}
