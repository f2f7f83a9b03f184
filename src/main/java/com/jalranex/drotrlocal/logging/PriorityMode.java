/*
 * Lists three priority modes, with no behavior attached to them here.
 */
package com.jalranex.drotrlocal.logging;

public enum PriorityMode {
    MANUAL,
    GUEST_PRIORITY,
    AUTO
}
