package com.bralevo.installer.app.utils;

/**
 * Empty final class with no members.
 */
public final class PermissionUtils$$ExternalSyntheticApiModelOutline0 {
}
