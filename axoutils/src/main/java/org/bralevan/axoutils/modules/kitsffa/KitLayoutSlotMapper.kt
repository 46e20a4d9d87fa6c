package org.bralevan.axoutils.modules.kitsffa

/**
 * Mapeo entre índices de slot del menú de edición (filas 1–4) e índices de slot
 * del inventario principal del jugador (0–35).
 */
object KitLayoutSlotMapper {

    /** Posición del chest (0–35) para un slot del jugador; -1 si no mapeable. */
    fun playerToChestSlot(playerSlot: Int): Int {
        // For example, hotbar 0 maps to chest 27, player 9 to chest 0, and player 35 to chest 26.
        // For 0–35 this is the inverse of chestToPlayerSlot.
        return when (playerSlot) {
            in 0..8   -> playerSlot + 27          // hotbar  0–8  → chest 27–35
            in 9..35  -> playerSlot - 9           // main    9–35 → chest  0–26
            else      -> -1                       // no mapeable al menú
        }
    }

    /** Posición del jugador (0–35) para un slot del chest; -1 si es decorador/botón/armadura. */
    fun chestToPlayerSlot(chestSlot: Int): Int {
        // For example, chest 30 maps to hotbar 3 and chest 0 to player 9.
        return when (chestSlot) {
            in 27..35 -> chestSlot - 27    // fila 4 → hotbar 0–8
            in 0..26  -> chestSlot + 9     // filas 1–3   → main 9–35
            else      -> -1                 // 36–53: decoradores, botones de control, o armadura
        }
    }
}
