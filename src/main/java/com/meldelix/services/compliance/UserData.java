/*
 * Immutable holder for one user's age-range result: the constructor sets six final fields, the
 * getters return them unchanged, and toString renders them all.
 */
package com.meldelix.services.compliance;

public class UserData {
    private final String responseStatus;
    private final String userStatus;
    /**
     * Boxed Integer so a missing bound can be held as null instead of zero; unboxing a null bound
     * throws, so callers must check first.
     */
    private final Integer ageLower;
    private final Integer ageUpper;
    private final String userId;
    private final String mostRecentApprovalDate;

    /**
     * Nothing is validated here: nulls, and a lower bound above the upper, are stored as given.
     */
    public UserData(String responseStatus, String userStatus, Integer ageLower, Integer ageUpper, String userId, String mostRecentApprovalDate) {
        this.responseStatus = responseStatus;
        this.userStatus = userStatus;
        this.ageLower = ageLower;
        this.ageUpper = ageUpper;
        this.userId = userId;
        this.mostRecentApprovalDate = mostRecentApprovalDate;
    }

    public Integer getAgeLower() {
        return ageLower;
    }

    public Integer getAgeUpper() {
        return ageUpper;
    }

    public String getMostRecentApprovalDate() {
        return mostRecentApprovalDate;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserStatus() {
        return userStatus;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and ages are not, so a null age prints as
        // null and a null string as 'null'.
        return "UserData{" +
                "responseStatus='" + responseStatus + '\'' +
                ", userStatus='" + userStatus + '\'' +
                ", ageLower=" + ageLower +
                ", ageUpper=" + ageUpper +
                ", userId='" + userId + '\'' +
                ", mostRecentApprovalDate='" + mostRecentApprovalDate + '\'' +
                '}';
    }
}
