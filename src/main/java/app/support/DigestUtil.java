/*
 * Looks up a MessageDigest by algorithm name, optionally from one named security provider. The
 * checked lookup failures are turned into unchecked AppRuntimeException.
 */
package app.support;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Utility class for work with messages digests.
 */
public class DigestUtil {

    /**
     * Create digest instance of the specified type.
     * 
     * @param type
     *            digest type
     * @param providerName
     *            name of the provider (can be null)
     * @return MessageDigest instance of the specified type
     */
    public static MessageDigest getMessageDigest(String type, String providerName) {
        try {
            // A null provider name searches all installed providers; otherwise only the named
            // provider is asked.
            return providerName == null ? MessageDigest.getInstance(type) : MessageDigest.getInstance(type, providerName);
        } catch (NoSuchAlgorithmException e) {
            // Only a message is kept here, while the provider failure below also passes the
            // original exception as cause.
            throw new AppRuntimeException("Unable to get MessageDigest instance with " + type);
        } catch (NoSuchProviderException e) {
            throw new AppRuntimeException("Unable to get a MessageDigest implementation of algorithm name: " + type + " using provider " + providerName, e);
        }
    }
}
