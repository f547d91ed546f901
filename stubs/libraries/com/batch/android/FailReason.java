package com.batch.android;

// Stand-in for the Batch unlock SDK's failure reason (not served by the registry).

public enum FailReason {
    NETWORK_ERROR, UNEXPECTED_ERROR
}
