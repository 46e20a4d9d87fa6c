/*
 * Checks balance commands and the Vault provider against the same stored balances, using the
 * scripted lines of run. Amounts are shown with a dollar sign, two decimals and thousands
 * separators, for example $1,000.00. A balance change only succeeds once the player's profile is
 * loaded, which needs ticks after the join, so most tests join and then tick 20. The expected
 * numbers follow from running the earlier steps in order.
 */
package org.bralevan.axoutils

import net.milkbowl.vault.economy.Economy
import org.bralevan.axoutils.modules.economy.VaultEconomyBridge
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** /balance, /pay, /paytoggle, /eco and the Vault provider. */
class EconomyTest : ServerTest() {
    @Test
    fun ecoChangesBalancesThatBalanceShows() {
        run("join Steve", "join Alex", "op Steve", "tick 20")
        assertSaid(run("/eco give Alex 100"), "[console]", "Se han añadido", "$100.00", "Alex")
        assertSaid(run("Alex: /balance"), "[Alex]", "Tu saldo actual", "$100.00")
        // Alex has no node to see another player's balance, while Steve, as op, can through the
        // /dinero name.
        assertSaid(run("Alex: /bal Steve"), "[Alex]", "No tienes permiso para ver el saldo")
        assertSaid(run("Steve: /dinero Alex"), "[Steve]", "El saldo de Alex", "$100.00")
        assertSaid(run("/eco take Alex 30"), "Se han retirado", "$30.00")
        // 100 given minus 30 taken leaves 70, so a take of 1000 is refused and the balance stays
        // $70.00.
        val refused = run("/eco take Alex 1000")
        assertSaid(refused, "No se pudo retirar", "$1,000.00")
        assertNotSaid(refused, "Se han retirado")
        assertSaid(run("/balance Alex"), "[console]", "El saldo de Alex", "$70.00")
        assertSaid(run("/eco set Alex 5"), "establecido en", "$5.00")
        assertSaid(run("Alex: /bal"), "$5.00")
        assertSaid(run("/eco reset Alex"), "reiniciado")
        assertSaid(run("Alex: /bal"), "$0.00")
        assertSaid(run("Alex: /eco give Alex 5"), "[Alex]", "No tienes permiso")
    }

    @Test
    fun ecoReportsFailureWhileTheProfileIsNotLoaded() {
        run("join Alex") // el perfil aún no se ha cargado (sin tick)
        // Each balance-changing subcommand must report a failure while the profile is missing, not
        // success.
        for (line in listOf("/eco give Alex 5", "/eco set Alex 5", "/eco reset Alex")) {
            val out = run(line)
            assertSaid(out, "[console]", "No se pudo cambiar el saldo de Alex")
            assertNotSaid(out, "Se han añadido")
        }
    }

    @Test
    fun payRespectsPaytoggle() {
        run("join Steve", "join Alex", "tick 20", "/eco give Steve 50")
        assertSaid(run("Alex: /paytoggle"), "[Alex]", "Recepción de pagos", "desactivado")
        assertSaid(run("Steve: /pay Alex 10"), "[Steve]", "transferencias de dinero desactivadas")
        assertSaid(run("Alex: /paytoggle"), "[Alex]", "activado")
        val out = run("Steve: /pay Alex 10")
        assertSaid(out, "[Steve]", "Has enviado", "$10.00", "Alex")
        assertSaid(out, "[Alex]", "Has recibido", "$10.00", "Steve")
        assertSaid(run("Steve: /pay Steve 1"), "a ti mismo")
        // A negative amount is refused with the usage line.
        assertSaid(run("Steve: /pay Alex -5"), "Uso: /pay")
        assertSaid(run("Steve: /pay Alex 1000"), "No tienes suficiente saldo")
        // 50 - 10 = 40; the pay to himself, the negative amount and the 1000 were all refused.
        assertSaid(run("Steve: /bal"), "$40.00")
        assertSaid(run("Alex: /bal"), "$10.00")
    }

    @Test
    fun payKeepsTheMoneyWhenTheTargetCannotReceive() {
        // Alex joins last with no tick after it, so his profile is not loaded when the pay is
        // made.
        run("join Steve", "tick 20", "/eco give Steve 50", "join Alex")
        assertSaid(run("Steve: /pay Alex 5"), "[Steve]", "No se pudo completar la transferencia")
        assertSaid(run("Steve: /bal"), "$50.00")
    }

    @Test
    fun vaultReadsAndChangesBalances() {
        val provider = server.server().servicesManager.getRegistration(Economy::class.java)?.provider
        assertTrue(provider is VaultEconomyBridge, "provider: $provider")
        run("join Alex", "tick 20", "/eco give Alex 10")
        assertSaid(run("vault balance Alex"), "[vault]", "Alex balance: 10.0")
        // 10 + 2.5 = 12.5; the withdraw of 100 fails and leaves 12.5, and then 12.5 - 2 = 10.5.
        assertSaid(run("vault deposit Alex 2.5"), "SUCCESS", "balance 12.5")
        assertSaid(run("vault withdraw Alex 100"), "FAILURE", "balance 12.5")
        assertSaid(run("vault withdraw Alex 2"), "SUCCESS", "balance 10.5")
        assertSaid(run("Alex: /balance"), "$10.50")
    }
}
