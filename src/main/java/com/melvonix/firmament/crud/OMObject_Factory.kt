/*
 * Picks the first factory in the shared universe whose type matches the class and that the user
 * may execute, or null if none does.
 */
package com.melvonix.firmament.crud

import com.melvonix.firmament.identity.User
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.permissions.permissions
import com.melvonix.firmament.universe.OMUniverse
import kotlin.reflect.KClass

/**
 * Return the executable factory for the object type for the current user if it exists.
 */
fun <T: OMObject> OMObject.Companion.executableFactory(
    objectType: KClass<T>,
    user: User? = OMUniverse.shared().currentUser?.user
): OMFactory? {
    return OMUniverse.shared().factories.firstOrNull {
        // Converts the snake_case factory type to class-name form, e.g. "chat_room" becomes
        // "ChatRoom".
        val camelizedFactoryType: String = it.factoryType.split("_").map { part -> part.capitalize() }.joinToString("")
        val camelizedObjectType: String? = objectType.simpleName
        camelizedFactoryType == camelizedObjectType && it.permissions(user).canExecute
    }
}
