// Stand-in for the InMobi SDK's InMobiSdk: only the AgeGroup and Gender enums the app names.
package com.inmobi.sdk;

public final class InMobiSdk {

    private InMobiSdk() {
    }

    public enum AgeGroup {
        BELOW_18,
        BETWEEN_18_AND_24,
        BETWEEN_25_AND_29,
        BETWEEN_30_AND_34,
        BETWEEN_35_AND_44,
        BETWEEN_45_AND_54,
        BETWEEN_55_AND_65,
        ABOVE_65
    }

    public enum Gender {
        FEMALE,
        MALE
    }
}
