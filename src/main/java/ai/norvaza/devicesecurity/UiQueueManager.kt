package ai.norvaza.devicesecurity

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.lang.ref.WeakReference

/**
 * UiQueueManager — fila de balões de alerta exibidos em uma única Activity.
 *
 * Fluxo em pilha única:
 *   1. Primeiro alerta: abre a Activity de alerta
 *   2. Alerta seguinte: updateUi na Activity existente (sem recriar)
 *   3. Resolver: desenfileira e mostra próximo, ou fecha se vazio
 */
object UiQueueManager {
    var onAllAlertsFinished: (() -> Unit)? = null

    // Referência fraca à Activity que exibe os alertas
    private var currentActivityRef: WeakReference<UiActivity>? = null

    var currentActivity: UiActivity?
        get() = currentActivityRef?.get()
        set(value) { currentActivityRef = value?.let { WeakReference(it) } }
    private val queue = mutableListOf<Intent>()
    private var isShowing: Boolean = false
    var currentIntent: Intent? = null
    private var isLaunching = false
    /**
     * Filled by markCurrentShown and emptied only by resetForNewSession; clear() keeps it.
     */
    private val shownIdentifiers = mutableSetOf<String>()

    // Contexto da Activity hospedeira, preferido ao lançar a Activity de alerta.
    private var hostActivityRef: WeakReference<Activity>? = null

    var hostActivity: Activity?
        get() = hostActivityRef?.get()
        set(value) { hostActivityRef = value?.let { WeakReference(it) } }

    /**
     * Solicita a exibição de um alerta.
     * - Primeira chamada: empilha e lança a Activity de alerta.
     * - Chamadas seguintes: apenas empilha.
     * - "installed_apps_found_detection" é sempre aceito mesmo sendo repetido.
     * - Outros identificadores são ignorados se já estiverem em exibição ou na fila.
     */
    fun enqueue(context: Context, intent: Intent) {
        // An intent without an "identifier" extra is ignored.
        val id = intent.getStringExtra("identifier") ?: return

        // This identifier skips the duplicate checks, so several copies of it can sit in the queue
        // at once.
        if (id != "installed_apps_found_detection") {
            if (currentIntent?.getStringExtra("identifier") == id) return
            if (queue.any { it.getStringExtra("identifier") == id }) return
        }

        queue.add(intent)

        // While a launch is pending, new alerts only wait in the queue; showNext or checkAndStart
        // takes them later.
        if (!isShowing && !isLaunching) {
            launchFirst(context)
        }
    }

    /** Marca o fim do lançamento da Activity de alerta. */
    fun onActivityReady() {
        isLaunching = false
    }

    /** Resolve o alerta com a chave informada. */
    fun resolve(key: String, ctx: Context) {
        val current = currentIntent?.getStringExtra("identifier")
        if (current == key) {
            showNext(ctx)
        } else {
            // A resolved alert that is not on screen is just dropped, including every queued copy
            // with that key.
            queue.removeAll { it.getStringExtra("identifier") == key }
        }
    }

    /** Avança para o próximo alerta ou fecha a Activity se não houver mais. */
    fun showNext(context: Context) {
        // Records the outgoing alert before currentIntent is replaced.
        markCurrentShown()

        if (queue.isEmpty()) {
            finish()
            return
        }
        val next = queue.removeAt(0)
        currentIntent = next

        val act = currentActivity
        if (act != null && !act.isFinishing && !act.isDestroyed) {
            act.updateUi(next)   // atualiza em pilha única, sem recriar
        } else {
            // Activity destruída — lança nova
            currentActivity = null
            // Blocks checkAndStart from firing a second launch until onActivityReady clears the
            // flag.
            isLaunching = true
            doLaunch(context, next)
        }
    }

    /** Versão sem context: só atualiza a Activity atual, se houver. */
    fun showNext1() {
        markCurrentShown()
        if (queue.isEmpty()) { finish(); return }
        val next = queue.removeAt(0)
        currentIntent = next
        // With no live Activity the alert becomes current but is never shown.
        currentActivity?.updateUi(next)
    }

    /**
     * Relança o alerta atual (ou o próximo da fila) quando nenhuma Activity de alerta está ativa.
     */
    fun checkAndStart(context: Context) {
        if (isLaunching) return

        val act = currentActivity
        // A live alert Activity already holds the current alert, so relaunching would stack a
        // duplicate.
        if (isShowing && act != null && !act.isFinishing && !act.isDestroyed) return

        var intent = currentIntent
        if (!isShowing || intent == null) {
            // Only takes from the queue when nothing is showing; if isShowing is true but
            // currentIntent is null, nothing is launched.
            intent = if (!isShowing && queue.isNotEmpty()) queue.removeAt(0).also { currentIntent = it } else null
        }

        intent ?: return
        isShowing = true
        isLaunching = true
        doLaunch(context, intent)
    }

    fun clear() {
        queue.clear()
        isShowing = false
        isLaunching = false
        currentIntent = null
        currentActivity = null
    }

    /** Limpa a fila E o histórico de identificadores — usar ao iniciar nova sessão de detecção. */
    fun resetForNewSession() {
        clear()
        shownIdentifiers.clear()
    }

    val isShowingAlert: Boolean get() = isShowing

    /** Acesso read-only à fila de intents pendentes. */
    fun getQueue(): List<Intent> = queue

    // ── Internals ────────────────────────────────────────────────────────────

    private fun launchFirst(context: Context) {
        if (queue.isEmpty()) return
        val first = queue.removeAt(0)
        isShowing = true
        isLaunching = true
        // Must be set before doLaunch so that a duplicate enqueue arriving during the launch is
        // dropped by the currentIntent check.
        currentIntent = first   // define ANTES de doLaunch
        doLaunch(context, first)
    }

    private fun markCurrentShown() {
        val id = currentIntent?.getStringExtra("identifier") ?: return
        // "installed_apps_found_detection" não é registrado
        if (id != "installed_apps_found_detection") shownIdentifiers.add(id)
    }

    private fun finish() {
        isShowing = false
        isLaunching = false
        currentIntent = null
        // The callback runs before the Activity closes, and currentActivity is already null by
        // then.
        onAllAlertsFinished?.invoke()
        val act = currentActivity
        currentActivity = null
        act?.closeCleanly()
    }

    private fun doLaunch(context: Context, intent: Intent) {
        // Usa o contexto da Activity hospedeira se ela ainda estiver ativa;
        // caso contrário, o contexto recebido.
        val launchCtx = hostActivityRef?.get()
            ?.takeIf { !it.isFinishing && !it.isDestroyed }
            ?: context
        // An Activity context launches into its own task, so NEW_TASK is cleared to keep the alert
        // on the same stack.
        if (launchCtx is Activity) {
            // Com Activity explícita: remove NEW_TASK
            intent.flags = intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv()
        } else {
            // Without an Activity context the launch must start a new task, or startActivity
            // throws; EXCLUDE_FROM_RECENTS keeps that task out of the recents list.
            intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        }
        launchCtx.startActivity(intent)
    }
}
