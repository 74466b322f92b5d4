// Stand-in for the host platform: licence checks; the answer is always "no licence".
package kd.bos.servicehelper.license;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(groupNumber, Boolean.FALSE);
    }

    /** The answer of a licence check. */
    public static class LicenseCheckResult {

        private final String group;
        private final Boolean hasLicense;

        public LicenseCheckResult(String group, Boolean hasLicense) {
            this.group = group;
            this.hasLicense = hasLicense;
        }

        public String getGroup() {
            return group;
        }

        public Boolean getHasLicense() {
            return hasLicense;
        }
    }
}
