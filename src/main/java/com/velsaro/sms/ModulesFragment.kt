/*
 * Shows the module directory as a pull-to-refresh list. The registry's grouped items appear at
 * once with no counts. ManageApi.getMenu then runs on a worker thread, and its "counts" object is
 * parsed and resubmitted with the same groups. Results are applied on the UI thread only while the
 * fragment is still added, and a failure stops the spinner and shows a toast.
 */
package com.velsaro.sms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import java.util.concurrent.Executors

/** Native, itemized module directory. */
class ModulesFragment : Fragment() {
    private lateinit var swipeModules: SwipeRefreshLayout
    /**
     * With a single worker thread, loads triggered by a pull, by onResume and by refresh() run one
     * after another rather than in parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var adapter: NativeModulesAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_modules, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        adapter = NativeModulesAdapter { item -> NativeNavigator.open(ctx, item) }
        view.findViewById<RecyclerView>(R.id.recyclerModules).apply {
            layoutManager = LinearLayoutManager(ctx)
            // The qualified name is needed because inside apply a bare adapter would mean the
            // RecyclerView's own property.
            adapter = this@ModulesFragment.adapter
        }

        swipeModules = view.findViewById(R.id.swipeModules)
        swipeModules.setColorSchemeColors(ContextCompat.getColor(ctx, R.color.cp_primary))
        swipeModules.setOnRefreshListener { loadCounts() }

        // Items show immediately with an empty count map, and loadCounts later resubmits them with
        // the fetched counts.
        adapter.submit(NativeModuleRegistry.grouped(), emptyMap())
        loadCounts()
    }

    override fun onResume() {
        super.onResume()
        // Refresh counts whenever the tab comes back into view.
        if (isAdded) loadCounts()
    }

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
    }

    /** Reloads the counts once the view has been set up. */
    fun refresh() {
        // swipeModules is assigned in onViewCreated, so calling loadCounts before that would throw
        // on the uninitialized lateinit.
        if (::swipeModules.isInitialized) loadCounts()
    }

    private fun loadCounts() {
        if (!swipeModules.isRefreshing) swipeModules.isRefreshing = true
        // Taken on the UI thread: once the fragment is detached, requireContext and requireActivity
        // would throw on the worker.
        val appContext = requireContext().applicationContext
        val host = requireActivity()
        executor.execute {
            val result = ManageApi.getMenu(appContext)
            host.runOnUiThread {
                // The fragment may have been removed while the request ran, and requireContext
                // would then throw IllegalStateException.
                if (!isAdded) return@runOnUiThread
                swipeModules.isRefreshing = false
                result.onSuccess { json ->
                    adapter.submit(NativeModuleRegistry.grouped(), parseCounts(json.optJSONObject("counts")))
                }
                result.exceptionOrNull()?.let {
                    Toast.makeText(requireContext(), R.string.dashboard_load_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun parseCounts(obj: JSONObject?): Map<String, Int> {
        if (obj == null) return emptyMap()
        val out = mutableMapOf<String, Int>()
        // Values that are not numbers become 0: {"tickets_open":3,"x":"n/a"} gives tickets_open=3
        // and x=0.
        obj.keys().forEach { k -> out[k] = obj.optInt(k, 0) }
        return out
    }
}
