/*
 * Declares an empty class with no members.
 */
package com.melbetor.melbetor.permissions

class OptimoPermissionsKt {
}
