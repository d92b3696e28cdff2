package com.cq.android.sdk.domain;

/**
 * A beacon found in discovery, as handed to CQListener's callbacks.
 */
public class CQBeacon {
}
