package com.amazon.venezia.command;

import java.util.Map;

/**
 * Stand-in for the Amazon Appstore's answer to a command: the data it returned.
 */
public class SuccessResult {
    private final Map<String, Object> data;

    public SuccessResult(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
