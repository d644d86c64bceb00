/*
 * Creates or edits one record of a ManageModule. The "module" extra picks the module and the
 * optional "item_json" extra holds the record to edit; without it a new record is created. The
 * fields are the ones the module's list row shows, the first one being required. A successful
 * save finishes the screen, so the list reloads; a failure shows the server's message.
 */
package com.velsaro.sms

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.util.concurrent.Executors
import org.json.JSONObject

class ManageFormActivity : AppCompatActivity() {
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var module: ManageModule
    private var item: JSONObject? = null
    private val inputs = linkedMapOf<String, TextInputEditText>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!AuthGuard.requireLogin(this)) return
        module = intent.getStringExtra("module")?.let { ManageModule.fromKey(it) } ?: run {
            finish()
            return
        }
        item = intent.getStringExtra("item_json")?.let { JSONObject(it) }
        setContentView(R.layout.activity_manage_form)
        UiToolbar.setup(this, module.title, getString(if (item == null) R.string.form_create else R.string.form_edit))

        val container = findViewById<LinearLayout>(R.id.formFields)
        FIELDS[module.key].orEmpty().forEach { key ->
            val input = TextInputEditText(this).apply {
                hint = key.replace('_', ' ').replaceFirstChar { it.uppercase() }
                item?.let { if (!it.isNull(key)) setText(it.optString(key)) }
            }
            container.addView(input)
            inputs[key] = input
        }
        UiButtons.stylePrimary(findViewById(R.id.btnSave))
        findViewById<View>(R.id.btnSave).setOnClickListener { save() }
    }

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
    }

    private fun save() {
        val first = inputs.values.firstOrNull()
        if (first != null && first.text.isNullOrBlank()) {
            first.error = getString(R.string.form_required)
            return
        }
        val fields = JSONObject()
        inputs.forEach { (key, input) -> fields.put(key, input.text?.toString()?.trim().orEmpty()) }
        val editing = item
        executor.execute {
            val result = if (editing == null) ManageApi.create(applicationContext, module, fields)
            else ManageApi.update(applicationContext, module, editing.getLong("id"), fields)
            runOnUiThread {
                result.onSuccess {
                    Toast.makeText(this, R.string.form_saved, Toast.LENGTH_SHORT).show()
                    finish()
                }.onFailure { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    companion object {
        /** The fields each module's row shows (ManageRowAdapter.rowMeta), in form order. */
        val FIELDS = mapOf(
            "stolen" to listOf("status"),
            "consultancy" to listOf("name", "phone", "status"),
            "contacts" to listOf("name", "email", "subject", "message", "status"),
            "tickets" to listOf("subject", "message", "user_name", "status", "priority"),
            "domain_ext" to listOf("extension", "registration_price", "renewal_price"),
            "user_domains" to listOf("domain", "user_name", "status"),
            "user_hostings" to listOf("domain", "user_name", "plan_name", "amount", "status"),
            "licenses" to listOf("domain_name", "user_name", "status"),
        )
    }
}
