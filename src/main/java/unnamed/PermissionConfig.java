package unnamed;

import java.util.Set;

public class PermissionConfig {
    public final AccessToken config;
    public final Set<String> permissions;

    /**
     * The access token is kept in the field named config.
     */
    public PermissionConfig(AccessToken accessToken, Set<String> permissions, Set<String> declinedPermissions) {
        this.config = accessToken;
        this.permissions = permissions;
    }
}
