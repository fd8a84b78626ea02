package org.calrarex.oal;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALDomain;
import org.calrarex.internal.core.OperationProcessor;

/**
 * The DOFDomain represents a security domain, configured with credentials.
 */
public final class DOFDomain {

    /**
     * Default value (3600000) of DOFDomain.Config#maxSilence.
     *
     * @see org.calrarex.oal.DOFDomain.Config.Builder#setMaxSilence(int)
     */
    public static final int DEFAULT_MAX_SILENCE = 1*60*60*1000;

    private final OALDomain oalDomain;

    /**
     * @param core
     * @param config configuration object
     */
    DOFDomain(OALCore core, final Config config){
        // No operation processor is passed here; the other constructor supplies one.
        oalDomain = new OALDomain(core, null, this, config);
    }

    /**
     * @param core
     * @param config configuration object
     * @param processor
     */
    DOFDomain(OALCore core, final Config config, OperationProcessor processor) {
        oalDomain = new OALDomain(core, processor, this, config);
    }

    OALDomain getOalDomain(){
        return oalDomain;
    }

    /**
     * Get an immutable snapshot of the domains state.
     * @return `State`
     */
    public State getState(){
        // The returned snapshot is immutable, so call again to observe later changes.
        return oalDomain.getState();
    }

    /**
     * Listener is notified when the state of this domain changes.
     * @param listener
     */
    public void addStateListener(StateListener listener){
        oalDomain.addStateListener(listener);
    }

    /**
     * Remove the listener.
     * @param listener
     */
    public void removeStateListener(StateListener listener){
        oalDomain.removeStateListener(listener);
    }

    /**
     * Destroys the domain.
     */
    public void destroy(){
        oalDomain.destroy();
    }

    @Override
    public String toString() {
        return oalDomain.toString();
    }

    /**
     * The listener interface allows notification of state changes
     * for an instance of `DOFDomain`.
     */
    public interface StateListener {
        /**
         * The `State` has changed.
         * @param domain
         * @param state
         */
        void stateChanged(DOFDomain domain, DOFDomain.State state);

        /**
         * This `DOFDomain` has been removed.
         * @param domain
         * @param e the reason, if any
         */
        void removed(DOFDomain domain, DOFException e);
    }

    /**
     * This is an immutable snapshot of the domain at a certain point in time.
     */
    public interface State extends DOFImmutable {

        /**
         * @return Returns an identifying, human readable name of this domain.
         */
        String getName();

        /**
         * @return true, if there is a current connection for this domain.
         */
        boolean isConnected();

        /**
         * @return The max silence of the domain.
         */
        int getMaxSilence();

        /**
         * @return the discover remote setting of this domain.
         */
        boolean isDiscoverRemote();

        /**
         * @return `DOFCredentials` used in the configuration.
         */
        DOFCredentials getCredentials();
    }

    /**
     * Value object class containing the settings of a domain.
     */
    public static final class Config implements DOFImmutable, Serializable {
        /**
         * See DOFDomain.Config.Builder
         */
        public static final class Builder {

            private DOFCredentials cred = null;
            /**
             * Starts at DEFAULT_MAX_SILENCE, which is 1 × 60 × 60 × 1000 = 3,600,000.
             */
            private int maxSilence = DOFDomain.DEFAULT_MAX_SILENCE;
            private boolean isDiscoverRemote = false;
            private String name = null;

            /**
             * The name defaults to null.
             * @param creds cannot be null.
             */
            public Builder(DOFCredentials creds){
                if(creds == null)
                    throw new IllegalArgumentException("credentials == null");
                cred = creds;
            }

            /**
             * Copies the settings from the current state.
             * The name defaults to null.
             * @param creds cannot be null.
             * @param state cannot be null.
             */
            public Builder(DOFCredentials creds, State state){
                // Only maxSilence and the discover-remote setting come from the state. The
                // credentials are the given ones, not state.getCredentials(), and the name stays
                // null.
                this(creds);
                // This check runs after this(creds), so a null creds is reported before a null
                // state.
                if(state == null)
                    throw new IllegalArgumentException("state == null");
                maxSilence = state.getMaxSilence();
                isDiscoverRemote = state.isDiscoverRemote();
            }

            /**
             * Copies the settings from the current config. The name is reset to null.
             * @param config cannot be null
             */
            public Builder(Config config){
                if(config == null)
                    throw new IllegalArgumentException("config == null");
                cred = config.getCredentials();
                maxSilence = config.getMaxSilence();
                isDiscoverRemote = config.isDiscoverRemote();
                // The name is reset even if the config has one, so configs built from this builder
                // are unnamed until setName is called.
                name = null;
            }

            /**
             * The name is initially null.
             * @param name the name or null
             * @return the builder
             */
            public Builder setName(String name) {
                this.name = name;
                return this;
            }

            /**
             * Sets the new credentials (never null).
             * @param creds
             * @return the builder
             */
            public Builder setCredentials(DOFCredentials creds) {
                if(creds == null)
                    throw new IllegalArgumentException("credentials == null");
                cred = creds;
                return this;
            }

            /**
             * Sets the max silence value. The initial value is
             * DOFDomain.DEFAULT_MAX_SILENCE.
             * @param maxSilence the new max silence (greater than 0)
             * @return the builder
             */
            public Builder setMaxSilence(int maxSilence){
                // Zero and negative values are rejected; no upper bound is enforced.
                if(maxSilence <= 0)
                    throw new IllegalArgumentException("maxSilence <= 0");
                this.maxSilence = maxSilence;
                return this;
            }

            /**
             * Sets whether a remote domain is created on discovery. The initial value is false.
             *
             * @param value true when the domain is created on discovery
             * @return the builder
             */
            public Builder setDiscoverRemote(boolean value){
                isDiscoverRemote = value;
                return this;
            }

            /**
             * The builder stays valid (for further use) after the build.
             * @return an immutable configuration object, never null
             */
            public Config build() {
                // Each build copies the current fields into a new Config, so later setter calls do
                // not change configs already built.
                return new Config(cred, maxSilence, isDiscoverRemote, name);
            }
        }

        private static final long serialVersionUID = -4511305745355050230L;

        final DOFCredentials credentials;
        private final int maxSilence;
        private final boolean isDiscoverRemote;
        private final String name;

        private Config(DOFCredentials credentials, int maxSilence, boolean isDiscoverRemote, String name) {
            this.credentials = credentials;
            this.maxSilence = maxSilence;
            this.isDiscoverRemote = isDiscoverRemote;
            this.name = name;
        }

        public String getName() { return name; }
        public DOFCredentials getCredentials(){
            return credentials;
        }
        public int getMaxSilence(){
            return maxSilence;
        }
        public boolean isDiscoverRemote() {
            return isDiscoverRemote;
        }

        private void writeObject(ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();
        }

        private Object readResolve() throws ObjectStreamException {
            try {
                // Rebuilding through the Builder applies its checks again. A stream holding null
                // credentials or maxSilence <= 0 fails as InvalidObjectException.
                return new Builder(credentials)
                    .setMaxSilence(maxSilence)
                    .setDiscoverRemote(isDiscoverRemote)
                    .setName(name)
                    .build();
            } catch (Exception e) {
                throw new InvalidObjectException(e.getMessage());
            }
        }

        @Override
        public int hashCode() {
            // Only credentials and maxSilence take part, matching equals. Example: null
            // credentials and maxSilence 3,600,000 give 31 × (31 × 1 + 0) + 3,600,000 = 3,600,961.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((credentials == null) ? 0 : credentials.hashCode());
            result = prime * result + maxSilence;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            // Configs that differ only in name or discover-remote setting compare equal.
            Config other = (Config) obj;
            if (credentials == null) {
                if (other.credentials != null)
                    return false;
            } else if (!credentials.equals(other.credentials))
                return false;
            if (maxSilence != other.maxSilence)
                return false;
            return true;
        }
    }
}
