package se.calbedex.polyglutt;

public class Config {

    public static final String kEndpointMetadataForAllBooksPath = "v8/books";
    public static final String kKeysEndpointPath = "/v2/keys";
    public static final String kUserEndpointPath = "v2/user";

    public static final int  kBooksCacheFileVersion = 4; // Do not change unless necessary

    public static final int kBookshelvesCacheFileVersion = 4; // Do not change unless necessary
    public static final int kProfilesCacheFileVersion = 2; // Do not change unless necessary
    public static final int kSubscriptionsCacheFileVersion = 2;

    public static final int kUserInformationCacheFileVersion = 2; // Do not change unless necessary

    public static final int kCategoriesCacheFileVersion = 1; // Do not change unless necessary

    public static final boolean kBooksMultilanguageSupport = true;

    /**
     * This holds a string resource id rather than text, so it must be resolved through resources
     * before display.
     */
    public static final int kBookshelfFilterPredefinedLabelStringId = R.string.label_polyglutt_bookshelves;

    /**
     * Release builds get only "PGSE"; debug builds also get "PGSE_dev" after it, so the first
     * entry is "PGSE" either way.
     */
    public static String[] getAvailableServices(boolean forDebugVersion) {
        if (forDebugVersion) {
            return new String[]{"PGSE" , "PGSE_dev"};
        }

        return new String[]{"PGSE"};
    }

    public static final boolean kSplashScreenHideILTLogo = false;
    public static final boolean kSplashScreenHideMascots = false;
}
