/*
 * Holds a profile boundary interface as the app-side peer for that profile.
 */
package app.boundary;

import org.chromium.support_lib_boundary.ProfileBoundaryInterface;

public final class ProfilePeer {
    public final ProfileBoundaryInterface profile;

    public ProfilePeer(ProfileBoundaryInterface profileBoundaryInterface) {
        profile = profileBoundaryInterface;
    }
}
