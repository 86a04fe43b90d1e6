/* Stand-in for androidx.media3 (not served by the registries reached here): which track types are off. */
package androidx.media3.common;

import java.util.HashSet;
import java.util.Set;

public final class TrackSelectionParameters {
    /**
     * Only disabled track types are kept; media3's parameters carry many other selection settings.
     */
    public final Set<Integer> disabledTrackTypes;

    TrackSelectionParameters(Set<Integer> disabled) { disabledTrackTypes = Set.copyOf(disabled); }

    public Builder buildUpon() { return new Builder(disabledTrackTypes); }

    public static final class Builder {
        private final Set<Integer> disabled;

        public Builder(Set<Integer> start) { disabled = new HashSet<>(start); }

        public Builder setTrackTypeDisabled(int type, boolean off) {
            if (off) disabled.add(type); else disabled.remove(type);
            return this;
        }

        public TrackSelectionParameters build() { return new TrackSelectionParameters(disabled); }
    }
}
