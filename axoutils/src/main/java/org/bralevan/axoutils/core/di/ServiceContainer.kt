package org.bralevan.axoutils.core.di

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * Simple DI Container para gestionar los managers del sistema.
 */
class ServiceContainer {

    /**
     * Keys are the exact class used at registration, so an instance registered under a subtype is
     * not found when looking up its supertype.
     */
    private val instances = ConcurrentHashMap<KClass<*>, Any>()

    /**
     * Registra una instancia manualmente.
     */
    fun <T : Any> register(type: KClass<T>, instance: T) {
        // Registering the same type again replaces the earlier instance.
        instances[type] = instance
    }

    /**
     * Registra una instancia usando reified type.
     */
    inline fun <reified T : Any> register(instance: T) {
        // T is the static type at the call site, so register<Base>(impl) stores impl under Base.
        register(T::class, instance)
    }

    /**
     * Obtiene una instancia registrada previamente.
     */
    fun <T : Any> get(type: KClass<T>): T {
        // Throws IllegalStateException naming the type when nothing is registered; use getOrNull
        // to probe.
        return (instances[type] as? T) ?: error("Servicio no registrado: ${type.qualifiedName}")
    }

    /**
     * Obtiene una instancia usando reified type.
     */
    inline fun <reified T : Any> get(): T = get(T::class)

    /**
     * Obtiene una instancia registrada o null si no existe.
     */
    fun <T : Any> getOrNull(type: KClass<T>): T? {
        return instances[type] as? T
    }

    /**
     * Obtiene una instancia o null usando reified type.
     */
    inline fun <reified T : Any> getOrNull(): T? = getOrNull(T::class)

    /**
     * Limpia todos los registros.
     */
    fun clear() {
        instances.clear()
    }
}
