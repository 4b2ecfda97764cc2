// Stand-in for Minecraft's PermissionSet: what a command source is allowed.
package net.minecraft.server.permissions;

public record PermissionSet(PermissionLevel level) {
    public boolean hasPermission(Permission permission) {
        return permission instanceof Permission.HasCommandLevel needed && level.id() >= needed.level().id();
    }
}
