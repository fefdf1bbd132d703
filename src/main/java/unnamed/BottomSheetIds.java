package unnamed;

/**
 * Constant resource ids for the bottom sheet.
 */
public final class BottomSheetIds {

    public static final class Bools {
        public static final int bottomsheet_is_tablet = 2131296260;
    }

    public static final class Dimens {
        public static final int bottomsheet_default_sheet_width =
                2131361808;
    }

}
