package org.calrarex.oal;

/**
 * The result of a request answered by a provider: who answered and, when the request returns a
 * value, that value.
 *
 * @param <T> the type of the value carried by the result.
 */
public interface DOFResult<T>
{
    /**
     * Gets information about the provider that answered.
     *
     * @return the provider information.
     */
    DOFProviderInfo getProviderInfo();

    /**
     * Gets the value of the result.
     *
     * @return the value, or null when the request returns none.
     */
    T get();
}
