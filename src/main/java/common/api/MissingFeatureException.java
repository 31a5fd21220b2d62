/*
 * Unchecked exception carrying the missing feature object; its message is "Missing " followed by
 * String.valueOf(feature), so a null feature reads "Missing null".
 */
package common.api;

public final class MissingFeatureException extends UnsupportedOperationException {
    public final q2.c feature;

    public MissingFeatureException(q2.c feature) {
        this.feature = feature;
    }

    @Override // java.lang.Throwable
    public final String getMessage() {
        String valueOf = String.valueOf(this.feature);
        return new StringBuilder(valueOf.length() + 8).append("Missing ").append(valueOf).toString();
    }
}
