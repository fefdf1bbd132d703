/*
 * Holds one shared set of DAO objects, all created on the first getInstance call. Later calls
 * return the same instance and ignore the Context they pass, so every DAO keeps the first Context.
 */
package unnamed;

import android.content.Context;

public class ModelRegistry {
    private static ModelRegistry instance = null;
    private CategoryDao categoryDao;
    private HistoryDb historyModel;
    private PoiDb poiModel;
    private BookmarkDao bookmarkDao;
    private ContributionDb contributionModel;

    private ModelRegistry(Context context) {
        bookmarkDao = new BookmarkDao(context);
        categoryDao = new CategoryDao(context);
        historyModel = new HistoryDb(context);
        poiModel = new PoiDb(context);
        contributionModel = new ContributionDb(context);
    }

    public static ModelRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new ModelRegistry(context);
        }
        return instance;
    }

    public PoiDb getPoiModel() {
        return poiModel;
    }

    public ContributionDb getContributionModel() {
        return contributionModel;
    }
}
