/*
 * The outcome of KitService.createKit, which carries the new kit only on success.
 */
package org.bralevan.axoutils.modules.kit

sealed interface KitCreateResult {
    data class Created(val kit: Kit) : KitCreateResult
    data object InvalidId : KitCreateResult
    data object AlreadyExists : KitCreateResult
    data object EmptyInventory : KitCreateResult
}
