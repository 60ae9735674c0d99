package eu.ixrevio.briscola

import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import eu.ixrevio.briscola.ui.Fase
import eu.ixrevio.briscola.ui.GiocoViewModel
import eu.ixrevio.briscola.ui.MainActivity
import eu.ixrevio.briscola.ui.Schermata
import eu.ixrevio.briscola.ui.StatoTavolo
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Base dei test che usano l'app come un giocatore: MainActivity avviata dal manifest, tocchi
 * sullo schermo, attese che fanno avanzare l'orologio di Robolectric.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
abstract class ProvaApp {
    /**
     * The rule is empty because each test starts the activity itself, through ActivityScenario.
     */
    @get:Rule
    val regola = createEmptyComposeRule()

    val app: BriscolaApp get() = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun prepara() {
        // lifecycle tiene in un campo statico la factory con la prima Application: qui ogni test
        // ha la sua, e i ViewModel devono usare quella.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // With a synchronous executor, queued work runs at once, so lavoriDiInvio sees it without
        // waiting.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    @After
    fun chiudi() {
        // Closes the activity, so the next test starts from a fresh one.
        scenario?.close()
    }

    /** Avvia (o riavvia) l'app e attende che il caricamento finisca. */
    fun avvia() {
        // Closes the earlier activity first, so only one is running.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // vm() needs a live scenario, so it is only called after launch.
        attendi { vm().schermata != Schermata.CARICAMENTO }
    }

    /** I lavori di InvioLogWorker accodati. */
    fun lavoriDiInvio() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("invio_log").get()

    fun vm(): GiocoViewModel {
        var vm: GiocoViewModel? = null
        // onActivity runs before it returns, so vm is already set. The provider returns the same
        // instance the activity uses.
        scenario!!.onActivity { vm = ViewModelProvider(it)[GiocoViewModel::class.java] }
        return vm!!
    }

    /** Fa scorrere il tempo (anche dei thread in background) finché [condizione] è vera. */
    fun attendi(secondi: Int = 60, condizione: () -> Boolean) {
        // Each step advances 100 ms of simulated main-looper time: 60 s is 600 steps.
        repeat(secondi * 10) {
            regola.waitForIdle()
            if (condizione()) return
            // A short real sleep lets background threads move on; idleFor only moves the main
            // looper.
            Thread.sleep(2)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // Fails the test rather than looping forever.
        fail("condizione non raggiunta in $secondi s")
    }

    /**
     * Matches substrings, so a partial line of text is enough.
     */
    fun presente(testo: String) =
        regola.onAllNodesWithText(testo, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun attendiTesto(testo: String) = attendi { presente(testo) }

    /** Porta l'interruttore Online del menu su [online]. */
    fun scegliOnline(online: Boolean) {
        // Clicks only on a change, and assumes the menu has a single toggleable node.
        if (vm().online != online) regola.onNode(isToggleable()).performClick()
        attendi { vm().online == online }
    }

    fun tocca(testo: String) {
        regola.onNodeWithText(testo).performClick()
    }

    /** Carte non ancora prese: cala di due a ogni mano chiusa. */
    private fun carteInGioco(t: StatoTavolo) =
        t.mano.size + (if (t.cartaUmano != null) 1 else 0) + t.carteAvv + (if (t.cartaAvv != null) 1 else 0) + t.carteNelMazzo

    /** Gioca la prima carta della mano quando tocca all'umano e attende che la mano si chiuda. */
    fun giocaMano() {
        // A null tavolo matches neither phase, so the wait continues.
        attendi { vm().tavolo?.fase.let { it == Fase.TURNO_UMANO || it == Fase.FINE } }
        val t = vm().tavolo!!
        if (t.fase == Fase.FINE) return
        // Taps by card name, which assumes that name appears only once on screen.
        tocca(t.mano.first().nome)
        // Compares against the snapshot t taken before the tap. Closing the hand drops the count
        // by two.
        attendi { vm().tavolo!!.let { it.fase == Fase.FINE || carteInGioco(it) < carteInGioco(t) } }
    }

    fun giocaFinoAllaFine() {
        // Each call to giocaMano may wait up to 60 s per phase.
        while (vm().tavolo?.fase != Fase.FINE) giocaMano()
    }
}
