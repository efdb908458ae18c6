/*
 * Function that ignores its argument and wraps the stored profile in a new ProfilePeer on every
 * call, so each apply returns a distinct peer for the same profile.
 */
package app.boundary;

import java.util.function.Function;

import org.chromium.support_lib_boundary.ProfileBoundaryInterface;

public final class ProfilePeerFactory implements Function {
    public final ProfileBoundaryInterface profile;

    public ProfilePeerFactory(ProfileBoundaryInterface profileBoundaryInterface) {
        profile = profileBoundaryInterface;
    }

    @Override
    public final Object apply(Object name) {
        return new ProfilePeer(profile);
    }
}
