package com.meldelix.services.compliance;

/**
 * This class defines property keys on the API upstream response.
 */
public class UserAgeDataResponse {
    /**
     * Holds only key constants, so it is never instantiated.
     */
    private UserAgeDataResponse() {
        // Prevent instantiation
    }

    /**
     * Represents the lower bound of the age range for the user.
     */
    public static final String COLUMN_AGE_LOWER = "ageLower";

    /**
     * Represents the upper bound of the age range for the user.
     */
    public static final String COLUMN_AGE_UPPER = "ageUpper";

    /**
     * The most recent approval date.
     */
    public static final String COLUMN_MOST_RECENT_APPROVAL_DATE = "mostRecentApprovalDate";

    /**
     * The response status.
     */
    public static final String COLUMN_RESPONSE_STATUS = "responseStatus";

    /**
     * The unique identifier of the user.
     */
    public static final String COLUMN_USER_ID = "userId";

    /**
     * The current user status.
     */
    public static final String COLUMN_USER_STATUS = "userStatus";
}
