package inapppurchase.meldelix.com.androidbillingpluginlibrary;

/**
 * R is a class that contains resources for the project.
 */
public final class R {
    private R() {
    }

    /**
     * Strings is a class that contains the strings for the project
     */
    public static final class string {
        private string() {
        }

        public static final int app_name = 2131623970;
    }
}
