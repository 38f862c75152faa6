/*
 * Queries the Amazon app store's age-data content provider and returns its first row as a
 * UserData. Static state picks the provider authority and, in testing mode, a test option appended
 * to the URI; this state is shared by every instance, and setTestOption has no effect until
 * enableTesting has run. getMyData runs the query on a background thread, waits at most 10 seconds
 * and cancels the query on timeout; query failures come out of it as an ExecutionException
 * wrapping a RuntimeException.
 */
package com.meldelix.services.compliance;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Log;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * AmazonUserDataClient - Amazon GetUserAgeData API client implementation
 * 
 * This class provides an interface to Amazon's GetUserAgeData API.
 * 
 * Features:
 * - Direct ContentResolver-based queries
 * - Built-in 10-second timeout
 * - Production/testing mode switching
 * - Runtime test option configuration
 * - Functional error handling with Optional
 */
public class AmazonUserDataClient {
    private static final String TAG = "AmazonUserDataClient";
    
    /**
     * Read only while testingEnabled is true; disableTesting leaves it unchanged, so it applies
     * again after the next enableTesting.
     */
    static private int currentTestOption = 1; 
    private static boolean testingEnabled = false;
    private Context context; 
    /**
     * Not final: enableTesting and disableTesting swap it between the production and test
     * authorities, and each query reads it afresh.
     */
    private static String AUTHORITY = "amzn_appstore";
    private static String BASE_PATH = "/getUserAgeData";

    public AmazonUserDataClient(Context context) {
        this.context = context;
    }

    public static void disableTesting() {
        AmazonUserDataClient.testingEnabled = false;
        AUTHORITY = "amzn_appstore";
        Log.d(TAG, "Amazon testing mode disabled - using production authority");
    }

    public static void enableTesting() {
        AmazonUserDataClient.testingEnabled = true;
        AUTHORITY = "amzn_test_appstore";
        Log.d(TAG, "Amazon testing mode enabled - using test authority");
	}

    private UserData queryUserDataInternal(final Context context, CancellationSignal cancellationSignal) {
        // With testing on and option 3, the query string testOption=3 follows the test authority's
        // getUserAgeData path.
        String uriString = "content://" + AUTHORITY + BASE_PATH;
        if (testingEnabled) {
            uriString = uriString + "?" + "testOption" + "=" + currentTestOption;
        }
        Uri uri = Uri.parse(uriString);        
        // Try-with-resources closes the cursor on every exit, including the throws below.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, cancellationSignal)) {
            final int ageLowerColumn = cursor.getColumnIndex(UserAgeDataResponse.COLUMN_AGE_LOWER);
            final int ageUpperColumn = cursor.getColumnIndex(UserAgeDataResponse.COLUMN_AGE_UPPER);

            // Only the first row is read; an empty cursor makes moveToFirst fail, raising No user
            // data available, which the catch below wraps as Query failed.
            return Optional.ofNullable(cursor)
                .filter(Cursor::moveToFirst)
                .map(cur -> new UserData(
                    cur.getString(cur.getColumnIndex(UserAgeDataResponse.COLUMN_RESPONSE_STATUS)),
                    cur.getString(cur.getColumnIndex(UserAgeDataResponse.COLUMN_USER_STATUS)),
                    cur.isNull(ageLowerColumn) ? null : cur.getInt(ageLowerColumn),
                    cur.isNull(ageUpperColumn) ? null : cur.getInt(ageUpperColumn),
                    cur.getString(cur.getColumnIndex(UserAgeDataResponse.COLUMN_USER_ID)),
                    cur.getString(cur.getColumnIndex(UserAgeDataResponse.COLUMN_MOST_RECENT_APPROVAL_DATE))
                ))
                .orElseThrow(() -> new RuntimeException("No user data available"));                    
        } catch (Exception e) {
            // Every failure, including the empty-row case, leaves as a RuntimeException that keeps
            // its cause.
            throw new RuntimeException("Query failed", e); 
        }
    }
    
    public static void setTestOption(final int option) {
        if (!AmazonUserDataClient.testingEnabled) {
            Log.w(TAG, "Cannot set test option - testing mode not enabled");
            return;
        }
        
        // The range is inclusive: 1 and 11 are stored, while 0 or 12 is logged and the previous
        // option stays.
        if (option >= 1 && option <= 11) {
            AmazonUserDataClient.currentTestOption = option;
            Log.d(TAG, "Amazon test option set to: " + AmazonUserDataClient.currentTestOption);
        } else {
            Log.w(TAG, "Invalid Amazon test option: " + option + " (must be 1-11)");
        }
    }
    /**
     * Set the test option (only works when testing is enabled)
     * Accepts string input and converts to int
     * 
     * @param optionStr String representing test option number (1-11)
     */
    public static void setTestOption(final String optionStr) {
        if (!AmazonUserDataClient.testingEnabled) {
            Log.w(TAG, "Cannot set test option - testing mode not enabled");
            return;
        }
        
        try {
            // A non-numeric string such as abc is only logged; the current option is unchanged.
            int option = Integer.parseInt(optionStr);
            if (option >= 1 && option <= 11) {
                AmazonUserDataClient.currentTestOption = option;
                Log.d(TAG, "Amazon test option set to: " + AmazonUserDataClient.currentTestOption);
            } else {
                Log.w(TAG, "Invalid Amazon test option: " + option + " (must be 1-11)");
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid Amazon test option string: '" + optionStr + "'");
        }
    }

    public UserData getMyData(final Context context) throws TimeoutException, InterruptedException, ExecutionException {         
        Log.d(TAG, "getMyData called - using test option: " + currentTestOption);
        
        CancellationSignal cancellationSignal = new CancellationSignal();
        
        // supplyAsync without an executor runs the query on the common fork-join pool, off the
        // caller's thread.
        CompletableFuture<UserData> future = CompletableFuture.supplyAsync(() -> 
            queryUserDataInternal(context, cancellationSignal));
        
        try {
            // Blocks the caller for up to 10 seconds; an exception from the query arrives here as
            // an ExecutionException.
            UserData result = future.get(10, TimeUnit.SECONDS);
            Log.d(TAG, "getMyData completed successfully - responseStatus: " + result.getResponseStatus() + 
                  ", userStatus: " + result.getUserStatus());
            return result;
        } catch (TimeoutException e) {
            Log.e(TAG, "Timeout in getMyData with test option: " + currentTestOption, e);
            // Cancelling the signal asks the content resolver to abort the still-running query
            // before the timeout is rethrown.
            cancellationSignal.cancel();
            throw e;
        }
    }
}
