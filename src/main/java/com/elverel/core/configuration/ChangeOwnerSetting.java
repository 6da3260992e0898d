/*
 * Who may change content ownership; getChangeOwnerSetting maps config text onto these.
 */
package com.elverel.core.configuration;

public enum ChangeOwnerSetting {
    AdminsOnly,
    AdminsAndOwners,
    NotEnabled
}
