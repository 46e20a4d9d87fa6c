package org.bralevan.axoutils.modules.warp.gui

import org.bukkit.entity.Player

/**
 * Representa una sesión de entrada de texto activa mediante un inventario de Yunque (Anvil).
 *
 * @property player El jugador que inició la sesión de entrada.
 * @property initialText El texto mostrado inicialmente en el slot izquierdo del Anvil.
 * @property onComplete El callback que se ejecuta con el texto ingresado cuando se hace clic en el resultado.
 * @property onCancel El callback que se ejecuta si el jugador cierra el inventario sin confirmar.
 */
data class AnvilInputSession(
    val player: Player,
    val initialText: String,
    val onComplete: (String) -> Unit,
    val onCancel: () -> Unit
)
