// Stand-in for the InMobi SDK's InMobiAdRequestStatus: why an ad request failed.
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    static final InMobiAdRequestStatus NO_FILL =
            new InMobiAdRequestStatus("Ad request successful but no ad was served.");

    private final String message;

    InMobiAdRequestStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
