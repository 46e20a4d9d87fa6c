package org.bralevan.axoutils

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import standin.StandinServer

/**
 * Boots the stand-in server with the plug-in as the console does (its classes folder holds plugin.yml),
 * in a fresh folder for each test, and drives it with console lines.
 */
abstract class ServerTest {
    protected lateinit var dir: File
    protected lateinit var server: StandinServer

    /** Stand-in plug-ins left out, as `--without` does. */
    protected open val without: Set<String> = emptySet()

    @BeforeEach
    fun boot() {
        dir = Files.createTempDirectory("axoutils").toFile()
        prepare(File(dir, "plugins/AxoUtils"))
        start()
    }

    @AfterEach
    fun shutdown() {
        server.stop()
        dir.deleteRecursively()
    }

    /** Puts files in the plug-in's data folder before the first start. */
    protected open fun prepare(dataFolder: File) {}

    protected fun start() {
        val classes = File(AxoUtils::class.java.protectionDomain.codeSource.location.toURI())
        server = StandinServer.start(dir, FOLIA, without, classes)
    }

    protected fun restart() {
        server.stop()
        start()
    }

    /** Runs console lines in order and returns all they printed. */
    protected fun run(vararg lines: String): List<String> = lines.flatMap { server.run(it) }

    protected val dataFolder: File get() = File(dir, "plugins/AxoUtils")

    companion object {
        /** Folia is chosen by its marker class being on the class path, as Scheduler.create looks for it. */
        val FOLIA = runCatching { Class.forName("io.papermc.paper.threadedregions.RegionizedServer") }.isSuccess

        /** Fails unless one printed line holds every part. */
        fun assertSaid(out: List<String>, vararg parts: String) =
            assertTrue(out.any { line -> parts.all { line.contains(it) } }, "no line with ${parts.toList()} in:\n${out.joinToString("\n")}")

        fun assertNotSaid(out: List<String>, vararg parts: String) =
            assertTrue(out.none { line -> parts.all { line.contains(it) } }, "a line with ${parts.toList()} in:\n${out.joinToString("\n")}")
    }
}
