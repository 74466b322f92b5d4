// Stand-in for the host platform: licence checks; the answer is always "no licence".
package kd.bos.servicehelper.license;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE);
    }

    /** The answer of a licence check. */
    public static class LicenseCheckResult {

        private final Boolean hasLicense;

        public LicenseCheckResult(Boolean hasLicense) {
            this.hasLicense = hasLicense;
        }

        public Boolean getHasLicense() {
            return hasLicense;
        }
    }
}
